/*
 * Opens each alerts preference page inside a JFace PreferenceDialog built from the host's
 * preference manager. It then drives the page's widgets as a user would and checks both the table
 * rows and the state stored in AlertManager, EmailContactManager and the alert preference store.
 * Dialogs raised by a page's buttons are answered by handlers registered with
 * TestPlatform.whenShellOpens before the click, because those dialogs run their own event loop and
 * would otherwise block the test. Each test opens the dialog through open(), and tearDown closes
 * it.
 */
package com.lanronia.sqlfocus.alerts.ui;

import static com.lanronia.sqlfocus.alerts.ui.TestPlatform.button;
import static com.lanronia.sqlfocus.alerts.ui.TestPlatform.click;
import static com.lanronia.sqlfocus.alerts.ui.TestPlatform.find;
import static com.lanronia.sqlfocus.alerts.ui.TestPlatform.input;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanronia.sqlfocus.alerts.core.model.AlertManager;
import com.lanronia.sqlfocus.alerts.core.model.AlertPreferences;
import com.lanronia.sqlfocus.alerts.core.util.EncryptingService;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.EmailContactManager;
import com.lanronia.sqlfocus.host.AlertsHost;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The three preference pages, opened from the plug-in's extensions as the host does
 */
class PreferencePagesTest {

	/**
	 * Prefix of the page ids; an id is this prefix plus the page class name, such as
	 * email.EmailContactsPreferencePage.
	 */
	private static final String PAGES = "com.lanronia.sqlfocus.alerts.ui.preferences.";

	/**
	 * Set by open(); tearDown closes it without a null check, so every test must call open.
	 */
	private PreferenceDialog dialog;

	@BeforeEach
	void setUp() throws Exception {
		TestPlatform.bootClean();
	}

	@AfterEach
	void tearDown() {
		dialog.close();
	}

	/** Opens the preference dialog on the page and returns the page's control */
	private Composite open(String pageId) throws Exception {
		PreferenceManager pages = AlertsHost.preferencePages();
		// PRE_ORDER lists every node at every level, so the count covers all three pages even if
		// some are nested.
		assertEquals(3, pages.getElements(PreferenceManager.PRE_ORDER).size());
		dialog = new PreferenceDialog(null, pages);
		dialog.setSelectedNode(pageId);
		// Without this, open() would run the dialog's own loop and return only when the dialog
		// closes; non-blocking, the test keeps control and drives the widgets directly.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return (Composite) page().getControl();
	}

	private IPreferencePage page() {
		return (IPreferencePage) dialog.getSelectedPage();
	}

	/** Fills the dialog that the button opens, then presses its OK */
	private static void answer(String title, Composite page, String buttonText, Consumer<Shell> fill) {
		// The handler is queued first because the click opens a blocking dialog. The timer that
		// whenShellOpens schedules runs inside that dialog's nested loop, fills the dialog and
		// presses OK, so the click returns.
		TestPlatform.whenShellOpens(title, shell -> {
			fill.accept(shell);
			click(button(shell, "OK"));
		});
		click(button(page, buttonText));
	}

	/**
	 * The first three columns of a row as shown, so whole rows can be compared at once.
	 */
	private static List<String> row(Table table, int index) {
		TableItem item = table.getItem(index);
		return List.of(item.getText(0), item.getText(1), item.getText(2));
	}

	private static void select(Table table, int index) {
		// Setting the selection from code sends no event in SWT, so a Selection event is fired by
		// hand to let the page react to the new selection.
		table.setSelection(index);
		TestPlatform.fire(table, SWT.Selection);
	}

	@Test
	void addsEditsAndRemovesAlertsAndSavesTheResetInterval() throws Exception {
		Composite page = open(PAGES + "AlertsPreferencePage");
		Table table = find(page, Table.class, 0);
		answer("Add Alert", page, "Add...", shell -> {
			input(shell, 0).setText("cpu");
			DialogsTest.selectDatasource(shell, "HR (Oracle 10.2)");
		});
		// Filling in only the name and datasource gives the default rule, with threshold 1.
		assertEquals(List.of("cpu", "HR (Oracle 10.2)", "Active sessions >= 1"), row(table, 0));

		select(table, 0);
		// Editing is opened by a double-click, sent as DefaultSelection, so the handler is queued
		// before that event fires.
		TestPlatform.whenShellOpens("Edit Alert", shell -> {
			input(shell, 0).setText("cpu2");
			click(button(shell, "OK"));
		});
		TestPlatform.fire(table, SWT.DefaultSelection);
		assertEquals("cpu2", AlertManager.INSTANCE.getAlerts().get(0).getName());
		assertEquals(1, table.getItemCount());

		select(table, 0);
		TestPlatform.whenShellOpens("Remove Alerts", shell -> click(button(shell, "OK")));
		click(button(page, "Remove"));
		assertEquals(0, table.getItemCount());
		assertTrue(AlertManager.INSTANCE.getAlerts().isEmpty());

		Spinner interval = find(page, Spinner.class, 0);
		// setSelection fires no event, so the 7 can reach the store only by being read when Apply
		// is pressed.
		interval.setSelection(7);
		click(button(dialog.getShell(), "Apply"));
		assertEquals(7, AlertPreferences.getAlertsPreferenceStore().getInt("ALERT_RESET_INTERVAL", 0));
		// Restore Defaults sits in the dialog's button area, two levels above the page control,
		// not on the page itself.
		click(button(page.getParent().getParent(), "Restore Defaults"));
		assertEquals(AlertPreferences.ALERT_RESET_INTERVAL_DEFAULT, interval.getSelection());
	}

