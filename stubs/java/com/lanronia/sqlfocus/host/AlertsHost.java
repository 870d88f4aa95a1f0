/*
 * Stand-in for the host product that loads the alerts plug-in: boots the Eclipse runtime (Equinox
 * through Atomos) on an instance area, then either opens the plug-in's preference pages ("prefs")
 * or replays a monitoring session with the plug-in's alerts listening ("monitor").
 */
package com.lanronia.sqlfocus.host;

import com.lanronia.sqlfocus.alerts.core.model.AlertManager;
import com.lanronia.sqlfocus.alerts.ui.AlertsUIPlugin;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;
import com.lanronia.sqlfocus.core.session.SampledSession;
import com.lanronia.talon.core.support.ConfiguredDatasource;
import com.lanronia.talon.core.support.ETConfigurationManager;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public final class AlertsHost {

	/** The product of the stand-in product bundle */
	public static final String PRODUCT_ID = "com.lanronia.sqlfocus.product.product";

	/** Milliseconds between two refreshes of a monitored session */
	public static final long REFRESH_INTERVAL = 1000;

	private static final Runnable WAKE_UP = () -> {
	};

	private AlertsHost() {
	}

	public static void main(String[] args) throws Exception {
		List<String> arguments = new ArrayList<String>(Arrays.asList(args));
		File instanceArea = new File("workspace");
		int data = arguments.indexOf("-data");
		if (data >= 0 && data + 1 < arguments.size()) {
			instanceArea = new File(arguments.remove(data + 1));
			arguments.remove(data);
		}
		boolean monitor = !arguments.isEmpty() && "monitor".equals(arguments.get(0)) && arguments.size() == 4;
		if (!monitor && !arguments.equals(List.of("prefs"))) {
			System.err.println("usage: prefs [-data DIR] | monitor DATASOURCE-ID SAMPLES-FILE SECONDS [-data DIR]");
			System.exit(2);
		}
		Framework framework = boot(instanceArea);
		try {
			if (monitor) {
				monitor(arguments.get(1), arguments.get(2), Double.parseDouble(arguments.get(3)));
			} else {
				new PreferenceDialog(null, preferencePages()).open();
			}
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
		System.exit(0);
	}

	/**
	 * Starts the platform on the instance area, with every bundle of the class path that resolves
	 */
	public static Framework boot(File instanceArea) throws Exception {
		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.instance.area", instanceArea.getAbsoluteFile().toURI().toString());
		props.put("eclipse.product", PRODUCT_ID);
		props.put("eclipse.ignoreApp", "true");
		props.put(Constants.FRAMEWORK_STORAGE, new File(instanceArea, ".metadata/.osgi").getAbsolutePath());
		props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = Atomos.newAtomos().newFramework(props);
		framework.start();
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				try {
					bundle.start();
				} catch (Exception e) {
					// bundles of the workbench that cannot resolve here
				}
			}
		}
		return framework;
	}

	/**
	 * Builds the preference tree from the alerts plug-in's preference page extensions, read from
	 * the registry by contributor since the workbench that declares their point cannot run here
	 */
	public static PreferenceManager preferencePages() {
		PreferenceManager manager = new PreferenceManager('/');
		List<IConfigurationElement> elements = new ArrayList<IConfigurationElement>();
		IContributor contributor = ContributorFactoryOSGi.createContributor(Platform.getBundle(AlertsUIPlugin.PLUGIN_ID));
		for (IExtension extension : Platform.getExtensionRegistry().getExtensions(contributor)) {
			if ("org.eclipse.ui.preferencePages".equals(extension.getExtensionPointUniqueIdentifier())) {
				elements.addAll(Arrays.asList(extension.getConfigurationElements()));
			}
		}
		for (IConfigurationElement element : elements) {
			// each page is made when first shown, so only shown pages take part in OK and Apply
			PreferenceNode node = new PreferenceNode(element.getAttribute("id"), element.getAttribute("name"), null, null) {
				@Override
				public void createPage() {
					try {
						IPreferencePage page = (IPreferencePage) element.createExecutableExtension("class");
						page.setTitle(getLabelText());
						setPage(page);
					} catch (CoreException e) {
						throw new IllegalStateException(e);
					}
				}
			};
			String category = element.getAttribute("category");
			if (category == null) {
				manager.addToRoot(node);
			} else {
				manager.addTo(category, node);
			}
		}
		return manager;
	}

	/**
	 * Replays the samples on the datasource with the plug-in's alerts listening, and returns once
	 * the session has completed and its notifications are out and closed
	 */
	public static void monitor(String datasourceId, String samplesFile, double seconds) throws Exception {
		Display display = Display.getDefault();
		ConfiguredDatasource datasource = (ConfiguredDatasource) ETConfigurationManager.getDatasourcebyID(datasourceId);
		SampledSession session = new SampledSession(datasource, Paths.get(samplesFile), seconds, REFRESH_INTERVAL);
		if (!AlertManager.INSTANCE.getAlerts(datasource).isEmpty()) {
			session.addSessionStateListener(AlertsUIPlugin.getDefault().getNewAlertSessionStateListener(
					SQLFocusCorePlugin.getDefault().getStatisticProvider(session.getId())));
		}
		session.start();
		while (true) {
			while (display.readAndDispatch()) {
				// run what the alerts queued for the UI thread
			}
			if (!session.isRunning() && !session.hasPendingRequests() && !isAlerting(session) && !hasOpenShell(display)) {
				break;
			}
			display.timerExec(100, WAKE_UP);
			display.sleep();
		}
	}

	private static boolean isAlerting(SampledSession session) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("SendMail") || thread.getName().equals("Alert_" + session.getId())) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasOpenShell(Display display) {
		for (Shell shell : display.getShells()) {
			if (shell.isVisible()) {
				return true;
			}
		}
		return false;
	}
}
