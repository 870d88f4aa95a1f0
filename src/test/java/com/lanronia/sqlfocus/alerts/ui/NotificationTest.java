/*
 * Drives the alert notifications end to end. Each test boots a cleared platform, points the alert
 * preferences at a GreenMail SMTP server started on a free port, creates an alert on the sales
 * datasource and calls AlertNotificationManager.sendNotifications. Results arrive asynchronously,
 * so every check first pumps the SWT event loop through TestPlatform.waitFor, and only then reads
 * the server's received mail or the open shells. The preference store, the contacts and the
 * email-enabled flag are shared singletons, so setUp relies on bootClean to reset them before each
 * test.
 */
package com.lanronia.sqlfocus.alerts.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.sqlfocus.alerts.core.model.AlertManager;
import com.lanronia.sqlfocus.alerts.core.model.AlertOperatorType;
import com.lanronia.sqlfocus.alerts.core.model.AlertPreferences;
import com.lanronia.sqlfocus.alerts.core.model.AlertStatisticEnum;
import com.lanronia.sqlfocus.alerts.core.model.AlertType;
import com.lanronia.sqlfocus.alerts.core.model.IAlert;
import com.lanronia.sqlfocus.alerts.core.util.EncryptingService;
import com.lanronia.sqlfocus.alerts.ui.notifications.AlertNotificationManager;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.EmailContactManager;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.Messages;
import com.lanronia.talon.core.support.ETConfigurationManager;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


/**
 * A fired alert notified by e-mail through a real SMTP server, and by a desktop popup
 */
class NotificationTest {

	/**
	 * Fixed snapshot time in epoch milliseconds, passed to every send so that the popup test can
	 * format the same instant and expect it in the popup's text.
	 */
	private static final long SNAPSHOT_TIME = 1_700_000_000_000L;

	private GreenMail smtp;
	private IETDatasource sales;

	@BeforeEach
	void setUp() throws Exception {
		TestPlatform.bootClean();
		sales = ETConfigurationManager.getDatasourcebyID("ora-sales");
		// dynamicPort lets the server bind a free port when it starts, so the port stored below is
		// read from the running server rather than fixed.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		// The account matches the user name and password stored below; the refused-login test
		// changes only the stored password, so the server then rejects the login.
		smtp.setUser("alerts@example.com", "smtpuser", "secret");
		smtp.start();
		IEclipsePreferences store = AlertPreferences.getAlertsPreferenceStore();
		store.put("EMAIL_SMTP_HOST", "localhost");
		store.putInt("EMAIL_SMTP_PORT", smtp.getSmtp().getPort());
		store.put("EMAIL_ADDRESS_FROM", "alerts@example.com");
		store.putBoolean("EMAIL_AUTHORIZATION_REQUIRED", true);
		store.put("EMAIL_USER_NAME", "smtpuser");
		// Stored in the encrypted form that the settings page saves, as PreferencePagesTest
		// checks.
		store.put("EMAIL_PASSWORD", EncryptingService.encrypt("secret"));
	}

	@AfterEach
	void tearDown() {
		// Stopping frees the port; the next setUp starts a new server.
		smtp.stop();
	}

	/**
	 * Builds an alert named cpu on the sales datasource that fires when active sessions reach 10
	 * or more and is notified only through the given type; the checks below expect the rule text
	 * Active sessions >= 10.
	 */
	private IAlert alert(AlertType type) {
		return AlertManager.INSTANCE.createAlert("cpu", sales, 10, false, AlertStatisticEnum.ACTIVE_SESSIONS, null,
				AlertOperatorType.GTE, List.of(type));
	}

