/*
 * Holds one IMAP connection to a single named folder of a mailbox. Callers run open_mailbox first,
 * then read with getMessages, and end with close_mailbox, whose flag decides whether messages
 * flagged deleted are expunged.
 */
package de.tordelia.wizepanel.eventmanager.adapters.ms_exchange_aaa;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MailTaskConnection {
    /**
     * Name of the folder looked up under the store's default folder.
     */
    private final static String REQUEST_FOLDER = "Gelöschte Objekte";

	private final static String STORE = "imap";

	private final String server;

	private final String user;

	private final String password;

	private Store store = null;

	private Folder folder = null;
	private final Logger m_logger;

	public MailTaskConnection(String a_server, String a_user, String a_password) {
		server = a_server;
		user = a_user;
		password = a_password;
		m_logger = LogManager.getLogger(MailTaskConnection.class);
	}

	public void open_mailbox() throws Exception {
		m_logger.debug("Connecting to " + REQUEST_FOLDER + " on " + user + "@" + server);
		try {
			//create properties field
			Properties properties = System.getProperties();

			// getDefaultInstance returns the JVM-wide shared session, so the properties of
			// whichever caller created it first apply.
			Session emailSession = Session.getDefaultInstance(properties, null);

			// create the IMAP store object and connect with the server
			store = emailSession.getStore(STORE);

			store.connect(server, user, password);

			// Get the default folder
			folder = store.getDefaultFolder();

			if (folder == null) {
				throw new Exception("No default folder");
			}
			// getFolder does not check that the folder exists; a missing folder fails at open and
			// ends in the Open failed path.
			folder = folder.getFolder(REQUEST_FOLDER);
			if (folder == null) {
				throw new Exception("No POP3 INBOX");
			}

			// open the request folder read-write
			folder.open(Folder.READ_WRITE);
		} catch (AuthenticationFailedException ex) {
			throw new Exception("Login failed: " + ex.getMessage());
		} catch (Exception ex) {
			close_mailbox(false);
			throw new Exception("Open failed: " + ex.getMessage());
		}
	}

	/**
	 * Errors while closing are swallowed. With a_expunge true, messages flagged deleted are
	 * removed for good.
	 */
	public void close_mailbox(boolean a_expunge) {
		m_logger.debug("Closing connection to " + user + "@" + server); 
		try {
			if (folder != null && folder.isOpen()) {
				folder.close(a_expunge);
			}
			if (store != null) {
				store.close();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns null if listing fails. It needs a successful open_mailbox first, because folder is
	 * null before that.
	 */
	public Message[] getMessages() {
		Message[] result = null;
		try {
			result = folder.getMessages();
		} catch (MessagingException ex) {
			result = null;
		}
		return result;
	}
}
