/*
 * Lists the email contacts held by EmailContactManager.INSTANCE in a three-column table (name,
 * address, data sources) and lets the user add, edit and remove them. createContents builds the
 * table, then the button column, then refreshes. That order matters because updateButtons touches
 * the edit and remove fields, which exist only after createButtonColumn. The content provider
 * ignores the viewer input and asks the manager for the list on every refresh. So after an add or
 * edit dialog returns OK, or after contacts are removed through the manager, refreshViewer
 * re-reads the current list.
 */
package com.lanronia.sqlfocus.alerts.ui.preferences.email;

import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.EmailContactManager;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.IEmailContact;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class EmailContactsPreferencePage extends PreferencePage implements
	IWorkbenchPreferencePage {

    private TableViewer tableViewer;

    private Button add;

    private Button edit;

    private Button remove;
    
    public EmailContactsPreferencePage() {
    }

    @Override
    protected Control createContents(Composite parent) {
	
	// Two columns: the table on the left and the button column on the right.
	GridLayout layout = new GridLayout(2, false);
	layout.marginWidth = 0;
	layout.marginHeight = 0;
	
	Composite body = new Composite(parent, SWT.NONE);
	body.setLayout(layout);
	body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

	// refreshViewer must run after both columns exist, since it calls updateButtons and that
	// dereferences edit and remove.
	createTableColumn(body);
	createButtonColumn(body);
	refreshViewer();
	
	// The page keeps no pending state: removals go to the manager at once, so there is nothing for
	// Apply or Restore Defaults to act on.
	noDefaultAndApplyButton();
	
	applyDialogFont(body);
	
	return body;
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    private void createTableColumn(Composite parent) {
	GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
	// Small hints keep the table's preferred size modest; the FILL/grab settings then let it grow
	// with the page.
	data.heightHint = 100;
	data.widthHint = 100;

	// MULTI lets Remove act on several rows, while Edit requires exactly one.
	Table table = new Table(parent, SWT.BORDER | SWT.MULTI
		| SWT.FULL_SELECTION);
	table.setHeaderVisible(true);
	table.setLinesVisible(true);
	table.setLayoutData(data);

	TableColumn nameColumn = new TableColumn(table, SWT.NONE);
	nameColumn.setText(Messages.EmailContactsPreferencePage_0);

	TableColumn emailAddressColumn = new TableColumn(table, SWT.NONE);
	emailAddressColumn.setText(Messages.EmailContactsPreferencePage_1);
	
	TableColumn datasourcesColumn = new TableColumn(table, SWT.NONE);
	datasourcesColumn.setText(Messages.EmailContactsPreferencePage_11);
	
	// Weights are relative, totalling 115: name gets about 22% of the width, address about 35% and
	// data sources about 43%.
	TableLayout layout = new TableLayout();
	layout.addColumnData(new ColumnWeightData(25));
	layout.addColumnData(new ColumnWeightData(40));
	layout.addColumnData(new ColumnWeightData(50));
	
	table.setLayout(layout);

	tableViewer = new TableViewer(table);
	tableViewer.setContentProvider(new ContactsContentProvider());
	tableViewer.setLabelProvider(new ContactsLabelProvider());
	// The placeholder input only triggers the viewer to query the content provider, which ignores
	// it.
	tableViewer.setInput(new Object());

	tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
	    @Override
	    public void selectionChanged(SelectionChangedEvent event) {
		updateButtons();
	    }
	});

	tableViewer.addDoubleClickListener(new IDoubleClickListener() {
	    @Override
	    public void doubleClick(DoubleClickEvent event) {
		editContact();
	    }
	});
    }

    private void updateButtons() {
	// Edit needs exactly one selected row; Remove is enabled for one or more, so both are disabled
	// when nothing is selected.
	edit.setEnabled(tableViewer.getTable().getSelectionCount() == 1);
	remove.setEnabled(tableViewer.getTable().getSelectionCount() >= 1);
    }

    private void refreshViewer() {
	tableViewer.refresh();
	updateButtons();
    }

    private void createButtonColumn(Composite parent) {
	Composite column = new Composite(parent, SWT.NONE);
	column.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

	GridLayout layout = new GridLayout();
	layout.marginHeight = 0;
	column.setLayout(layout);

	add = new Button(column, SWT.PUSH);
	add.setText(Messages.EmailContactsPreferencePage_2);
	add.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		// Passes null as the contact, where editContact passes the selected contact.
		ContactInputDialog dlg = new ContactInputDialog(Display
			.getDefault().getActiveShell(),
			Messages.EmailContactsPreferencePage_3, Messages.EmailContactsPreferencePage_4, null);
		if (dlg.open() == Window.OK) {
		    refreshViewer();
		}
	    }
	});

	edit = new Button(column, SWT.PUSH);
	edit.setText(Messages.EmailContactsPreferencePage_5);
	edit.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		editContact();
	    }
	});

	remove = new Button(column, SWT.PUSH);
	remove.setText(Messages.EmailContactsPreferencePage_6);
	remove.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent e) {
		// Guards the case where the button is triggered with no selection.
		if (tableViewer.getTable().getSelectionCount() < 1) {
		    return;
		}

		TableItem[] items = tableViewer.getTable().getSelection();
		List<IEmailContact> contacts = new ArrayList<IEmailContact>();
		for (TableItem item : items) {
		    Object data = item.getData();
		    // Rows whose data is not a contact are skipped; if none remain, no confirmation is
		    // shown.
		    if (data != null && data instanceof IEmailContact) {
			contacts.add((IEmailContact) data);
		    }
		}

		if (!contacts.isEmpty()) {
		    boolean confirmed = MessageDialog.openConfirm(Display
			    .getDefault().getActiveShell(),
			    Messages.EmailContactsPreferencePage_7,
			    Messages.EmailContactsPreferencePage_8);
		    if (confirmed) {
			// All confirmed contacts go to the manager in one call, then the table is re-read.
			EmailContactManager.INSTANCE
				.removeContacts(contacts
					.toArray(new IEmailContact[0]));
			refreshViewer();
		    }
		}
	    }
	});

	// initializeDialogUnits sets up the font metrics that setButtonLayoutData needs to convert
	// dialog units to pixels, so these calls must come first.
	initializeDialogUnits(add);
	initializeDialogUnits(edit);
	initializeDialogUnits(remove);

	setButtonLayoutData(add);
	setButtonLayoutData(edit);
	setButtonLayoutData(remove);
    }

    private class ContactsContentProvider implements
	    IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
	    // Reads the manager on each call, which is what lets refreshViewer pick up changes made
	    // elsewhere.
	    return EmailContactManager.INSTANCE.getContacts().toArray();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

    }

    /**
     * Column indexes follow the order in which createTableColumn adds the TableColumns.
     */
    private class ContactsLabelProvider implements ITableLabelProvider {

    	private static final String COMMA = ","; //$NON-NLS-1$
    	private static final int NAME_COLUMN = 0;
    	private static final int EMAIL_ADDRESS_COLUMN = 1;
    	private static final int DATASOURCES_COLUMN = 2;
    	
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
	    return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
	    // Non-contact elements produce null text for every column.
	    if (element == null || !(element instanceof IEmailContact)) {
		return null;
	    }

	    IEmailContact contact = (IEmailContact) element;

	    switch (columnIndex) {
	    case NAME_COLUMN:
		return contact.getName();
	    case EMAIL_ADDRESS_COLUMN:
		return contact.getEmailAddress();
	    case DATASOURCES_COLUMN:
		return createDatasourcesColumn(contact);
	    default:
		return null;
	    }
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
	    // Returning true makes the viewer relabel on any property change.
	    return true;
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}
	
	/**
	 * Joins display texts with a bare comma, in the manager's order; e.g. data sources "A" and "B"
	 * give "A,B", and none gives an empty string.
	 */
	private String createDatasourcesColumn(IEmailContact contact) {
		List<IETDatasource> datasources = EmailContactManager.INSTANCE.getDatasources(contact); 
		StringBuilder build = new StringBuilder();
		for (int i = 0; i < datasources.size(); i++) {
			IETDatasource ds = datasources.get(i);
			build.append(ds.getDisplayText());
			if (i < datasources.size() - 1) {
				build.append(COMMA);
			}
		}
		return build.toString();
	}
    }

    /**
     * Shared by double-click and the Edit button; a double-click with several rows selected does
     * nothing.
     */
    private void editContact() {
	if (tableViewer.getTable().getSelectionCount() == 1) {
	    TableItem item = tableViewer.getTable().getSelection()[0];
	    Object data = item.getData();

	    if (data == null || !(data instanceof IEmailContact)) {
		return;
	    }
	    IEmailContact oldContact = (IEmailContact) data;

	    ContactInputDialog dlg = new ContactInputDialog(Display.getDefault()
		    .getActiveShell(), Messages.EmailContactsPreferencePage_9,
		    Messages.EmailContactsPreferencePage_10, oldContact);
	    if (dlg.open() == Window.OK) {
		refreshViewer();
	    }
	}
    }

}
