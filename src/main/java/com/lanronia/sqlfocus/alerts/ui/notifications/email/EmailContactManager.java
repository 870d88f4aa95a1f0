package com.lanronia.sqlfocus.alerts.ui.notifications.email;

import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.common.datasource.logging.ETLogFactory;
import com.lanronia.sqlfocus.alerts.core.AlertsPlugin;
import com.lanronia.talon.core.support.ETConfigurationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Contact information storage for email notification mechanism
 * 
 * 
 */
public enum EmailContactManager {

	/**
	 * Only instance of the {@link EmailContactManager}
	 */
	INSTANCE;
	
	/** Log for the plugin */
	private static final Log LOG = ETLogFactory.getLog(AlertsPlugin.getDefault(), EmailContactManager.class);

	/** Directory name for the configured email addresses */
	private static final String EMAIL_CONTACTS_PROJECT_DIR = ".contacts"; //$NON-NLS-1$
	/** Name of the file to store configuration of the email addresses configuration */
	private static final String EMAIL_CONTACTS_PROJECT_FILE = "email.xml"; //$NON-NLS-1$

	/** Structure for the email contact information */
	private static final String CONTACTS_DOM_ROOT = "Contacts"; //$NON-NLS-1$
	private static final String CONTACTS_DOM_CHILD = "Contact"; //$NON-NLS-1$
	private static final String CONTACTS_DOM_ALIAS = "alias"; //$NON-NLS-1$
	private static final String CONTACTS_DOM_ADDRESS = "address"; //$NON-NLS-1$
	private static final String CONTACTS_DOM_DATASOURCES_ROOT = "Datasources"; //$NON-NLS-1$
	private static final String CONTACTS_DOM_DATASOURCE = "datasource"; //$NON-NLS-1$
	private static final String CONTACTS_DOM_DATASOURCE_ID = "datasource-id"; //$NON-NLS-1$

	/**
	 * Resolved once by getProjectFile and then reused.
	 */
	private File projectFile;

	/**
	 * Cache of contacts, each mapped to the datasources whose alerts it receives. It is null until
	 * a getter or storeContacts loads it from the file. The e-mail threads read it while the
	 * preference pages change it, so the methods that touch it are synchronized.
	 */
	private Map<IEmailContact, List<IETDatasource>> contacts;

	/**
	 * Returns set of configured {@link IEmailContact}s
	 * 
	 * @return Set of {@link IEmailContact}s
	 */
	public synchronized Set<IEmailContact> getContacts() {
		if (contacts == null) {
			// The first access reads the XML file from the plugin state location.
			contacts = loadContacts(null);
		}
		return contacts.keySet();
	}

	/**
	 * Returns the contacts per datasource
	 * 
	 * @param datasource 
	 * 		{@link IETDatasource} to get notification
	 * @return list of email contacts who should be informed about 
	 * 		alerts for the input {@link IETDatasource}
	 */
	public synchronized List<IEmailContact> getContacts(IETDatasource datasource) {
		if (contacts == null) {
			contacts = loadContacts(null);
		}
		List<IEmailContact> foundContacts = new ArrayList<IEmailContact>();
		for (IEmailContact contact : contacts.keySet()) {
			List<IETDatasource> datasources = contacts.get(contact);
			for (IETDatasource iDS : datasources) {
				// Datasource IDs match case-insensitively. A contact is added once for every
				// matching entry, so duplicate IDs in its list give duplicate recipients.
				if (iDS.getUniqueIdentifier().equalsIgnoreCase(datasource.getUniqueIdentifier())) {
					foundContacts.add(contact);
				}
			}
		}
		return foundContacts;
	}

	/**
	 * Returns all {@link IETDatasource} related to the input {@link IEmailContact}
	 * 
	 * @param contact
	 *            {@link IEmailContact} to look for
	 * @return list of {@link IETDatasource} attached to the input {@link IEmailContact}
	 */
	public synchronized List<IETDatasource> getDatasources(IEmailContact contact) {
		if (contacts == null) {
			contacts = loadContacts(null);
		}
		// Returns null for a contact that is not in the map.
		return contacts.get(contact);
	}

	/**
	 * Adds a new {@link IEmailContact}s to the list of all contacts
	 * 
	 * @param contact
	 *            {@link IEmailContact} to be added
	 * @param datasources
	 *            {@link IETDatasource} related to the input {@link IEmailContact}
	 */
	public synchronized void addContact(IEmailContact contact, List<IETDatasource> datasources) {
		// Replaces the datasource list of a contact that is already present. The whole file is
		// then rewritten.
		if (contact != null && datasources != null) {
			contacts.put(contact, datasources);
			storeContacts();
		}
	}

	public synchronized void removeContact(IEmailContact contact) {
		if (contact != null) {
			contacts.remove(contact);
			storeContacts();
		}
	}

	/**
	 * The file is written once, after all removals, even when no contacts are passed.
	 */
	public synchronized void removeContacts(IEmailContact... contactsList) {
		for (IEmailContact c : contactsList) {
			contacts.remove(c);
		}
		storeContacts();
	}

