/*
 * Eclipse view that, when both test licenses are present, shows three tabs: Test, DB and Help. The
 * Test tab's settings are restored from the plugin's dialog settings once the tabs exist and
 * written back to the same store by save, which saveState calls. Dirty state comes from that tab
 * alone. Without the licenses no controls are created and tab_test stays null.
 */
package de.tordelia.wizepanel.ide.test;

import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.ide.base.WpIdeActivator;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.part.ViewPart;

public class TestView extends ViewPart implements ISaveablePart {
	
	public final static String ID = "de.tordelia.wizepanel.ide.test.TestView";

	private TabTest tab_test;
	
	public TestView() {
	}
	
   public boolean isEnabled() {
      if (WPServer.getLicenseManager().hasLicense(LicenseManager.LicensePackages.WZP_TEST_SOFT)
            && WPServer.getLicenseManager().hasLicense(LicenseManager.LicensePackages.WZP_SOFT_BRANCHE)) {
         return true;
      }
      return false;
   }

	public void createPartControl(Composite parent) {
      // Returning here leaves the parent empty and tab_test null, which save guards against.
      if (!isEnabled()) {
         return;
      }
		parent.setLayout(new FillLayout());
		
		TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
		
		tab_test = new TabTest(tabFolder, this);
		TabItem tabItem = new TabItem(tabFolder, 0);
		tabItem.setControl(tab_test);
		tabItem.setText("Test");
      TabItem tabItem2 = new TabItem(tabFolder, 0);
      tabItem2.setText("DB");
      tabItem2.setControl(new TabDB(tabFolder));
      TabItem tabItem3 = new TabItem(tabFolder, 0);
      tabItem3.setText("Help");
      tabItem3.setControl(new TabHelp(tabFolder));
		tabFolder.pack();
		
      IDialogSettings settings = WpIdeActivator.getDefault().getDialogSettings();
		tab_test.restore(settings);
	}
	
	@Override
	public void saveState(IMemento memento) {
	   // Persisting happens here and in save rather than in doSave, which does nothing.
	   save();
	}

	@Override
	public void setFocus() {
	}
	
	public void save() {
      if (tab_test == null) {
         return;
      }
      IDialogSettings settings = WpIdeActivator.getDefault().getDialogSettings();
      tab_test.save(settings);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
	   // isEnabled is evaluated first so tab_test is only dereferenced when the licenses under
	   // which it was created are present.
	   if (isEnabled() && tab_test.isDirty()) {
	      return true;
	   }
	   return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}
}
