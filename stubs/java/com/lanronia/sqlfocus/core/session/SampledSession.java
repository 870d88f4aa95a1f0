/*
 * Stand-in for the host product's monitoring session and its session manager: replays a samples
 * file (seconds from the session's start, wait class, wait event, session count). A row is
 * sampled once its time has come; the session is RUNNING for the given seconds, then COMPLETED.
 */
package com.lanronia.sqlfocus.core.session;

import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;
import com.lanronia.sqlfocus.core.datamodeling.DataRequest;
import com.lanronia.sqlfocus.core.datamodeling.DataRequestEnum;
import com.lanronia.sqlfocus.core.datamodeling.IDataModel;
import com.lanronia.sqlfocus.core.datamodeling.IDataResult;
import com.lanronia.sqlfocus.core.sessionmanager.ISessionManager;
import com.lanronia.sqlfocus.core.statistic.Isolation;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.talon.core.support.ConfiguredDatasource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replays a samples file of seconds, wait class, wait event and session count, skipping blank and
 * # lines, and registers itself with the shared plugin when built. start records the start time,
 * and a daemon timer moves the state from RUNNING to COMPLETED after the given seconds, telling
 * each listener; a sessions request needs start first, for its start time. Synchronous requests
 * are answered on the caller's thread, others on one daemon thread, with a count of unanswered
 * ones. An engine count request gives the datasource's count; otherwise rows due by now that pass
 * every isolation are summed per snapshot time, in time order.
 */
public class SampledSession implements ISession, ISessionManager {

	private static final AtomicInteger SESSION_NUMBER = new AtomicInteger();

	private final String id = "session-" + SESSION_NUMBER.incrementAndGet();
	private final ConfiguredDatasource datasource;
	private final List<Map<StatisticEnum, Object>> samples = new ArrayList<Map<StatisticEnum, Object>>();
	private final long durationMillis;
	private final long refreshInterval;
	private final List<SessionStateListener> listeners = new CopyOnWriteArrayList<SessionStateListener>();
	private final AtomicInteger pendingRequests = new AtomicInteger();
	private final ExecutorService answers = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, id + "-answers");
		thread.setDaemon(true);
		return thread;
	});
	private volatile SessionState state = SessionState.READY;
	private volatile SessionMetadata metadata;

	public SampledSession(ConfiguredDatasource datasource, Path samplesFile, double seconds, long refreshInterval) throws IOException {
		this.datasource = datasource;
		this.durationMillis = Math.round(seconds * 1000);
		this.refreshInterval = refreshInterval;
		for (String line : Files.readAllLines(samplesFile)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split(",");
			Map<StatisticEnum, Object> sample = new EnumMap<StatisticEnum, Object>(StatisticEnum.class);
			sample.put(StatisticEnum.SNAPSHOT_TIME, Math.round(Double.parseDouble(fields[0].trim()) * 1000));
			sample.put(StatisticEnum.WAIT_CLASS, fields[1].trim());
			sample.put(StatisticEnum.WAIT_EVENT, fields[2].trim());
			sample.put(StatisticEnum.SESSIONS_COUNT, Integer.parseInt(fields[3].trim()));
			samples.add(sample);
		}
		SQLFocusCorePlugin.getDefault().addSession(this);
	}

	public void addSessionStateListener(SessionStateListener listener) {
		listeners.add(listener);
	}

	/**
	 * Starts the session now; it completes by itself once its seconds have passed
	 */
	public void start() {
		metadata = new SessionMetadata(datasource, System.currentTimeMillis());
		changeState(SessionState.RUNNING);
		Thread timer = new Thread(() -> {
			try {
				Thread.sleep(durationMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			changeState(SessionState.COMPLETED);
		}, id + "-timer");
		timer.setDaemon(true);
		timer.start();
	}

	private void changeState(SessionState newState) {
		SessionState previous = state;
		state = newState;
		for (SessionStateListener listener : listeners) {
			listener.sessionStateChanged(new SessionStateEvent(this, previous, newState));
		}
	}

	public SessionState getState() {
		return state;
	}

	/**
	 * Whether a dispatched request has not been answered yet
	 */
	public boolean hasPendingRequests() {
		return pendingRequests.get() > 0;
	}

	public ConfiguredDatasource getDatasource() {
		return datasource;
	}

	public String getId() {
		return id;
	}

	public boolean isRunning() {
		return state == SessionState.RUNNING;
	}

	public SessionMetadata getMetadata() {
		return metadata;
	}

	public long getRefreshInterval() {
		return refreshInterval;
	}

	public void dispatchDataRequest(DataRequest request) {
		pendingRequests.incrementAndGet();
		Runnable answer = () -> {
			try {
				request.getReceiver().receive(answer(request));
			} finally {
				pendingRequests.decrementAndGet();
			}
		};
		if (request.isSynchronous()) {
			answer.run();
		} else {
			answers.execute(answer);
		}
	}

	/**
	 * The engine count, or one row per snapshot time with the sessions summed over the sampled
	 * rows that pass every isolation of the request
	 */
	private IDataModel answer(DataRequest request) {
		List<IDataResult> results = new ArrayList<IDataResult>();
		if (request.getType() == DataRequestEnum.ENGINE_COUNT) {
			results.add(statistic -> statistic == StatisticEnum.ENGINE_COUNT ? datasource.getEngineCount() : null);
			return () -> results;
		}
		long start = metadata.getStartTime();
		long sampledUntil = Math.min(System.currentTimeMillis(), start + durationMillis);
		Map<Long, Integer> counts = new TreeMap<Long, Integer>();
		for (Map<StatisticEnum, Object> sample : samples) {
			Map<StatisticEnum, Object> row = new EnumMap<StatisticEnum, Object>(sample);
			long snapshotTime = start + (Long) sample.get(StatisticEnum.SNAPSHOT_TIME);
			row.put(StatisticEnum.SNAPSHOT_TIME, snapshotTime);
			if (snapshotTime <= sampledUntil && passes(row, request.getIsolations())) {
				counts.merge(snapshotTime, (Integer) row.get(StatisticEnum.SESSIONS_COUNT), Integer::sum);
			}
		}
		for (Map.Entry<Long, Integer> count : counts.entrySet()) {
			Map<StatisticEnum, Object> result = new EnumMap<StatisticEnum, Object>(StatisticEnum.class);
			result.put(StatisticEnum.SNAPSHOT_TIME, count.getKey());
			result.put(StatisticEnum.SESSIONS_COUNT, count.getValue());
			results.add(result::get);
		}
		return () -> results;
	}

	private static boolean passes(Map<StatisticEnum, Object> row, List<Isolation> isolations) {
		for (Isolation isolation : isolations) {
			if (!isolation.accept(row.get(isolation.getStatistic()))) {
				return false;
			}
		}
		return true;
	}
}
