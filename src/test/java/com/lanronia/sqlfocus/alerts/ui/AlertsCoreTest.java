/*
 * These tests check the alerts core without any dialog. They cover the firing rule of
 * Alert.verify, the XML round trip of AlertManager after its in-memory list is cleared, and
 * EmailContactManager storing contacts. They also check EmailContactManager reading a hand-written
 * file in which some datasource ids do not resolve. Each test starts from TestPlatform.bootClean
 * with ora-sales at hand.
 */
package com.lanronia.sqlfocus.alerts.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.sqlfocus.alerts.core.AlertsPlugin;
import com.lanronia.sqlfocus.alerts.core.model.AlertManager;
import com.lanronia.sqlfocus.alerts.core.model.AlertOperatorType;
import com.lanronia.sqlfocus.alerts.core.model.AlertStatisticEnum;
import com.lanronia.sqlfocus.alerts.core.model.AlertType;
import com.lanronia.sqlfocus.alerts.core.model.IAlert;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.EmailContactManager;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.IEmailContact;
import com.lanronia.talon.core.support.ETConfigurationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The alerts core: alert rules, and alerts and contacts stored and read back
 */
class AlertsCoreTest {

	private IETDatasource sales;

	@BeforeEach
	void setUp() throws Exception {
		TestPlatform.bootClean();
		sales = ETConfigurationManager.getDatasourcebyID("ora-sales");
	}

	private IAlert alert(String name, AlertStatisticEnum statistic, String filter, int threshold, boolean engineCount) {
		return AlertManager.INSTANCE.createAlert(name, sales, threshold, engineCount, statistic, filter,
				AlertOperatorType.GTE, List.of(AlertType.EMAIL, AlertType.POPUP_NOTIFICATION));
	}

	@Test
	void firesAtTheThresholdOrItsMultipleOfTheEngineCount() {
		IAlert fixed = alert("fixed", AlertStatisticEnum.ACTIVE_SESSIONS, null, 3, false);
		assertFalse(fixed.verify(2.9f));
		assertTrue(fixed.verify(3f));

		// With 4 engines the boundary is 2 x 4 = 8, checked just below it and at it.
		IAlert perEngine = alert("perEngine", AlertStatisticEnum.ACTIVE_SESSIONS, null, 2, true);
		assertFalse(perEngine.verify(4, 7.9f));
		assertTrue(perEngine.verify(4, 8f));
		assertFalse(perEngine.verify(null, 100f), "no engine count received yet");
	}

	@Test
	void keepsTheAlertsAcrossRestarts() throws Exception {
		// The accented name checks that non-ASCII text survives the file round trip.
		AlertManager.INSTANCE.addAlert(alert("io \u00e9", AlertStatisticEnum.SESSIONS_IN_WAIT, "db file%", 4, false));
		AlertManager.INSTANCE.addAlert(alert("cpu", AlertStatisticEnum.ACTIVE_SESSIONS, null, 2, true));
		// This alert is on mss-web and has an empty notification list. It is stored and counted by
		// getAlerts() but left out of the ora-sales lookup below.
		AlertManager.INSTANCE.addAlert(AlertManager.INSTANCE.createAlert("web", ETConfigurationManager.getDatasourcebyID("mss-web"), 1,
				false, AlertStatisticEnum.ACTIVE_SESSIONS_NOT_ON_CPU, null, AlertOperatorType.GTE, List.of()));

		// Setting the private alerts field back to null through reflection makes the next call
		// read alerts.xml again, as after a restart.
		Field cache = AlertManager.class.getDeclaredField("alerts");
		cache.setAccessible(true);
		cache.set(AlertManager.INSTANCE, null);

		List<String> descriptions = new ArrayList<String>();
		// The upper-case id relies on AlertManager matching identifiers while ignoring case.
		for (IAlert alert : AlertManager.INSTANCE.getAlerts(ETConfigurationManager.getDatasourcebyID("ORA-SALES"))) {
			descriptions.add(alert.getName() + ": " + alert.getDescription() + " " + alert.getAlertTypes());
		}
		// The order is insertion order, because the file keeps list order and loadAlerts reads
		// elements in document order.
		assertEquals(List.of("io \u00e9: Sessions in wait 'db file%' >= 4 [EMAIL, POPUP_NOTIFICATION]",
				"cpu: Active sessions >= 2 x engine count [EMAIL, POPUP_NOTIFICATION]"), descriptions);
		assertEquals(3, AlertManager.INSTANCE.getAlerts().size());
	}

	@Test
	void keepsTheContactsAndDropsDatasourcesThatNoLongerResolve() throws Exception {
		EmailContactManager contacts = EmailContactManager.INSTANCE;
		IETDatasource hr = ETConfigurationManager.getDatasourcebyID("ora-hr");
		contacts.addContact(contacts.createContact("Zo\u00eb", "ops@example.com"), List.of(sales, hr));

		// The map read back holds the accented name, the address and both datasources in the order
		// given to addContact.
		Map<IEmailContact, List<IETDatasource>> stored = contacts.loadContacts(null);
		IEmailContact ops = stored.keySet().iterator().next();
		assertEquals("Zo\u00eb ops@example.com", ops.getName() + " " + ops.getEmailAddress());
		assertEquals(List.of(sales, hr), stored.get(ops));

		File file = new File(AlertsPlugin.getDefault().getStateLocation().toFile(), "stale.xml");
		// Ops links one unresolvable datasource and ora-hr, while Old links only the unresolvable
		// one.
		Files.writeString(file.toPath(), "<Contacts>"
				+ "<Contact alias=\"Ops\" address=\"ops@example.com\"><Datasources>"
				+ "<datasource datasource-id=\"gone\"/><datasource datasource-id=\"ora-hr\"/></Datasources></Contact>"
				+ "<Contact alias=\"Old\" address=\"old@example.com\"><Datasources>"
				+ "<datasource datasource-id=\"gone\"/></Datasources></Contact></Contacts>");
		Map<IEmailContact, List<IETDatasource>> read = contacts.loadContacts(file);
		// Only Ops remains, with just ora-hr. A contact left with no resolvable datasource is
		// dropped entirely, and the bad id alone is dropped from a contact that keeps others.
		assertEquals(1, read.size());
		assertEquals(List.of(hr), read.values().iterator().next());
	}
}
