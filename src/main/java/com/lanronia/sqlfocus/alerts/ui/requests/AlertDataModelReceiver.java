package com.lanronia.sqlfocus.alerts.ui.requests;

import com.lanronia.sqlfocus.alerts.core.model.IAlert;
import com.lanronia.sqlfocus.core.datamodeling.IDataModel;
import com.lanronia.sqlfocus.core.datamodeling.IDataModelReceiver;
import com.lanronia.sqlfocus.core.datamodeling.IDataResult;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;

import java.util.Collection;

/**
 * A {@link IDataModelReceiver} responsible to receive data from alerts
 *
 */
public class AlertDataModelReceiver implements IDataModelReceiver {

	private IAlert alert;
	private AlertDataRequest alertDataRequest;

	/**
	 * {@link AlertDataModelReceiver#AlertDataModelReceiver(AlertDataRequest, IAlert)}
	 * 
	 * @param alertDataRequest where we store some session information, active time etc.
	 * @param alert we using this to get alert statistic type, alert fire time
	 */
	public AlertDataModelReceiver(AlertDataRequest alertDataRequest, IAlert alert) {
		this.alert = alert;
		this.alertDataRequest = alertDataRequest;
	}

	/**
	 * Verify whether alert needs to be fired.
	 * {@inheritDoc}
	 */
	@Override
	public void receive(IDataModel dataModel) {
		Long snapshotTime = null;
		Long lastRealSnapshotTime = null;
		Collection<IDataResult> results = dataModel.getResults();
		if (!results.isEmpty()) {
			for (IDataResult iDataResult : results) {
				Object value = iDataResult.getValue(StatisticEnum.SESSIONS_COUNT);
				if (value != null) {
					float sessionsCountValue = ((Number)value).floatValue();
					// A result with a session count is expected to carry a snapshot time too.
					snapshotTime = ((Number)iDataResult.getValue(StatisticEnum.SNAPSHOT_TIME)).longValue();
					boolean isAlertFired = isAlertFired(sessionsCountValue);
					if(isAlertFired) {
						alertDataRequest.callbackAlertFired(alert, snapshotTime, sessionsCountValue);
					}
					// Only results that carry a session count advance this, so the last such
					// snapshot becomes the next request's lower bound.
					lastRealSnapshotTime = snapshotTime;
				}
			}
		}

		// Always called, even with no results, so this alert's batch entry is marked finished; a
		// null time leaves its start time unchanged.
		alertDataRequest.callbackDataReceived(alert, lastRealSnapshotTime);
	}
	
	/**
	 * Engine-count alerts verify against the request's latest engine count, which stays null until
	 * one has been received.
	 */
	private boolean isAlertFired(float alertValue) {
		boolean isAlertFired = false;
		if(alert.isEngineCountUsed()) {
			isAlertFired = alert.verify(alertDataRequest.getEngineCountValue(), alertValue);
		} else {
			isAlertFired = alert.verify(alertValue);
		}
		return isAlertFired;
	}

}