	/**
	 * Loads contact information from an internal status of the plugin
	 * 
	 * @param inputFile
	 * 			File to load data from
	 * @return Map of {@link IEmailContact}s related to the list of {@link IETDatasource}s
	 */
	public Map<IEmailContact, List<IETDatasource>> loadContacts(File inputFile) {
		// A missing file gives an empty map. On a parse error the error is logged and an empty map
		// is returned.
		Map<IEmailContact, List<IETDatasource>> contactMap = new HashMap<IEmailContact, List<IETDatasource>>();
		if (inputFile == null) {
			inputFile = getProjectFile();
		}

		if (inputFile.exists()) {
			try {
				SAXReader reader = new SAXReader();
				// the contacts file never declares a DTD
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
				Document doc = reader.read(inputFile);

				
				Element contactsElements = doc.getRootElement();
				for (Iterator<Element> i = contactsElements.elements().iterator(); i.hasNext();) {
					Element elem = i.next();
					// Each child of the root element is one contact, with its alias and address
					// read from attributes.
					String alias = elem.attributeValue(CONTACTS_DOM_ALIAS);
					String address = elem.attributeValue(CONTACTS_DOM_ADDRESS);

					IEmailContact contact = new EmailContact(alias, address);

					Element dsElemRoot = elem.element(CONTACTS_DOM_DATASOURCES_ROOT);

					List<IETDatasource> dsList = new ArrayList<IETDatasource>();
					for (Iterator<Element> j = dsElemRoot.elements().iterator(); j.hasNext();) {
						Element dsElem = j.next();
						// IDs are resolved against the current datasource configuration, and IDs
						// with no matching datasource are dropped.
						IETDatasource ds = ETConfigurationManager
								.getDatasourcebyID(dsElem.attributeValue(CONTACTS_DOM_DATASOURCE_ID));
						if (ds != null) {
							dsList.add(ds);
						}
					}
					// A contact whose datasources all failed to resolve is left out, so the next
					// store removes it from the file.
					if (!dsList.isEmpty()) {
						contactMap.put(contact, dsList);
					}
				}
			} catch (DocumentException ex) {
				LOG.error(ex.getLocalizedMessage(), ex);
			} catch (SAXException ex) {
				LOG.error(ex.getLocalizedMessage(), ex);
			}
		}
		return contactMap;
	}

	public IEmailContact createContact(String name, String emailAddress) {
		return new EmailContact(name, emailAddress);
	}

	/**
	 * Rewrites the whole file from the in-memory map. The layout is Contacts/Contact(alias,
	 * address)/Datasources/datasource(datasource-id), which is what loadContacts reads back.
	 */
	private void storeContacts() {
		File outputFile = getProjectFile();
		if (contacts == null) {
			contacts = loadContacts(null);
		}

		OutputFormat format = OutputFormat.createPrettyPrint();
		Document document = DocumentHelper.createDocument();

		Element root = document.addElement(CONTACTS_DOM_ROOT);
		for (IEmailContact c : contacts.keySet()) {
			Element contactElement = root.addElement(CONTACTS_DOM_CHILD);
			contactElement.addAttribute(CONTACTS_DOM_ALIAS, c.getName());
			contactElement.addAttribute(CONTACTS_DOM_ADDRESS, c.getEmailAddress());

			Element datasourcesElement = contactElement.addElement(CONTACTS_DOM_DATASOURCES_ROOT);
			for (IETDatasource ds : contacts.get(c)) {
				Element dsElem = datasourcesElement.addElement(CONTACTS_DOM_DATASOURCE);
				dsElem.addAttribute(CONTACTS_DOM_DATASOURCE_ID, ds.getUniqueIdentifier());
			}
		}

		XMLWriter writer = null;
		try {
			if (!outputFile.exists()) {
				outputFile.createNewFile();
			}
			// The stream is written in the format's encoding, UTF-8, which the XML declaration names.
			writer = new XMLWriter(new FileOutputStream(outputFile), format);
			writer.write(document);
		} catch (IOException ex) {
			LOG.error(ex.getLocalizedMessage(), ex);
		} finally {
			// Close errors are ignored and write errors are only logged, so callers cannot tell
			// that the file was not updated.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns a file handler to The XML file that provides settings for the
	 * email notification configuration
	 * 
	 * @return {@link File}
	 */
	private File getProjectFile() {
		if (projectFile == null) {
			// The .contacts folder sits under the AlertsPlugin state location and is created on
			// first use.
			File rootFile = AlertsPlugin.getDefault().getStateLocation().toFile();
			File projectDir = new File(rootFile, EMAIL_CONTACTS_PROJECT_DIR);
			if (!projectDir.exists()) {
				projectDir.mkdirs();
			}
			projectFile = new File(projectDir, EMAIL_CONTACTS_PROJECT_FILE);
		}
		return projectFile;
	}

}
