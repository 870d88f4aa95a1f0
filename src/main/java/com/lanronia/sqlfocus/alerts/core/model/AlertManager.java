/*
 * Keeps the alerts for the whole process in one list, read from an XML file on first access and
 * written back in full after every add or remove. Each public method that touches the list is
 * synchronized on the single enum instance and goes through getStoredAlerts, so the file is loaded
 * before any change is made. storeAlerts relies on that load having happened. The getAlerts
 * methods hand out new lists, so callers never hold the stored one. The e-mail switch is a
 * separate flag that lives only in memory.
 */
package com.lanronia.sqlfocus.alerts.core.model;

import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.common.datasource.logging.ETLogFactory;
import com.lanronia.sqlfocus.alerts.core.AlertsPlugin;
import com.lanronia.talon.core.support.ETConfigurationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Keeps the defined alerts, stored as XML under the alerts core plug-in's state location
 */
public enum AlertManager {

	/**
	 * Only instance of the {@link AlertManager}
	 */
	INSTANCE;

	/**
	 * This is evaluated when the enum class initializes, taking whatever AlertsPlugin.getDefault
	 * returns at that moment.
	 */
	private static final Log LOG = ETLogFactory.getLog(AlertsPlugin.getDefault(), AlertManager.class);

	private static final String ALERTS_PROJECT_DIR = ".alerts"; //$NON-NLS-1$
	private static final String ALERTS_PROJECT_FILE = "alerts.xml"; //$NON-NLS-1$

	/**
	 * These are the file's element and attribute names: a root Alerts element, one Alert child per
	 * alert with its fields as attributes, and one Type child element per notification type.
	 */
	private static final String ALERTS_DOM_ROOT = "Alerts"; //$NON-NLS-1$
	private static final String ALERTS_DOM_CHILD = "Alert"; //$NON-NLS-1$
	private static final String ALERTS_DOM_NAME = "name"; //$NON-NLS-1$
	private static final String ALERTS_DOM_DATASOURCE_ID = "datasource-id"; //$NON-NLS-1$
	private static final String ALERTS_DOM_THRESHOLD = "threshold"; //$NON-NLS-1$
	private static final String ALERTS_DOM_ENGINE_COUNT = "engine-count"; //$NON-NLS-1$
	private static final String ALERTS_DOM_STATISTIC = "statistic"; //$NON-NLS-1$
	private static final String ALERTS_DOM_FILTER = "filter"; //$NON-NLS-1$
	private static final String ALERTS_DOM_OPERATOR = "operator"; //$NON-NLS-1$
	private static final String ALERTS_DOM_TYPE = "Type"; //$NON-NLS-1$

	/** Null until first use, then the alerts read from the file */
	private List<IAlert> alerts;

	/**
	 * The flag is not written to the file and starts true on each run. volatile makes a change
	 * visible to other threads without taking the instance lock.
	 */
	private volatile boolean emailEnabled = true;

	/**
	 * This only builds the alert; nothing is stored until it is passed to addAlert. The Integer
	 * value is unboxed into the int threshold, so a null value throws.
	 */
	public IAlert createAlert(String name, IETDatasource context, Integer value, boolean useEngineCount,
			AlertStatisticEnum statisticType, String statisticFilter, AlertOperatorType operator,
			List<AlertType> alertTypes) {
		return new Alert(name, context, value, useEngineCount, statisticType, statisticFilter, operator, alertTypes);
	}

	public synchronized void addAlert(IAlert alert) {
		// The file is loaded first if needed, so the new alert joins the existing ones before the
		// whole list is written back.
		getStoredAlerts().add(alert);
		storeAlerts();
	}

	public synchronized void removeAlert(IAlert alert) {
		removeAlerts(alert);
	}

	public synchronized void removeAlerts(IAlert... alertsList) {
		// removeAll matches by equals. Alert does not override equals, so for Alert only the very
		// same instances are removed. The file is rewritten even when nothing matched.
		getStoredAlerts().removeAll(Arrays.asList(alertsList));
		storeAlerts();
	}

	/**
	 * Returns every defined alert
	 */
	public synchronized List<IAlert> getAlerts() {
		return new ArrayList<IAlert>(getStoredAlerts());
	}

	/**
	 * Returns the alerts defined on the datasource, matched by unique identifier ignoring case
	 */
	public synchronized List<IAlert> getAlerts(IETDatasource datasource) {
		List<IAlert> found = new ArrayList<IAlert>();
		for (IAlert alert : getStoredAlerts()) {
			// Identifiers are compared ignoring case, so a datasource whose identifier is
			// ORA-SALES finds alerts stored under ora-sales.
			if (alert.getContext().getUniqueIdentifier().equalsIgnoreCase(datasource.getUniqueIdentifier())) {
				found.add(alert);
			}
		}
		return found;
	}

	public boolean isEmailEnabled() {
		return emailEnabled;
	}

