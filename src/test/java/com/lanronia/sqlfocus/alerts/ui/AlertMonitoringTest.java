/*
 * These tests run sampled sessions on the ora-sales datasource with the alert listener from
 * AlertsUIPlugin. They find out which alerts fired by reading the alert names from the popup
 * shells left open. Each test boots the platform through TestPlatform.bootClean, adds alerts
 * through AlertManager, runs a session over a temporary sample file and compares the sorted names.
 * One test intercepts the session's data requests to control when they are answered. The last test
 * instead checks how wait-class configurations are looked up by server version.
 */
package com.lanronia.sqlfocus.alerts.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.dbconnection.ServerVersion;
import com.lanronia.sqlfocus.alerts.core.model.AlertManager;
import com.lanronia.sqlfocus.alerts.core.model.AlertOperatorType;
import com.lanronia.sqlfocus.alerts.core.model.AlertPreferences;
import com.lanronia.sqlfocus.alerts.core.model.AlertStatisticEnum;
import com.lanronia.sqlfocus.alerts.core.model.AlertType;
import com.lanronia.sqlfocus.alerts.ui.preferences.WaitClassesConfigurationFactory;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;
import com.lanronia.sqlfocus.core.datamodeling.DataRequest;
import com.lanronia.sqlfocus.core.datamodeling.DataRequestEnum;
import com.lanronia.sqlfocus.core.session.SampledSession;
import com.lanronia.sqlfocus.core.session.SessionState;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.waitclasses.IWaitClassesConfiguration;
import com.lanronia.talon.core.support.ConfiguredDatasource;
import com.lanronia.talon.core.support.ETConfigurationManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Alerts listening to a stand-in session through the listener the plug-in hands out
 */
class AlertMonitoringTest {

	/**
	 * The expected results of the tests below follow from these four rows, so editing them changes
	 * which alerts fire.
	 */
	private static final String SAMPLES = "0.1, ON CPU, ON CPU, 2\n"
			+ "0.1, User I/O, db file sequential read, 3\n"
			+ "0.5, User I/O, db file scattered read, 4\n"
			+ "0.5, Concurrency, latch: shared pool, 6\n";

	private ConfiguredDatasource oracle;

	@BeforeEach
	void setUp() throws Exception {
		TestPlatform.bootClean();
		oracle = (ConfiguredDatasource) ETConfigurationManager.getDatasourcebyID("ora-sales");
	}

	private void addAlert(String name, AlertStatisticEnum statistic, String filter, int threshold, boolean engineCount) {
		// Every alert uses GTE and popup notification only, so each firing is observed as a shell.
		AlertManager.INSTANCE.addAlert(AlertManager.INSTANCE.createAlert(name, oracle, threshold, engineCount,
				statistic, filter, AlertOperatorType.GTE, List.of(AlertType.POPUP_NOTIFICATION)));
	}

	private static Path samples() throws IOException {
		Path file = Files.createTempFile("samples", ".csv");
		Files.writeString(file, SAMPLES);
		return file;
	}

	/** Runs the session with the plug-in's listener and returns the alert names of the popups */
	private static List<String> monitor(SampledSession session) {
		// Only a READY session gets the listener and is started. A session the caller already
		// started, as in the engine-count test, is just waited on.
		if (session.getState() == SessionState.READY) {
			session.addSessionStateListener(AlertsUIPlugin.getDefault().getNewAlertSessionStateListener(
					SQLFocusCorePlugin.getDefault().getStatisticProvider(session.getId())));
			session.start();
		}
		// The test fails unless the session completes with no pending requests within the wait.
		assertTrue(TestPlatform.waitFor(() -> session.getState() == SessionState.COMPLETED && !session.hasPendingRequests(), 10000));
		// An always-false condition turns waitFor into a fixed pause before the shells are
		// collected; its result is ignored.
		TestPlatform.waitFor(() -> false, 300);
		List<String> alerts = new ArrayList<String>();
		// Popup shells are looked up by the product name, and the alert name is read from the
		// Label at index 3. Each shell is disposed so a later call does not count it again.
		for (Shell shell : TestPlatform.shells(Platform.getProduct().getName())) {
			alerts.add(TestPlatform.find(shell, Label.class, 3).getText());
			shell.dispose();
		}
		// Sorting makes the assertions independent of the order in which the popups opened.
		Collections.sort(alerts);
		return alerts;
	}

