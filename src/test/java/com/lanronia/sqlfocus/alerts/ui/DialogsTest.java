/*
 * These tests drive the alert and contact dialogs through their widgets without blocking. They
 * check the message shown, whether OK is enabled, and what ends up stored in AlertManager or
 * EmailContactManager. Widgets are found by type and index, by label text or by style. Moving or
 * adding controls in the dialogs therefore changes which widget a test touches. Each test starts
 * from TestPlatform.bootClean.
 */
package com.lanronia.sqlfocus.alerts.ui;

import static com.lanronia.sqlfocus.alerts.ui.TestPlatform.button;
import static com.lanronia.sqlfocus.alerts.ui.TestPlatform.click;
import static com.lanronia.sqlfocus.alerts.ui.TestPlatform.find;
import static com.lanronia.sqlfocus.alerts.ui.TestPlatform.input;
import static com.lanronia.sqlfocus.alerts.ui.TestPlatform.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanronia.sqlfocus.alerts.core.model.AlertManager;
import com.lanronia.sqlfocus.alerts.core.model.AlertOperatorType;
import com.lanronia.sqlfocus.alerts.core.model.AlertStatisticEnum;
import com.lanronia.sqlfocus.alerts.core.model.AlertType;
import com.lanronia.sqlfocus.alerts.core.model.IAlert;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.EmailContactManager;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.IEmailContact;
import com.lanronia.sqlfocus.alerts.ui.preferences.AlertInputDialog;
import com.lanronia.sqlfocus.alerts.ui.preferences.Messages;
import com.lanronia.sqlfocus.alerts.ui.preferences.email.ContactInputDialog;
import com.lanronia.talon.core.support.ETConfigurationManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The alert and contact dialogs and the checks that guard their OK button
 */
class DialogsTest {

	@BeforeEach
	void setUp() throws Exception {
		TestPlatform.bootClean();
	}

	private static Shell openAlertDialog(IAlert alert) {
		AlertInputDialog dialog = new AlertInputDialog(null, "Alert", "Define an alert.", alert);
		// With blocking off, open returns at once, so the test can reach the shell and drive it on
		// the same thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog.getShell();
	}

	/** Selects the datasource shown with the text, as the user would */
	static void selectDatasource(Shell shell, String text) {
		Combo datasources = find(shell, Combo.class, 0);
		datasources.select(datasources.indexOf(text));
		// SWT sends no event when a selection is set from code, so Selection is fired by hand to
		// run the dialog's listeners.
		TestPlatform.fire(datasources, SWT.Selection);
	}

	private static List<Button> radios(Shell shell) {
		// Radio buttons are the Button widgets with the SWT.RADIO style bit; the tests refer to
		// them by position.
		return find(shell, Button.class, button -> (button.getStyle() & SWT.RADIO) != 0);
	}

	@Test
	void savesTheAlertAsEntered() {
		Shell shell = openAlertDialog(null);
		input(shell, 0).setText("io");
		selectDatasource(shell, "Sales (Oracle 11.2)");
		// AlertInputDialog_4 picks the statistic whose filter goes in the second text field; the
		// stored description confirms it is Sessions in wait.
		click(button(shell, Messages.AlertInputDialog_4));
		input(shell, 1).setText("db file%");
		// Radio 5 is the engine-count multiplier, and Spinner 1 holds the threshold. Together they
		// give 3 x engine count.
		click(radios(shell).get(5));
		find(shell, Spinner.class, 1).setSelection(3);
		// Clicking AlertInputDialog_9 unticks one notification type, leaving only
		// POPUP_NOTIFICATION in the saved alert.
		click(button(shell, Messages.AlertInputDialog_9));
		click(button(shell, "OK"));

		IAlert alert = AlertManager.INSTANCE.getAlerts().get(0);
		assertEquals("Sales (Oracle 11.2)", alert.getContext().getDisplayText());
		assertEquals("Sessions in wait 'db file%' >= 3 x engine count", alert.getDescription());
		assertEquals(List.of(AlertType.POPUP_NOTIFICATION), alert.getAlertTypes());
	}

	@Test
	void keepsOkDisabledUntilEveryCheckPassesInOrder() {
		// The alert named Existing lets the name check be tested. Typing "existing" gives its own
		// message, so the comparison ignores case.
		AlertManager.INSTANCE.addAlert(AlertManager.INSTANCE.createAlert("Existing", ETConfigurationManager.getDatasourcebyID("ora-hr"),
				1, false, AlertStatisticEnum.ACTIVE_SESSIONS, null, AlertOperatorType.GTE, List.of(AlertType.EMAIL)));
		Shell shell = openAlertDialog(null);
		Button ok = button(shell, "OK");
		// Each step below satisfies the check whose message is showing and then expects the next
		// message, so the test follows the order in which the dialog runs its checks.
		assertEquals(Messages.AlertInputDialog_11, message(shell));
		assertFalse(ok.isEnabled());

		input(shell, 0).setText("existing");
		assertEquals(Messages.AlertInputDialog_16, message(shell));
		input(shell, 0).setText("New");
		assertEquals(Messages.AlertInputDialog_12, message(shell));
		assertFalse(ok.isEnabled());

		selectDatasource(shell, "Sales (Oracle 11.2)");
		// A name and a datasource alone enable OK with the initial statistic choice.
		assertTrue(ok.isEnabled());
		click(button(shell, Messages.AlertInputDialog_4));
		assertEquals(Messages.AlertInputDialog_14, message(shell));
		assertFalse(ok.isEnabled());
		input(shell, 1).setText("enq%");
		assertTrue(ok.isEnabled());

		// AlertInputDialog_5 is clicked again after the datasource change, so the wait-class
		// choice is made afresh for SQL Server 8.0. That choice then fails with
		// AlertInputDialog_15, unlike on Oracle, where the combo was prefilled.
		click(button(shell, Messages.AlertInputDialog_5));
		assertEquals("User I/O", find(shell, Combo.class, 1).getText());
		assertTrue(ok.isEnabled());
		selectDatasource(shell, "Archive (SQL Server 8.0)");
		click(button(shell, Messages.AlertInputDialog_5));
		assertEquals(Messages.AlertInputDialog_15, message(shell));
		assertFalse(ok.isEnabled());
		shell.close();
	}