	@Test
	void mailsTheAlertToEveryAddressOfTheContactsLinkedToItsDatasource() throws Exception {
		EmailContactManager contacts = EmailContactManager.INSTANCE;
		// Ops holds two addresses in one semicolon-separated string, and both are expected as
		// recipients; Dba is linked to sales among others and is included; Web is linked only to
		// another datasource and must get nothing.
		contacts.addContact(contacts.createContact("Ops", "a@example.com;b@example.com"), List.of(sales));
		contacts.addContact(contacts.createContact("Dba", "c@example.com"),
				List.of(ETConfigurationManager.getDatasourcebyID("ora-hr"), sales));
		contacts.addContact(contacts.createContact("Web", "d@example.com"), List.of(ETConfigurationManager.getDatasourcebyID("mss-web")));

		AlertNotificationManager.INSTANCE.sendNotifications(alert(AlertType.EMAIL), SNAPSHOT_TIME, 12f);
		// GreenMail keeps a copy of a delivered message for each recipient, so three received
		// messages match one mail to a, b and c, which the TO check on the first copy confirms.
		assertTrue(TestPlatform.waitFor(() -> smtp.getReceivedMessages().length == 3, 10000));
		MimeMessage message = smtp.getReceivedMessages()[0];
		// A sorted set makes the comparison independent of the order of the TO addresses.
		TreeSet<String> recipients = new TreeSet<String>();
		for (Address recipient : message.getRecipients(Message.RecipientType.TO)) {
			recipients.add(recipient.toString());
		}
		assertEquals(List.of("a@example.com", "b@example.com", "c@example.com"), new ArrayList<String>(recipients));
		// The expected subject is the message constant, a space, then the alert name.
		assertEquals(Messages.AlertEmailNotification_3 + " cpu", message.getSubject());
		String body = new String(message.getInputStream().readAllBytes());
		// The body must contain the datasource's display text, the rule and the value 12 passed to
		// the send; on failure, the body is printed as the assertion message.
		assertTrue(body.contains("Sales (Oracle 11.2)") && body.contains("Active sessions >= 10") && body.contains("12"), body);
		// A delivered mail leaves email enabled, unlike the refused login below.
		assertTrue(AlertManager.INSTANCE.isEmailEnabled());
	}

	@Test
	void aRefusedLoginShowsOneErrorDialogWhoseToggleTurnsEmailOff() throws Exception {
		// Only the password changes, so the server refuses the login for user smtpuser.
		AlertPreferences.getAlertsPreferenceStore().put("EMAIL_PASSWORD", EncryptingService.encrypt("wrong"));
		EmailContactManager.INSTANCE.addContact(EmailContactManager.INSTANCE.createContact("Ops", "a@example.com"), List.of(sales));
		List<String> dialogs = new ArrayList<String>();
		// The handler is registered before sending because the error dialog may block in its own
		// event loop. It records the title and presses OK, which, as the test name states, turns
		// email off.
		TestPlatform.whenShellOpens(Messages.AlertEmailNotification_1, shell -> {
			dialogs.add(shell.getText());
			TestPlatform.click(TestPlatform.button(shell, "OK"));
		});

		// Two sends with the same bad login; the test expects the second to raise no further
		// dialog.
		AlertNotificationManager.INSTANCE.sendNotifications(alert(AlertType.EMAIL), SNAPSHOT_TIME, 12f);
		AlertNotificationManager.INSTANCE.sendNotifications(alert(AlertType.EMAIL), SNAPSHOT_TIME, 13f);

		assertTrue(TestPlatform.waitFor(() -> !AlertManager.INSTANCE.isEmailEnabled(), 10000));
		// Pumps events for a full second with a condition that never holds, which gives a late
		// dialog or mail from the second send time to appear before the counts are checked.
		TestPlatform.waitFor(() -> false, 1000);
		assertEquals(1, dialogs.size());
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	void showsAPopupTitledWithTheProductNameAndTheAlertText() {
		// A popup-only alert: no contacts exist and no mail is expected.
		AlertNotificationManager.INSTANCE.sendNotifications(alert(AlertType.POPUP_NOTIFICATION), SNAPSHOT_TIME, 12f);

		// Looks for the popup by its title among visible shells, waiting up to 5 seconds.
		assertTrue(TestPlatform.waitFor(() -> !TestPlatform.shells("Session Monitor").isEmpty(), 5000));
		List<String> texts = new ArrayList<String>();
		// find walks the widget tree depth first, so the label indices below follow the popup's
		// layout order: index 1 holds the title, 3 the alert name and 5 the description.
		for (Label label : TestPlatform.find(TestPlatform.shells("Session Monitor").get(0), Label.class, label -> true)) {
			texts.add(label.getText());
		}
		String description = texts.get(5);
		assertEquals("Session Monitor", texts.get(1));
		assertEquals("cpu", texts.get(3));
		// The expected date is formatted in the default locale's long style from the same
		// SNAPSHOT_TIME, so it matches whatever locale the test runs in.
		assertTrue(description.contains("Sales (Oracle 11.2)") && description.contains("Active sessions >= 10")
				&& description.contains(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(SNAPSHOT_TIME)))
				&& description.contains("12"), description);
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
