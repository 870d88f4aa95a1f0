/*
 * Drives alert checking for one monitored session. When the session goes from ready to running, it
 * loads that session's alerts and settings, then a background thread wakes every refresh interval
 * and sends one sessions-count request per alert, but only once the previous round has fully come
 * back; an engine-count request may go first. Each alert's replies go to an
 * AlertDataModelReceiver, which calls back here to report fired values and the last snapshot seen,
 * moving that alert's start time forward and marking its round done. Notifications are throttled
 * per alert by the reset interval, and when the session completes or fails one final request per
 * alert covers the remaining data.
 */
package com.lanronia.sqlfocus.alerts.ui.requests;

import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.sqlfocus.alerts.core.model.AlertManager;
import com.lanronia.sqlfocus.alerts.core.model.AlertPreferences;
import com.lanronia.sqlfocus.alerts.core.model.AlertStatisticEnum;
import com.lanronia.sqlfocus.alerts.core.model.IAlert;
import com.lanronia.sqlfocus.alerts.ui.notifications.AlertNotificationManager;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.EmailErrorsManager;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;
import com.lanronia.sqlfocus.core.datamodeling.DataRequest;
import com.lanronia.sqlfocus.core.datamodeling.DataRequestEnum;
import com.lanronia.sqlfocus.core.datamodeling.IDataModel;
import com.lanronia.sqlfocus.core.datamodeling.IDataModelReceiver;
import com.lanronia.sqlfocus.core.datamodeling.IDataResult;
import com.lanronia.sqlfocus.core.session.ISession;
import com.lanronia.sqlfocus.core.session.SessionState;
import com.lanronia.sqlfocus.core.session.SessionStateEvent;
import com.lanronia.sqlfocus.core.session.SessionStateListener;
import com.lanronia.sqlfocus.core.sessionmanager.ISessionManager;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.Isolation;
import com.lanronia.sqlfocus.core.statistic.IsolationType;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * For each session there should be one instance of this class. It behaves as follows: 1. listen for
 * session status change; 2. each refresh interval: dispatch a request for each alert and feed with data
 * returned; 3. If not all data returned, another request is not dispatched - instead it waits and
 * keeps the old startTime until all data returned; 4. For each alert there is a reset interval
 * during which the alert fires again but no notification is sent;
 *
 */
public class AlertDataRequest implements SessionStateListener, IDataModelReceiver {
	/**
	 * Supplied by the constructor and used only to resolve the wait-class name for
	 * SESSIONS_IN_WAIT_CLASS alerts; the CPU name lookup uses the session's own provider instead.
	 */
	private IStatisticProvider statisticProvider;
	private ISession session;
	private ISessionManager sessionManager;
	private List<IAlert> alerts;
	/**
	 * Per alert, the lowest snapshot time the next request asks for; it starts at the session
	 * start time and moves to the last snapshot that carried a sessions count.
	 */
	private Map<IAlert, Long> startTimeMap;
	/**
	 * Per alert, true once its latest request has come back; any false entry holds back the next
	 * round.
	 */
	private Map<IAlert, Boolean> batchMap;
	/**
	 * Per alert, snapshot time of the last notification sent; absent until the alert first
	 * notifies.
	 */
	private Map<IAlert, Long> firedAlerts;
	private Long resetInterval;
	
	private boolean isEngineCountNeeded;
	/**
	 * Last engine count read from an engine-count reply; null until one arrives.
	 */
	private Integer engineCount;

	public AlertDataRequest(IStatisticProvider statisticProvider) {
		this.statisticProvider = statisticProvider;
	}

	@Override
	public void sessionStateChanged(SessionStateEvent event) {
		// Request the remaining data once the session ends
		SessionState state = event.getCurrentState();
		if (state == SessionState.COMPLETED || state == SessionState.FAILED) {
			requestLastData();
		}

		// Only the READY to RUNNING transition sets up state and starts polling.
		boolean sessionStarts = event.getPreviousState() == SessionState.READY
								&& event.getCurrentState() == SessionState.RUNNING;

		if (sessionStarts) {
			this.session = event.getSource();

			// Prepare
			prepare();

			Assert.isTrue(!alerts.isEmpty(), "We should not listen if no alerts are defined"); //$NON-NLS-1$

			// Receive
			Thread alertThread = new Thread("Alert_" + session.getId()) { //$NON-NLS-1$
				public void run() {
					// An interrupt only cuts the sleep short; the loop goes on until
					// session.isRunning returns false.
					while (session.isRunning()) {
						try {
							Thread.sleep(sessionManager.getRefreshInterval());
							// The first request happens one refresh interval after the session
							// starts, not at once.
							requestData();
						} catch (InterruptedException e) {
						}
					}
				}
			};
			alertThread.start();
		}
	}

