/*
 * Holds two helpers for system monitoring: sending a plain-text mail over SMTP and reading the
 * local host name. send_mail builds a MIME message with a single text part addressed to every
 * recipient. It connects with the given credentials, sends, and closes the transport even when
 * sending fails. computerName never throws for an unknown host and falls back to a fixed string.
 */
package de.tordelia.wizepanel.eventmanager.adapters.systemmonitor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SystemMonitorUtils {

    public static void send_mail(String server,
                                 String from,
                                 String password,
                                 List<String> to,
                                 String subject,
                                 String body,
                                 boolean useSSL) throws Exception {
      // getDefaultInstance returns the JVM-wide shared JavaMail session, created from the system
      // properties on first use.
      Session session = Session.getDefaultInstance(System.getProperties());
      MimeMessage message = new MimeMessage(session);
      message.setFrom(new InternetAddress(from));
      for (String r : to)
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(r));
      message.setSubject(subject);

      BodyPart textPart = new MimeBodyPart();
      textPart.setText(body);

      Multipart mp = new MimeMultipart();
      mp.addBodyPart(textPart);
      message.setContent(mp);

      // useSSL selects the "smtps" protocol, which uses implicit TLS, instead of plain "smtp".
      Transport t = session.getTransport(useSSL ? "smtps" : "smtp");
      // Port -1 tells JavaMail to use the protocol's default port; the sender address is also the
      // login user.
      t.connect(server, -1, from, password);
      try {
        // saveChanges fills in the MIME headers before sending; getAllRecipients returns the TO
        // addresses added above.
        message.saveChanges();
        t.sendMessage(message, message.getAllRecipients());
      } finally {
        t.close();
      }
    }

    public static String computerName() {
      String hostname = "Unknown";
      try {
        InetAddress addr;
        addr = InetAddress.getLocalHost();
        hostname = addr.getHostName();
      } catch (UnknownHostException ex) {
      }
      return hostname;
    }
}