	@Test
	void firesEachKindOfAlertOnceWithinTheResetInterval() throws Exception {
		addAlert("active", AlertStatisticEnum.ACTIVE_SESSIONS, null, 10, false);
		addAlert("wait", AlertStatisticEnum.SESSIONS_IN_WAIT, "db file%", 4, false);
		addAlert("waitClass", AlertStatisticEnum.SESSIONS_IN_WAIT_CLASS, "CONCURRENCY", 6, false);
		addAlert("notOnCpu", AlertStatisticEnum.ACTIVE_SESSIONS_NOT_ON_CPU, null, 3, false);
		// engine and engineHigh differ only in threshold, and the expected list holds engine
		// alone. So the scaled value reaches 2 x engine count but not 3 x engine count.
		addAlert("engine", AlertStatisticEnum.ACTIVE_SESSIONS, null, 2, true);
		addAlert("engineHigh", AlertStatisticEnum.ACTIVE_SESSIONS, null, 3, true);
		// The filter "log file%" matches none of the wait event names in SAMPLES, so this alert
		// stays silent even at threshold 1.
		addAlert("quiet", AlertStatisticEnum.SESSIONS_IN_WAIT, "log file%", 1, false);

		List<String> fired = monitor(new SampledSession(oracle, samples(), 1.0, 150));

		assertEquals(List.of("active", "engine", "notOnCpu", "wait", "waitClass"), fired);
	}

	@Test
	void notifiesAgainOnceTheResetIntervalHasPassed() throws Exception {
		// A zero reset interval lets the same alert notify again within one session, which the two
		// popups confirm.
		AlertPreferences.getAlertsPreferenceStore().putInt("ALERT_RESET_INTERVAL", 0);
		addAlert("notOnCpu", AlertStatisticEnum.ACTIVE_SESSIONS_NOT_ON_CPU, null, 3, false);

		assertEquals(List.of("notOnCpu", "notOnCpu"), monitor(new SampledSession(oracle, samples(), 1.0, 150)));
	}

	@Test
	void asksForTheRemainingDataWhenTheSessionCompletes() throws Exception {
		// This is the same alert and threshold as "active" in the first test, so its one popup
		// here shows the alert is still evaluated under these session parameters.
		addAlert("active", AlertStatisticEnum.ACTIVE_SESSIONS, null, 10, false);

		// no refresh round falls within the session
		assertEquals(List.of("active"), monitor(new SampledSession(oracle, samples(), 0.7, 60000)));
	}

	@Test
	void waitsForAnOutstandingRoundAndPrefersTheUserEngineCount() throws Exception {
		addAlert("engine", AlertStatisticEnum.ACTIVE_SESSIONS, null, 3, true);
		addAlert("active", AlertStatisticEnum.ACTIVE_SESSIONS, null, 100, false);
		// CopyOnWriteArrayList lets the test thread read and iterate the held requests while
		// dispatchDataRequest adds to them from the session's side.
		List<DataRequest> held = new CopyOnWriteArrayList<DataRequest>();
		var session = new SampledSession(oracle, samples(), 1.5, 100) {
			private volatile boolean holding = true;

			@Override
			public void dispatchDataRequest(DataRequest request) {
				if (request.getType() == DataRequestEnum.ENGINE_COUNT) {
					// Engine-count requests are answered at once with ENGINE_COUNT 4 and
					// USER_ENGINE_COUNT 2, and null for any other statistic.
					request.getReceiver().receive(() -> List.of(statistic -> statistic == StatisticEnum.ENGINE_COUNT ? 4
							: statistic == StatisticEnum.USER_ENGINE_COUNT ? 2 : null));
				} else if (holding) {
					// Every other request is parked while holding is true, so the session sees
					// none of them until release.
					held.add(request);
				} else {
					super.dispatchDataRequest(request);
				}
			}

			void release() {
				// holding is cleared before the replay, so requests issued from then on go
				// straight to the session instead of into held.
				holding = false;
				held.forEach(super::dispatchDataRequest);
			}
		};
		session.addSessionStateListener(AlertsUIPlugin.getDefault().getNewAlertSessionStateListener(
				SQLFocusCorePlugin.getDefault().getStatisticProvider(session.getId())));
		session.start();
		TestPlatform.waitFor(() -> false, 700);
		assertEquals(2, held.size(), "one round of a request per alert, and none while it is outstanding");

		// Releasing replays the held requests. monitor then skips start, because the session is no
		// longer READY, and only waits for completion.
		session.release();
		// 10 sessions reach 3 x the user engine count 2, not 3 x the engine count 4
		assertEquals(List.of("engine"), monitor(session));
	}

	@Test
	void looksUpWaitClassesByVersionFallingBackToTheHighestLowerOne() {
		WaitClassesConfigurationFactory factory = WaitClassesConfigurationFactory.INSTANCE;
		IWaitClassesConfiguration oracle11 = factory.getConfiguration(EnumServerType.ORACLE, new ServerVersion("11.1"));

		assertEquals(8, oracle11.getStatistics().size());
		// assertSame shows that 11.2 resolves to the very object returned for 11.1. 10.2 resolves
		// to a four-statistic configuration, and 9.2 resolves to none.
		assertSame(oracle11, factory.getConfiguration(EnumServerType.ORACLE, new ServerVersion("11.2")));
		assertEquals(4, factory.getConfiguration(EnumServerType.ORACLE, new ServerVersion("10.2")).getStatistics().size());
		assertNull(factory.getConfiguration(EnumServerType.ORACLE, new ServerVersion("9.2")));
	}
}
