/*
 * Builds and sends one e-mail for a fired alert. send starts a new thread that runs sendMail,
 * which reads the SMTP host, port, sender and credentials from the alerts preference store. It
 * collects recipients from EmailContactManager for the alert's context and formats the subject and
 * body from Messages, then passes the message to Transport. Errors from parsing addresses,
 * building the message or sending it go to EmailErrorsManager rather than being thrown to the
 * caller.
 */
package com.lanronia.sqlfocus.alerts.ui.notifications.email;

import com.lanronia.sqlfocus.alerts.core.model.AbstractNotification;
import com.lanronia.sqlfocus.alerts.core.model.AlertPreferences;
import com.lanronia.sqlfocus.alerts.core.model.IAlert;
import com.lanronia.sqlfocus.alerts.core.util.EncryptingService;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class AlertEmailNotification extends AbstractNotification {

	private static final String SPACE = " "; //$NON-NLS-1$
	
	public AlertEmailNotification(IAlert alert, Long snapshotTime, Float actualValue) {
		super(alert, snapshotTime, actualValue);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanronia.sqlfocus.alerts.core.model.INotification#send()
	 */
	public void send() {
		// Each call starts its own thread, so send returns at once and waiting on the SMTP server
		// does not hold up the caller.
		new Thread("SendMail") { //$NON-NLS-1$
			@Override
			public void run() {
				sendMail();
			}

		}.start();
	}
	
	private void sendMail() {
		Properties props = getEmailProperties();
		IEclipsePreferences ps = AlertPreferences.getAlertsPreferenceStore();
		String fromAddress = ps.get("EMAIL_ADDRESS_FROM", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Recipients are resolved at send time, so contact edits made after the alert fired still
		// apply.
		InternetAddress[] recipients = getRecipients();
		
		String messageSubject = getMessageSubject();
		
		String messageBody = getMessageBody();

		Authenticator authenticator = getAuthenticator();

		// prepare session
		Session session = Session.getInstance(props, authenticator);
		session.setDebug(false); // false by default
		Message msg = new MimeMessage(session);
		// populateMessage reports its own errors and returns normally, so Transport.send is still
		// reached afterwards.
		populateMessage(msg, fromAddress, recipients, messageSubject, messageBody);
		try {
			Transport.send(msg);
		} catch (MessagingException e) {
			// show error message at the end
			EmailErrorsManager.INSTANCE.showErrorMessage(e.getLocalizedMessage());
		}
	}

	private InternetAddress[] getRecipients() {
		List<IEmailContact> contacts = EmailContactManager.INSTANCE.getContacts(alert.getContext());
		
		List<InternetAddress>recipients = new ArrayList<InternetAddress>();
		for (IEmailContact contact : contacts) {
			try {
				// A contact's address may be a ';' list, and each of its addresses becomes a
				// recipient. A contact with a malformed address is reported and left out; the
				// other contacts still get the mail.
				recipients.addAll(Arrays.asList(InternetAddress.parse(contact.getEmailAddress().replace(';', ','))));
			} catch (AddressException e) {
				// Only the bad contact is dropped; the loop goes on with the others.
				EmailErrorsManager.INSTANCE.showErrorMessage(e.getLocalizedMessage());
			}
		}

		// Yields an empty array when no contact matches the context or every address failed to
		// parse.
		return recipients.toArray(new InternetAddress[recipients.size()]);
	}

	private String getMessageSubject() {
		StringBuilder build = new StringBuilder();
		
		build.append(Messages.AlertEmailNotification_3);
		build.append(SPACE);
		// The subject is the localized prefix, one space, then the alert name, e.g. prefix + " " +
		// "CPU high".
		build.append(alert.getName());
						
		return build.toString();
	}

	private String getMessageBody() {
		// snapshotTime is epoch milliseconds, as Date(long) expects. The LONG styles show the day
		// and the time of day the alert fired.
		String date = SimpleDateFormat.getDateTimeInstance(
				DateFormat.LONG, DateFormat.LONG, Locale.getDefault()).format(
				new Date(snapshotTime));
		
		// The pattern receives four arguments in this order: the context's display text, the
		// formatted date, the alert description and the actual value.
		String body = MessageFormat.format(Messages.AlertEmailNotification_0, 
				alert.getContext().getDisplayText(),
				date, 
				alert.getDescription(), 
				actualValue);
		return body;
	}

	private Properties getEmailProperties() {
		IEclipsePreferences ps = AlertPreferences.getAlertsPreferenceStore();
		Properties props = new Properties();
		
		String hostName = ps.get("EMAIL_SMTP_HOST", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// The port defaults to 25 when unset and is turned into a string because it is stored as a
		// Properties value.
		String hostPort = String.valueOf(ps.getInt(
				"EMAIL_SMTP_PORT", 25)); //$NON-NLS-1$
		boolean authRequired = ps.getBoolean(
				"EMAIL_AUTHORIZATION_REQUIRED", false); //$NON-NLS-1$
		
		props.put("mail.smtp.host", hostName); //$NON-NLS-1$
		// This reads the same preference as getAuthenticator, so the auth flag and the presence of
		// an authenticator agree.
		props.put("mail.smtp.auth", Boolean.toString(authRequired)); //$NON-NLS-1$
		props.put("mail.debug", "false"); // false by default //$NON-NLS-1$ //$NON-NLS-2$
		// STARTTLS is enabled for every server, whatever the other settings are.
		props.put("mail.smtp.starttls.enable", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("mail.smtp.port", hostPort); //$NON-NLS-1$
		// The socket factory port is kept equal to the SMTP port.
		props.put("mail.smtp.socketFactory.port", hostPort); //$NON-NLS-1$
		
		return props;
	}

	private Authenticator getAuthenticator() {
		IEclipsePreferences ps = AlertPreferences.getAlertsPreferenceStore();
		// The authenticator stays null when no authorization is required, and the session is then
		// created without credentials.
		Authenticator authenticator = null;
		
		boolean authRequired = ps.getBoolean(
				"EMAIL_AUTHORIZATION_REQUIRED", false); //$NON-NLS-1$
		if (authRequired) {
			String userName = ps.get("EMAIL_USER_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// The stored password is decrypted only here, just before it is handed to the
			// authenticator.
			String password = EncryptingService.decrypt(ps.get("EMAIL_PASSWORD", "")); //$NON-NLS-1$ //$NON-NLS-2$

			authenticator = new SMTPAuthenticator(userName, password);

		}
		
		return authenticator;
	}

	private void populateMessage(Message msg, String fromAddress,
			InternetAddress[] toAddress,
			String messageSubject, String messageBody) {
		try {
			// AddressException is a subclass of MessagingException, so it must be caught first. A
			// malformed sender address ends up here.
			msg.setFrom(new InternetAddress(fromAddress));
			msg.setSentDate(new Date());
			msg.setRecipients(Message.RecipientType.TO, toAddress);
			msg.setSubject(messageSubject);
			
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(messageBody);
			// The text goes into the single body part of a multipart container.
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);   
			msg.setContent(multipart, "text/html"); //$NON-NLS-1$
		} catch (AddressException e) {
			EmailErrorsManager.INSTANCE.showErrorMessage(e.getLocalizedMessage());
		} catch (MessagingException e) {
			EmailErrorsManager.INSTANCE.showErrorMessage(e.getLocalizedMessage());
		}
	}

	/**
	 * Class designed to get necessary credentials when authentication on SMTP
	 * server is required
	 * 
	 * 
	 */
	private class SMTPAuthenticator extends Authenticator {
		private String userName;
		private String password;

		/**
		 * Creates new authenticator for the provided credentials
		 * 
		 * @param userName
		 *            SMTP user name
		 * @param password
		 *            SMTP password
		 */
		public SMTPAuthenticator(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.mail.Authenticator#getPasswordAuthentication()
		 */
		protected PasswordAuthentication getPasswordAuthentication() {
			// JavaMail calls this when the server asks for credentials and gets the name and
			// password captured at construction.
			return new PasswordAuthentication(userName, password);
		}
	}

}