	@Test
	void savesTheSmtpSettingsWithTheLoginRequiredAndThePasswordEncrypted() throws Exception {
		Composite page = open(PAGES + "email.EmailSettingsPreferencePage");
		List<Text> fields = find(page, Text.class, text -> true);
		fields.get(0).setText("localhost");
		// Text.setText sends a Modify event, so the page re-validates on each change; 25x is not a
		// number and leaves the page invalid.
		fields.get(1).setText("25x");
		assertFalse(page().isValid(), "a port that is not a number");
		fields.get(1).setText("2525");
		fields.get(2).setText("alerts@example.com");
		fields.get(3).setText("smtpuser");
		fields.get(4).setText("");
		// The login checkbox starts checked after the reset, so an empty password makes the page
		// invalid.
		assertFalse(page().isValid());
		// Unchecking makes the login unneeded, so the page becomes valid. The next click checks it
		// again, which is why the saved flag is true, as asserted below.
		click(button(page, "The server requires a login"));
		assertTrue(page().isValid());
		click(button(page, "The server requires a login"));
		fields.get(4).setText("secret");
		assertTrue(page().isValid());
		// Apply and Close saves the values and closes the dialog, so the second open below builds
		// a new one.
		click(button(dialog.getShell(), "Apply and Close"));

		IEclipsePreferences store = AlertPreferences.getAlertsPreferenceStore();
		assertEquals("localhost 2525 alerts@example.com true smtpuser", store.get("EMAIL_SMTP_HOST", "") + " "
				+ store.getInt("EMAIL_SMTP_PORT", 0) + " " + store.get("EMAIL_ADDRESS_FROM", "") + " "
				+ store.getBoolean("EMAIL_AUTHORIZATION_REQUIRED", false) + " " + store.get("EMAIL_USER_NAME", ""));
		// The stored password must differ from the typed text yet decrypt back to it.
		assertNotEquals("secret", store.get("EMAIL_PASSWORD", ""));
		assertEquals("secret", EncryptingService.decrypt(store.get("EMAIL_PASSWORD", "")));

		page = open(PAGES + "email.EmailSettingsPreferencePage");
		// Reopened, the page shows the password decrypted again in the fifth text field.
		assertEquals("secret", find(page, Text.class, 4).getText());
	}

	@Test
	void addsEditsAndRemovesContacts() throws Exception {
		Composite page = open(PAGES + "email.EmailContactsPreferencePage");
		Table table = find(page, Table.class, 0);
		answer("Add Contact", page, "Add...", shell -> {
			input(shell, 0).setText("Ops");
			input(shell, 1).setText("ops@example.com");
			// Select All links the contact to every datasource; the third column lists their
			// display texts joined by commas, in the table's order.
			click(button(shell, "Select All"));
		});
		assertEquals(List.of("Ops", "ops@example.com", "Sales (Oracle 11.2),HR (Oracle 10.2),Trading (Sybase 15.0),"
				+ "Web shop (SQL Server 10.0),Archive (SQL Server 8.0),Stock (DB2 9.7)"), row(table, 0));

		select(table, 0);
		answer("Edit Contact", page, "Edit...", shell -> {
			input(shell, 1).setText("ops@example.org");
			click(button(shell, "Deselect All"));
			Table datasources = find(shell, Table.class, 0);
			// setChecked from code sends no event, so a Selection event carrying detail CHECK and
			// the item is sent by hand, as a user's check would send it. This lets the dialog
			// record the one linked datasource.
			datasources.getItem(0).setChecked(true);
			Event check = new Event();
			check.detail = SWT.CHECK;
			check.item = datasources.getItem(0);
			datasources.notifyListeners(SWT.Selection, check);
		});
		assertEquals(1, table.getItemCount());
		assertEquals("ops@example.org", row(table, 0).get(1));
		// After Deselect All and a single check, only the first datasource stays linked.
		assertEquals(1, EmailContactManager.INSTANCE.getDatasources(EmailContactManager.INSTANCE.getContacts().iterator().next()).size());

		select(table, 0);
		TestPlatform.whenShellOpens("Remove Contacts", shell -> click(button(shell, "OK")));
		click(button(page, "Remove"));
		assertEquals(0, table.getItemCount());
		assertTrue(EmailContactManager.INSTANCE.getContacts().isEmpty());
	}
}