	@Override
	public void receive(IDataModel dataModel) {

		Collection<IDataResult> results = dataModel.getResults();
		if (!results.isEmpty()) {
			// Only the first result row is read; if it carries both values, USER_ENGINE_COUNT wins
			// because it is read second.
			IDataResult result = results.iterator().next();
			
			Object value = result.getValue(StatisticEnum.ENGINE_COUNT);
			if (value != null) {
				engineCount = ((Number) value).intValue();
			}
			
			value = result.getValue(StatisticEnum.USER_ENGINE_COUNT);
			if (value != null) {
				engineCount = ((Number) value).intValue();
			}
			 
		}
		// Runs even when no row or count came back, so the round started in requestData always
		// proceeds to the alert requests.
		dispatchDataRequest();
	}
	
	public synchronized void callbackDataReceived(IAlert alert, Long lastSnapshotTime) {
		
		// We don't know last time if we got no data
		if (lastSnapshotTime != null) {
			// The next request's lower bound is inclusive (GTE), so the snapshot recorded here is
			// asked for again next round.
			startTimeMap.put(alert, lastSnapshotTime);
		}
		// Marks the alert done even when no data came back, so an empty reply does not stall
		// polling.
		batchMap.put(alert, true);
	}
	
	public synchronized void callbackAlertFired(IAlert alert, Long lastFiredAlertTime, float actualValue) {
		Assert.isNotNull(lastFiredAlertTime);
		Long lastTime = firedAlerts.get(alert);
		if (lastTime == null) {
			AlertNotificationManager.INSTANCE.sendNotifications(alert, lastFiredAlertTime, actualValue);
			firedAlerts.put(alert, lastFiredAlertTime);
		} else if (lastFiredAlertTime > lastTime + resetInterval) {
			AlertNotificationManager.INSTANCE.sendNotifications(alert, lastFiredAlertTime, actualValue);
			firedAlerts.put(alert, lastFiredAlertTime);
		}
	}
	
	public Integer getEngineCountValue() {
		return engineCount;
	}

	private void requestEngineCount() {
		// The reply comes back to receive() in this class, not to an alert receiver.
		DataRequest dataRequest = new DataRequest(this, false, DataRequestEnum.ENGINE_COUNT);
		sessionManager.dispatchDataRequest(dataRequest);
	}
	
	private void checkIfEngineCountValueIsNeeded() {
		// ENGINE_COUNT statistic is used only for Oracle and Sybase servers
		IETDatasource datasource = session.getMetadata().getDatasource();
		// Engine count is fetched only for these two server types and only when at least one alert
		// uses it.
		if (EnumServerType.ORACLE.equals(datasource.getServerType()) || EnumServerType.SYBASE.equals(datasource.getServerType())) {
			for(IAlert alert : alerts) {
				if(alert.isEngineCountUsed()) {
					isEngineCountNeeded = true;
					break;
				}
			}
		}
	}

	// Sliding window dispatch
	private void requestData() {

		// One unfinished alert skips this whole tick; start times stay put, so the next round
		// still covers the gap.
		for (Boolean isFinished : batchMap.values()) {
			// Wait until all data for previous batch returned
			if (!isFinished) {
				return;
			}
		}

		// Fine, lets send!
		if (isEngineCountNeeded) { // we need engine count only in case when isEngineCountUsed is true
			// The round is outstanding from here, until the engine count reply dispatches it.
			for (IAlert alert : alerts) {
				batchMap.put(alert, false);
			}
			requestEngineCount();
		} else {
			dispatchDataRequest();
		}
	}
	
	private void dispatchDataRequest() {
		for (IAlert alert : alerts) {
			DataRequest dataRequest = createDataRequest(alert);

			Isolation startTimeIsolation = new Isolation(StatisticEnum.SNAPSHOT_TIME, IsolationType.GTE, startTimeMap.get(alert));
			dataRequest.addIsolation(startTimeIsolation);

			// Set before dispatching so that a reply handled by callbackDataReceived is not
			// overwritten back to false.
			batchMap.put(alert, false);
			sessionManager.dispatchDataRequest(dataRequest);
		}
	}

	/**
	 * Leaves batchMap untouched and ignores any outstanding round, so this final request can
	 * overlap an earlier one.
	 */
	private void requestLastData() {
		for (IAlert alert : alerts) {
			DataRequest dataRequest = createDataRequest(alert);

			Isolation startTimeIsolation = new Isolation(StatisticEnum.SNAPSHOT_TIME, IsolationType.GTE, startTimeMap.get(alert));
			dataRequest.addIsolation(startTimeIsolation);

			sessionManager.dispatchDataRequest(dataRequest);
		}
	}

