/*
 * Builds a tab with a read-only monospaced text area and an Update button. Each click fetches
 * database statistics from WPServer as a JSON string, copies every top-level entry into a string
 * map and renders it with PrettyPrinter.block. Any failure in the fetch or the parse replaces the
 * text with the exception message instead of the table.
 */
package de.tordelia.wizepanel.ide.test;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.json.JSONObject;

public class TabDB extends Composite {

   public TabDB(Composite parent) {
      super(parent, SWT.NONE);
      
      this.setLayout(new GridLayout(1, false));
      
      final Text output = new Text(this, SWT.READ_ONLY|SWT.V_SCROLL|SWT.H_SCROLL);
      output.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      // The font is an operating-system resource created here, so the dispose listener on the text
      // frees it when the widget goes away; without it each tab instance would keep its font
      // allocated.
      final Font font = new Font(output.getDisplay(), "Courier", 11, SWT.NORMAL);
      output.setFont(font);
      output.addDisposeListener(new DisposeListener() {
         @Override
         public void widgetDisposed(DisposeEvent e) {
            font.dispose();
         }
      });
      
      final Button btn_update = new Button(this, SWT.PUSH);
      btn_update.setText("Update");
      btn_update.setLayoutData(new GridData(128, 16384, false, false));
      btn_update.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            try {
               JSONObject obj = new JSONObject(WPServer.dbStats());
               Map<String, String> map = new HashMap<String, String>();
               for (String key: JSONObject.getNames(obj)) {
                  // getString throws for any value that is not a JSON string, so one non-string
                  // entry sends the whole update into the catch branch.
                  map.put(key, obj.getString(key));
               }
               output.setText(PrettyPrinter.block(map));
            } catch (Exception ex) {
               output.setText(ex.getMessage());
            }
         }
      });
   }
   
}
