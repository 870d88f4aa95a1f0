/*
 * Preference page for alerts: a two-column grid puts a table of every alert known to AlertManager
 * on the left, Add, Edit and Remove buttons on the right, and a reset-interval spinner row across
 * the bottom. The table reads alerts straight from AlertManager on each refresh. The buttons open
 * AlertInputDialog or remove the selected alerts, and the table is reread afterwards. Button
 * enablement follows the table selection through updateButtons. Only the spinner value goes to the
 * preference store, written and flushed in performOk.
 */
package com.lanronia.sqlfocus.alerts.ui.preferences;

import com.lanronia.sqlfocus.alerts.core.model.AlertManager;
import com.lanronia.sqlfocus.alerts.core.model.AlertPreferences;
import com.lanronia.sqlfocus.alerts.core.model.IAlert;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.service.prefs.BackingStoreException;

public class AlertsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * Node from AlertPreferences, set in createContents; performOk writes to it, so the page must
	 * be built first.
	 */
	private IEclipsePreferences preferenceStore;
	private Spinner resetInterval;
	private TableViewer tableViewer;
	private Button add;
	private Button edit;
	private Button remove;
	
	@Override
	protected Control createContents(Composite parent) {
		preferenceStore = AlertPreferences.getAlertsPreferenceStore();

		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;

		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(layout);
		body.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// Order matters: the table and buttons must exist before refreshViewer, because
		// refreshViewer calls updateButtons on the edit and remove buttons.
		createTableColumn(body);
		createButtonColumn(body);
		createPreference(body);

		refreshViewer();

		applyDialogFont(body);

		return body;
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
    public boolean performOk() {
		// The spinner's text is stored as a string, and createPreference reads it back with
		// getInt, so it must stay a plain integer. A failed flush is ignored and true still lets
		// the dialog close.
		preferenceStore.put("ALERT_RESET_INTERVAL", resetInterval.getText()); //$NON-NLS-1$
		try {
			preferenceStore.flush();
		} catch (BackingStoreException e) {
			// do nothing
		}
		return true;
    }

	@Override
	protected void performDefaults() {
		// Only the spinner is reset, and only on screen; the value reaches the store when
		// performOk runs.
		resetInterval.setSelection(AlertPreferences.ALERT_RESET_INTERVAL_DEFAULT);
		super.performDefaults();
	}

	private void createPreference(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, false);
		// Spanning both grid columns puts this row under the table and the button column.
		layoutData.horizontalSpan = 2;
		body.setLayoutData(layoutData);
		body.setLayout(new GridLayout(3, false));

		Label resetIntervalLabel = new Label(body, SWT.NONE);
	    resetIntervalLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER));		
		resetIntervalLabel.setText(Messages.AlertsPreferencePage_12);

		resetInterval = new Spinner(body, SWT.BORDER);
		resetInterval.setLayoutData(new GridData(SWT.LEFT, GridData.FILL, false, false));
		// Minimum 1 keeps zero and negative intervals out; the maximum is left at the Spinner
		// default, and setSelection clamps a stored value into the range.
		resetInterval.setMinimum(1);
		resetInterval.setIncrement(1);
		resetInterval.setSelection(preferenceStore.getInt("ALERT_RESET_INTERVAL", AlertPreferences.ALERT_RESET_INTERVAL_DEFAULT)); //$NON-NLS-1$

	    Label minutesLabel = new Label(body, SWT.NONE);
	    minutesLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER));		
	    minutesLabel.setText(Messages.AlertsPreferencePage_13);
    }

	private void createTableColumn(Composite parent) {
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 100;
		data.widthHint = 100;

		// MULTI lets several rows be picked for removeAlert, while editAlert works only with
		// exactly one.
		Table table = new Table(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(data);

		TableColumn nameColumn = new TableColumn(table, SWT.NONE);
		nameColumn.setText(Messages.AlertsPreferencePage_0);

		TableColumn datasourceColumn = new TableColumn(table, SWT.NONE);
		datasourceColumn.setText(Messages.AlertsPreferencePage_1);

		TableColumn descriptionColumn = new TableColumn(table, SWT.NONE);
		descriptionColumn.setText(Messages.AlertsPreferencePage_2);

		// Weights 25, 25 and 50 give the name and context columns a quarter of the width each and
		// the description half.
		TableLayout layout = new TableLayout();
		layout.addColumnData(new ColumnWeightData(25, true));
		layout.addColumnData(new ColumnWeightData(25, true));
		layout.addColumnData(new ColumnWeightData(50, true));
		table.setLayout(layout);

		tableViewer = new TableViewer(table);
		tableViewer.setContentProvider(new AlertsContentProvider());
		tableViewer.setLabelProvider(new AlertsLabelProvider());
		// The content provider ignores the input and reads AlertManager, but the viewer asks for
		// elements only once some non-null input is set.
		tableViewer.setInput(new Object());	
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtons();
			}
		});
		// Double-click goes to editAlert whatever the button state, which is why editAlert checks
		// the selection count itself.
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				editAlert();
			}
		});
	}

	private void createButtonColumn(Composite parent) {
		Composite column = new Composite(parent, SWT.NONE);
		column.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		column.setLayout(layout);

		add = new Button(column, SWT.PUSH);
		add.setText(Messages.AlertsPreferencePage_3); 
		add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addAlert();
			}
		});

		edit = new Button(column, SWT.PUSH);
		edit.setText(Messages.AlertsPreferencePage_6); 
		edit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editAlert();
			}
		});

		remove = new Button(column, SWT.PUSH);
		remove.setText(Messages.AlertsPreferencePage_7); 
		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeAlert();
			}
		});

		initializeDialogUnits(add);
		initializeDialogUnits(edit);
		initializeDialogUnits(remove);

		setButtonLayoutData(add);
		setButtonLayoutData(edit);
		setButtonLayoutData(remove);
	}

	private void updateButtons() {
		// Example: with three rows selected, Edit is disabled and Remove enabled; with none, both
		// are disabled.
		edit.setEnabled(tableViewer.getTable().getSelectionCount() == 1);
		remove.setEnabled(tableViewer.getTable().getSelectionCount() >= 1);
	}

	private void refreshViewer() {
		// refresh rereads the whole alert list from AlertManager, which may drop selected rows, so
		// button state is recomputed afterwards.
		tableViewer.refresh();
		updateButtons();
	}

	private void addAlert() {
		// A null alert asks the dialog for a new one; this page does not touch AlertManager here
		// and only rereads the table when the dialog returns OK.
		AlertInputDialog dlg = new AlertInputDialog(Display.getDefault().getActiveShell(), Messages.AlertsPreferencePage_4, Messages.AlertsPreferencePage_5, null);
		if (dlg.open() == Window.OK) {
			refreshViewer();
		}
	}

	private void editAlert() {
		if (tableViewer.getTable().getSelectionCount() == 1) {
			TableItem item = tableViewer.getTable().getSelection()[0];
			// The row data is the alert element the TableViewer set for that row, and it is passed
			// to the dialog as the alert to edit.
			Object data = item.getData();
			if (data != null && data instanceof IAlert) {
				IAlert oldAlert = (IAlert) data;
				AlertInputDialog dlg = new AlertInputDialog(Display.getDefault().getActiveShell(), Messages.AlertsPreferencePage_10, Messages.AlertsPreferencePage_11, oldAlert);
				if (dlg.open() == Window.OK) {
					refreshViewer();
				}
			}
		}
	}

	private void removeAlert() {
		if (tableViewer.getTable().getSelectionCount() < 1) {
			return;
		}
		TableItem[] items = tableViewer.getTable().getSelection();
		List<IAlert> alerts = new ArrayList<IAlert>();
		// Rows whose data is not an IAlert are skipped, so the confirmation appears only when at
		// least one alert is found, and all of them are removed in one call.
		for (TableItem i : items) {
			Object data = i.getData();
			if (data != null && data instanceof IAlert) {
				alerts.add((IAlert) data);
			}
		}
		if (!alerts.isEmpty()) {
			boolean confirmed = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), Messages.AlertsPreferencePage_8, Messages.AlertsPreferencePage_9);
			if (confirmed) {
				AlertManager.INSTANCE.removeAlerts(alerts.toArray(new IAlert[0]));
				refreshViewer();
			}
		}
	}

	private class AlertsContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			// Each call returns a new array of AlertManager's current alerts, so refresh shows the
			// manager's state rather than a cached list.
			return AlertManager.INSTANCE.getAlerts().toArray();
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	private class AlertsLabelProvider implements ITableLabelProvider {
		/**
		 * Column indexes match the order the columns are created in createTableColumn; an unknown
		 * index or a non-IAlert element gives null text.
		 */
		private static final int NAME_COLUMN = 0;
		private static final int CONTEXT_COLUMN = 1;
		private static final int DESCRIPTION_COLUMN = 2;

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element != null && element instanceof IAlert) {
				IAlert alert = (IAlert) element;
				switch (columnIndex) {
				case NAME_COLUMN:
					return alert.getName();
				case CONTEXT_COLUMN:
					return alert.getContext().getDisplayText();
				case DESCRIPTION_COLUMN:
					return alert.getDescription();
				default:
					break;
				}
			}
			return null;
		}


		@Override
		public boolean isLabelProperty(Object element, String property) {
			// Returning true makes the viewer relabel an element for any changed property.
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

	}
}