	@Test
	void offersTheEngineMultiplierForOracleAndSybaseOnly() {
		Shell shell = openAlertDialog(null);
		// The radio is taken before any datasource is chosen, and the same widget is checked
		// across all three selections.
		Button multiplier = radios(shell).get(5);

		selectDatasource(shell, "Sales (Oracle 11.2)");
		// The unit label is found while the Oracle text shows, because its text changes with the
		// datasource.
		Label unit = find(shell, Label.class, label -> label.getText().startsWith("x ")).get(0);
		assertTrue(multiplier.isEnabled());
		assertEquals(Messages.AlertInputDialog_8, unit.getText());
		selectDatasource(shell, "Trading (Sybase 15.0)");
		assertTrue(multiplier.isEnabled());
		assertEquals(Messages.AlertInputDialog_13, unit.getText());
		// The multiplier is selected before switching to SQL Server. This checks that the dialog
		// clears the selection as well as disabling the button, and hides the unit label.
		click(multiplier);
		selectDatasource(shell, "Web shop (SQL Server 10.0)");
		assertFalse(multiplier.isEnabled());
		assertFalse(multiplier.getSelection());
		assertFalse(unit.isVisible());
		shell.close();
	}

	@Test
	void startsANewAlertFromTheLastUsedDatasourceAndNotifications() {
		Shell shell = openAlertDialog(null);
		input(shell, 0).setText("trade");
		selectDatasource(shell, "Trading (Sybase 15.0)");
		click(button(shell, Messages.AlertInputDialog_9));
		// Confirming stores Trading and the unticked notification type as the choices the next new
		// alert starts from.
		click(button(shell, "OK"));

		shell = openAlertDialog(null);
		assertEquals("Trading (Sybase 15.0)", find(shell, Combo.class, 0).getText());
		assertFalse(button(shell, Messages.AlertInputDialog_9).getSelection());
		assertTrue(button(shell, Messages.AlertInputDialog_10).getSelection());
		shell.close();
	}

	private static Shell openContactDialog() {
		ContactInputDialog dialog = new ContactInputDialog(null, "Contact", "Enter a contact.", null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog.getShell();
	}

	@Test
	void checksTheContactThenSavesItWithTheCheckedDatasources() {
		EmailContactManager contacts = EmailContactManager.INSTANCE;
		contacts.addContact(contacts.createContact("Ops", "ops@example.com"), List.of(ETConfigurationManager.getDatasourcebyID("ora-hr")));
		Shell shell = openContactDialog();
		Button ok = button(shell, "OK");
		assertEquals(com.lanronia.sqlfocus.alerts.ui.preferences.email.Messages.ContactInputDialog_4, message(shell));

		input(shell, 0).setText("OPS");
		assertEquals(com.lanronia.sqlfocus.alerts.ui.preferences.email.Messages.ContactInputDialog_10, message(shell));
		input(shell, 0).setText("Dev");
		assertEquals(com.lanronia.sqlfocus.alerts.ui.preferences.email.Messages.ContactInputDialog_5, message(shell));
		input(shell, 1).setText("dev@example");
		assertEquals(com.lanronia.sqlfocus.alerts.ui.preferences.email.Messages.ContactInputDialog_3, message(shell));
		// Several addresses can be entered, separated by semicolons. One that matches an existing
		// contact's address is enough for ContactInputDialog_2.
		input(shell, 1).setText("dev@example.com; OPS@example.com");
		assertEquals(com.lanronia.sqlfocus.alerts.ui.preferences.email.Messages.ContactInputDialog_2, message(shell));
		input(shell, 1).setText("dev@example.com; qa@example.com");
		assertEquals(com.lanronia.sqlfocus.alerts.ui.preferences.email.Messages.ContactInputDialog_6, message(shell));
		assertFalse(ok.isEnabled());

		// OK follows the datasource checkboxes: Select All enables it and Deselect All disables it
		// again, so at least one datasource must be checked.
		click(button(shell, "Select All"));
		assertTrue(ok.isEnabled());
		click(button(shell, "Deselect All"));
		assertFalse(ok.isEnabled());
		click(button(shell, "Select All"));
		click(ok);

		// The contact is found through db2-stock, one of the datasources that Select All checked.
		// Its address text is stored exactly as typed, semicolons included.
		IEmailContact dev = contacts.getContacts(ETConfigurationManager.getDatasourcebyID("db2-stock")).get(0);
		assertEquals("dev@example.com; qa@example.com", dev.getEmailAddress());
		assertEquals(6, contacts.getDatasources(dev).size(), "every datasource but the JDBC one");
	}
}
