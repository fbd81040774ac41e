/*
 * Builds a static help tab: a read-only text area in an 11-point Courier font listing the template
 * placeholders filled in when templates are sent, one per line, padded with dots so the
 * descriptions line up.
 */
package de.tordelia.wizepanel.ide.test;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class TabHelp extends Composite {

   public TabHelp(Composite parent) {
      super(parent, SWT.NONE);
      
      this.setLayout(new GridLayout(1, false));
      
      final Text output = new Text(this, SWT.READ_ONLY|SWT.V_SCROLL|SWT.H_SCROLL);
      output.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      final Font font = new Font(output.getDisplay(), "Courier", 11, SWT.NORMAL);
      output.setFont(font);
      // Frees the font when the text is disposed, since an SWT font created in code is not
      // released together with the widget that uses it.
      output.addListener(SWT.Dispose, new Listener() {
         public void handleEvent(Event e) {
            font.dispose();
         }
      });

      output.append("Werden Templates verschickt, werden folgende Platzhalter gesetzt:\n");
      output.append("  + TARGET_ID.......: WizePanel-ID\n");
      output.append("  + TARGET_NAME.....: Falls im Studio umbenannt\n");
      output.append("  + TARGET_TYPE.....: 5.7\", 6.0\", 9.7\"\n");
      output.append("  + TARGET_BATTERY..: Battery in Prozent\n");
      output.append("  + RUN_NR..........: Durchlaufnummer\n");
   }
   
}