	private void prepare() {
		// Set email configured, into the alert manager
		AlertManager.INSTANCE.setEmailEnabled(true);
		EmailErrorsManager.INSTANCE.setShowErrors(true);

		// Get resetInterval
		IEclipsePreferences preferenceStore = AlertPreferences.getAlertsPreferenceStore();
		// The preference is in minutes; for example 10 becomes 10 * 60 * 1000 = 600000 ms.
		resetInterval = preferenceStore.getInt("ALERT_RESET_INTERVAL", //$NON-NLS-1$
												AlertPreferences.ALERT_RESET_INTERVAL_DEFAULT)
						* 60 * 1000L;

		sessionManager = SQLFocusCorePlugin.getDefault().getSessionManager(session.getId());
		alerts = AlertManager.INSTANCE.getAlerts(session.getMetadata().getDatasource());

		// Synchronized wrappers because the polling thread and the receiver callbacks both use
		// these maps.
		startTimeMap = Collections.synchronizedMap(new HashMap<IAlert, Long>());
		batchMap = Collections.synchronizedMap(new HashMap<IAlert, Boolean>());
		firedAlerts = Collections.synchronizedMap(new HashMap<IAlert, Long>());

		for (IAlert alert : alerts) {
			startTimeMap.put(alert, session.getMetadata().getStartTime());
			// Every entry starts true so the first tick dispatches.
			batchMap.put(alert, true);
		}
		
		// Runs last because it needs the session and alerts set above.
		checkIfEngineCountValueIsNeeded();
	}

	private DataRequest createDataRequest(IAlert alert) {
		IDataModelReceiver alertDataReceiver = new AlertDataModelReceiver(this, alert);

		// A receiver per alert lets each reply be matched to its alert.
		DataRequest dataRequest = new DataRequest(alertDataReceiver, false, DataRequestEnum.SESSIONS_COUNT);

		Isolation isolation = createStatisticIsolation(alert);
		if (isolation != null) {
			dataRequest.addIsolation(isolation);
		}
		return dataRequest;
	}

	/**
	 * Creates the isolation matching the alert statistic type, or null if none is needed
	 */
	private Isolation createStatisticIsolation(IAlert alert) {
		AlertStatisticEnum statEnum = alert.getStatisticType();
		Isolation isolation = null;
		switch (statEnum) {
			case SESSIONS_IN_WAIT:
				// Wait-event alerts use the filter text as a LIKE pattern.
				isolation = new Isolation(StatisticEnum.WAIT_EVENT, IsolationType.LIKE, alert.getStatisticFilter());
				break;

			case SESSIONS_IN_WAIT_CLASS:
				// The filter must be the name of a StatisticEnum constant, or valueOf throws
				// IllegalArgumentException; the resolved name is upper-cased before the EQUALS
				// match.
				isolation = new Isolation(StatisticEnum.WAIT_CLASS, IsolationType.EQUALS, statisticProvider
						.getStatistic(StatisticEnum.valueOf(alert.getStatisticFilter())).getName().toUpperCase());
				break;

			case ACTIVE_SESSIONS_NOT_ON_CPU:
				// Excludes the CPU wait class named for the alert's server type.
				isolation = new Isolation(StatisticEnum.WAIT_CLASS, IsolationType.NOT_EQUALS, getCPUStatisticName(alert));
				break;

			case ACTIVE_SESSIONS:
			// ACTIVE_SESSIONS and any other type count sessions with no extra isolation.
			default:
				break;
		}
		return isolation;
	}

	/**
	 * To get CPU statistics name depending on selected server type
	 */
	private String getCPUStatisticName(IAlert alert) {
		// Takes the session's provider from the plugin rather than the constructor field.
		IStatisticProvider statisticProvider = SQLFocusCorePlugin.getDefault().getStatisticProvider(session.getId());
		IETDatasource datasource = alert.getContext();
		EnumServerType serverType = datasource.getServerType();

		String statisticName = null;

		// Server types other than Oracle, SQL Server and Sybase get a null name.
		if (EnumServerType.ORACLE.equals(serverType)) {
			statisticName = statisticProvider.getStatistic(StatisticEnum.ON_CPU).getName();
		} else if (EnumServerType.SQLSERVER.equals(serverType) || EnumServerType.SYBASE.equals(serverType)) {
			statisticName = statisticProvider.getStatistic(StatisticEnum.CPU).getName();
		}
		return statisticName;
	}
}