	public void setEmailEnabled(boolean emailEnabled) {
		this.emailEnabled = emailEnabled;
	}

	private List<IAlert> getStoredAlerts() {
		// This is a lazy load on first use. Every caller is synchronized, so the check and the
		// assignment happen under the instance lock.
		if (alerts == null) {
			alerts = loadAlerts(getProjectFile());
		}
		return alerts;
	}

	/**
	 * Reads the alerts back; those whose datasource no longer resolves are dropped
	 */
	private List<IAlert> loadAlerts(File inputFile) {
		List<IAlert> loaded = new ArrayList<IAlert>();
		// A missing file yields an empty list.
		if (inputFile.exists()) {
			try {
				SAXReader reader = new SAXReader();
				// This feature makes the reader reject any document that has a DOCTYPE
				// declaration.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
				Document doc = reader.read(inputFile);
				for (Element elem : doc.getRootElement().elements()) {
					IETDatasource ds = ETConfigurationManager.getDatasourcebyID(elem.attributeValue(ALERTS_DOM_DATASOURCE_ID));
					// Skipped alerts are also absent from memory, so the next storeAlerts removes
					// them from the file for good.
					if (ds == null) {
						continue;
					}
					List<AlertType> types = new ArrayList<AlertType>();
					for (Element typeElem : elem.elements(ALERTS_DOM_TYPE)) {
						// The text must be an AlertType constant name, which is the form
						// storeAlerts writes with name().
						types.add(AlertType.valueOf(typeElem.getText()));
					}
					// Attributes are parsed back from the forms storeAlerts writes: the threshold
					// through Integer.valueOf, engine-count as true or false, and the statistic
					// and operator by constant name.
					loaded.add(createAlert(elem.attributeValue(ALERTS_DOM_NAME), ds,
							Integer.valueOf(elem.attributeValue(ALERTS_DOM_THRESHOLD)),
							Boolean.parseBoolean(elem.attributeValue(ALERTS_DOM_ENGINE_COUNT)),
							AlertStatisticEnum.valueOf(elem.attributeValue(ALERTS_DOM_STATISTIC)),
							elem.attributeValue(ALERTS_DOM_FILTER),
							AlertOperatorType.valueOf(elem.attributeValue(ALERTS_DOM_OPERATOR)), types));
				}
			} catch (DocumentException ex) {
				// A failed read is only logged. The caller gets an empty list because the read
				// happens before any element is processed.
				LOG.error(ex.getLocalizedMessage(), ex);
			} catch (SAXException ex) {
				LOG.error(ex.getLocalizedMessage(), ex);
			}
		}
		return loaded;
	}

	/**
	 * Rewrites the whole file from the alerts in memory
	 */
	private void storeAlerts() {
		// The document is rebuilt from scratch, so the file mirrors exactly the list in memory, in
		// list order.
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(ALERTS_DOM_ROOT);
		for (IAlert alert : alerts) {
			Element elem = root.addElement(ALERTS_DOM_CHILD);
			elem.addAttribute(ALERTS_DOM_NAME, alert.getName());
			// Only the datasource's unique identifier is saved. loadAlerts resolves it back
			// through ETConfigurationManager.getDatasourcebyID.
			elem.addAttribute(ALERTS_DOM_DATASOURCE_ID, alert.getContext().getUniqueIdentifier());
			elem.addAttribute(ALERTS_DOM_THRESHOLD, String.valueOf(alert.getThreshold()));
			elem.addAttribute(ALERTS_DOM_ENGINE_COUNT, String.valueOf(alert.isEngineCountUsed()));
			elem.addAttribute(ALERTS_DOM_STATISTIC, alert.getStatisticType().name());
			elem.addAttribute(ALERTS_DOM_FILTER, alert.getStatisticFilter());
			elem.addAttribute(ALERTS_DOM_OPERATOR, alert.getOperator().name());
			for (AlertType type : alert.getAlertTypes()) {
				elem.addElement(ALERTS_DOM_TYPE).setText(type.name());
			}
		}

		// Writing explicitly as UTF-8 keeps non-ASCII names across a reload. try-with-resources
		// closes the stream even when the write fails, and the failure is only logged.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(getProjectFile()), StandardCharsets.UTF_8)) {
			new XMLWriter(out, OutputFormat.createPrettyPrint()).write(document);
		} catch (IOException ex) {
			LOG.error(ex.getLocalizedMessage(), ex);
		}
	}

	private File getProjectFile() {
		// This needs the plug-in started, since getDefault is null before start and after stop.
		// The directory is created on every call if absent, and the result of mkdirs is ignored.
		File projectDir = new File(AlertsPlugin.getDefault().getStateLocation().toFile(), ALERTS_PROJECT_DIR);
		projectDir.mkdirs();
		return new File(projectDir, ALERTS_PROJECT_FILE);
	}
}
