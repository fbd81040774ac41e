/*
 * Shows a log entry's session text in a modal, resizable dialog with an embedded browser. The
 * dialog area holds a Raw button, an Image button when the command names an image the server
 * resolves to a file, and the browser below them. goHome renders the escaped session text as
 * preformatted HTML, while the Image button and the initial display load the image file instead.
 * An entry with an image therefore opens on the image, and Raw switches back to the text.
 */
package de.tordelia.wizepanel.ide.sessionlog.view;

import de.tordelia.wizepanel.ide.wpserver.WPServer;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LogEntryViewerDialog extends TitleAreaDialog {
    
    private Browser m_xml;
    private LogEntry m_log_entry;
    private boolean m_hightlight = true;
    private File    m_image = null;
    
    public LogEntryViewerDialog(Shell parent, LogEntry logEntry) {
        super(parent);
        m_log_entry = logEntry;
        setShellStyle(
                SWT.CLOSE |
                SWT.MAX |
                SWT.RESIZE |
                SWT.BORDER |
                SWT.APPLICATION_MODAL |
                SWT.TITLE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        // Both button listeners use m_xml only when clicked, so the browser can be created after
        // them; goHome below needs it to exist.
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(1, false));
        
        Composite buttons = new Composite(area, SWT.NONE);
        buttons.setLayout(new GridLayout(2, false));
        
        Button raw = new Button(buttons, SWT.PUSH);
        raw.setText("Raw");
        raw.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                goHome();
            }
        });
        
        String resourceImage = m_log_entry.getResourceImage();
        if (resourceImage != null) {
            m_image = WPServer.resource_get(resourceImage);
            if (m_image != null) {
                Button image = new Button(buttons, SWT.PUSH);
                image.setText("Image");
                image.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        m_xml.setUrl(m_image.getAbsolutePath());
                    }
                });
            }
        }
        
        m_xml = new Browser(area, SWT.NONE);
        m_xml.setLayoutData(new GridData(GridData.FILL_BOTH   | 
                                         GridData.GRAB_HORIZONTAL |
                                         GridData.GRAB_VERTICAL
                                        ));
        
        // goHome runs first so the text page is loaded; the image, when found, then replaces it as
        // the initial page.
        goHome();
        if (m_image != null) {
            m_xml.setUrl(m_image.getAbsolutePath());
        }
        parent.pack();

        return area;
    }
    
    /**
     * Title and message are set after the base class has built the title area. Concatenating with
     * an empty string turns a null originator into the text "null".
     */
    @Override
    protected Control createContents(Composite parent) {
        Control ret = super.createContents(parent);
        setMessage(m_log_entry.getOriginator()+"");
        setTitle(m_log_entry.getId());
        return ret;
        
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CLOSE_ID,
                IDialogConstants.CLOSE_LABEL, true);
    }

    /**
     * Every button, including the single Close button, just closes the dialog.
     */
    protected void buttonPressed(int buttonId) {
        close();
    }
        
    @Override
    protected Point getInitialSize() {
        return new Point(640, 480);
    }
    
    /**
     * &, < and > are escaped so the XML shows as text inside <pre>. With highlighting on, the
     * ImagePath contents and quoted drive paths are then turned into links.
     */
    private void goHome() {
        String details = m_log_entry.getData();
               // & is escaped first; escaping it after < and > would turn each &lt; into &amp;lt;.
               details = details.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        if (m_hightlight) {
            // (.*) does not cross line breaks, so an ImagePath element is linked only when it sits
            // on one line.
            details = details.replaceAll("&lt;ImagePath&gt;(.*)&lt;/ImagePath&gt;",
                                         "&lt;ImagePath&gt;<a href=\"$1\">$1</a>&lt;/ImagePath&gt;");
            // Matches a quoted drive path such as "C:\temp\a.png" and links it inside its quotes.
            // The lookbehind skips quotes opened by href=, so links inserted by the previous step
            // are not wrapped again.
            details = details.replaceAll("(?<!href=)\"([a-zA-Z])(:\\\\)([^\"]*)\"",
                                         "\"<a href=\"$1$2$3\">$1$2$3</a>\"");
        }
        m_xml.setText("<pre>" + details + "</pre>");
    }
}
