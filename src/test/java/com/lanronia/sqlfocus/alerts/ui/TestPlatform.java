package com.lanronia.sqlfocus.alerts.ui;

import com.lanronia.sqlfocus.alerts.core.model.AlertManager;
import com.lanronia.sqlfocus.alerts.core.model.AlertPreferences;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.EmailContactManager;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.IEmailContact;
import com.lanronia.sqlfocus.host.AlertsHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.osgi.framework.launch.Framework;

/**
 * Boots the platform once for all tests, as the host example does, and drives SWT widgets.
 */
public final class TestPlatform {

	private static Framework framework;
	private static File instanceArea;

	private TestPlatform() {
	}

	/**
	 * Boots the platform once, then clears the alerts, contacts and preferences left by a test
	 */
	public static synchronized void bootClean() throws Exception {
		if (framework == null) {
			instanceArea = Files.createTempDirectory("alerts-instance").toFile();
			framework = AlertsHost.boot(instanceArea);
		}
		AlertManager.INSTANCE.removeAlerts(AlertManager.INSTANCE.getAlerts().toArray(new com.lanronia.sqlfocus.alerts.core.model.IAlert[0]));
		EmailContactManager.INSTANCE.removeContacts(EmailContactManager.INSTANCE.getContacts().toArray(new IEmailContact[0]));
		AlertManager.INSTANCE.setEmailEnabled(true);
		AlertPreferences.getAlertsPreferenceStore().clear();
		for (Shell shell : Display.getDefault().getShells()) {
			shell.dispose();
		}
	}

	public static File instanceArea() {
		return instanceArea;
	}

	/**
	 * Runs the UI event loop until the condition holds or the time is out; returns the condition
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + timeoutMillis;
		// a dialog still open by then would block this loop in its own
		Runnable closeDialogs = () -> {
			for (Shell shell : display.getShells()) {
				if (shell.getParent() == null && (shell.getStyle() & SWT.APPLICATION_MODAL) != 0) {
					shell.close();
				}
			}
		};
		display.timerExec((int) timeoutMillis + 100, closeDialogs);
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {
				});
				display.sleep();
			}
		}
		display.timerExec(-1, closeDialogs);
		return condition.getAsBoolean();
	}

	/**
	 * Runs the action on the first shell with the title once it opens, even inside the nested
	 * event loop of a blocking dialog
	 */
	public static void whenShellOpens(String title, Consumer<Shell> action) {
		Display display = Display.getDefault();
		display.timerExec(50, new Runnable() {
			public void run() {
				List<Shell> open = shells(title);
				if (open.isEmpty()) {
					display.timerExec(50, this);
				} else {
					action.accept(open.get(0));
				}
			}
		});
	}

	/**
	 * Returns the visible shells with the title, such as the popups titled with the product name
	 */
	public static List<Shell> shells(String title) {
		List<Shell> open = new ArrayList<Shell>();
		for (Shell shell : Display.getDefault().getShells()) {
			if (shell.isVisible() && title.equals(shell.getText())) {
				open.add(shell);
			}
		}
		return open;
	}

	public static <T extends Widget> List<T> find(Control root, Class<T> type, Predicate<T> filter) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root) && filter.test(type.cast(root))) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type, filter));
			}
		}
		return found;
	}

	public static <T extends Widget> T find(Control root, Class<T> type, int index) {
		return find(root, type, widget -> true).get(index);
	}

	public static Button button(Control root, String text) {
		return find(root, Button.class, button -> button.getText().replace("&", "").equals(text)).get(0);
	}

	/**
	 * Selects a button as a click would, radio and check buttons included
	 */
	public static void click(Button button) {
		if ((button.getStyle() & SWT.RADIO) != 0) {
			for (Button sibling : find(button.getParent(), Button.class, other -> (other.getStyle() & SWT.RADIO) != 0)) {
				sibling.setSelection(sibling == button);
			}
		} else if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Returns the editable text field at the index, leaving out a message area's
	 */
	public static Text input(Control root, int index) {
		return find(root, Text.class, text -> (text.getStyle() & SWT.READ_ONLY) == 0).get(index);
	}

	/**
	 * Returns the text of the dialog's message area
	 */
	public static String message(Shell shell) {
		return find(shell, Text.class, text -> (text.getStyle() & SWT.READ_ONLY) != 0).get(0).getText();
	}

	public static void fire(Widget widget, int eventType) {
		widget.notifyListeners(eventType, new Event());
	}
}
