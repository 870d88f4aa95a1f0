/*
 * Provides a dialog for creating a new alert or editing an existing one, backed by the alert
 * manager and the alerts preference store. createDialogArea builds the message area, then the
 * name, datasource, statistic, threshold and notification widgets, and fills the datasource combo.
 * Once the button bar exists, initWidgets copies either the edited alert or the remembered
 * preferences into the widgets, and validateInput then sets the message. Each edit re-runs
 * validateInput, and updateMessage disables OK while the message type is ERROR. On OK, any edited
 * alert is removed and a freshly built alert is added. Both combos store each item's payload under
 * its position as a string key, such as "0" or "1", so a combo's selection index maps back to its
 * data.
 */
package com.lanronia.sqlfocus.alerts.ui.preferences;

import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.sqlfocus.alerts.core.model.AlertManager;
import com.lanronia.sqlfocus.alerts.core.model.AlertOperatorType;
import com.lanronia.sqlfocus.alerts.core.model.AlertPreferences;
import com.lanronia.sqlfocus.alerts.core.model.AlertStatisticEnum;
import com.lanronia.sqlfocus.alerts.core.model.AlertType;
import com.lanronia.sqlfocus.alerts.core.model.IAlert;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;
import com.lanronia.sqlfocus.core.configuration.IConfiguration;
import com.lanronia.sqlfocus.core.statistic.IStatisticProvider;
import com.lanronia.sqlfocus.core.statistic.StatisticEnum;
import com.lanronia.sqlfocus.core.statistic.waitclasses.IWaitClassesConfiguration;
import com.lanronia.talon.core.support.ETConfigurationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogMessageArea;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Input dialog for alerts
 *
 */
public class AlertInputDialog extends Dialog {

	/**
	 * Applied to the shell only when non-null.
	 */
	private String title;
	/**
	 * Shown whenever validation passes; message and messageType hold whatever is currently
	 * displayed.
	 */
	private String initialMessage;
	private String message;
	/**
	 * An ERROR value here disables the OK button in updateMessage.
	 */
	private int messageType;
	private DialogMessageArea messageArea;

	/**
	 * The alert being edited, or null when creating one; okPressed overwrites it with the newly
	 * created alert.
	 */
	private IAlert alert;

	private Text alertNameText;

	private Combo datasourceCombo;

	private Button emailCheckbox;
	private Button popupCheckbox;

	/**
	 * These four radios share one Group, so SWT treats them as one exclusive set; the text field
	 * and the combo hold the filter for the wait and wait-class choices.
	 */
	private Button activeSessions;
	private Button sessionInWait;
	private Text sessionsInWaitText;
	private Button sessionInWaitClass;
	private Combo sessionInWaitClassCombo;
	private Button activeSessionsNotOnCPU;
	
	/**
	 * Selects whether the threshold comes from the plain spinner or from the multiplier spinner;
	 * useEngineCount is true only for the latter.
	 */
	private Button sessionValue;
	private Spinner sessionValueSpinner;
	private Button multiplierValue;
	private Spinner multiplierValueSpinner;
	
	/**
	 * Visible only for Oracle and Sybase datasources, beside the multiplier spinner.
	 */
	private Label cpuLabel;
	/**
	 * Remembers the last datasource and the two notification checkbox states between dialog
	 * openings.
	 */
	private IEclipsePreferences preferenceStore;

	/**
	 * Both message and initialMessage start as dialogMessage, so the dialog can revert to it once
	 * the input becomes valid.
	 */
	public AlertInputDialog(Shell parentShell, String dialogTitle, String dialogMessage, IAlert initialValue) {
		super(parentShell);

		this.title = dialogTitle;
		
		this.message = dialogMessage;
		this.initialMessage = dialogMessage;
		this.alert = initialValue;
		preferenceStore = AlertPreferences.getAlertsPreferenceStore();
	}

	@Override
	protected boolean isResizable() {
		return false;
	}

	/**
	 * Routes only OK and Cancel; any other button id is ignored because super is not called.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			okPressed();
		} else if (IDialogConstants.CANCEL_ID == buttonId) {
			cancelPressed();
		}
	}

	/**
	 * The edited alert is removed before the new one is built, so an edit replaces it instead of
	 * leaving both registered. OK is enabled only after validateInput has seen a datasource, so
	 * context is expected to be set here.
	 */
	@Override
	protected void okPressed() {
		if (alert != null) {
			AlertManager.INSTANCE.removeAlert(alert);
		}

		String name = alertNameText.getText();
		IETDatasource context = getSelectedDatasource();
		Integer value = null;
		boolean useEngineCount = false;

		// The datasource and both checkbox states are stored so that the next new-alert dialog
		// starts from the same choices.
		preferenceStore.put("LAST_USED_DATASOURCE",context.getUniqueIdentifier());
		preferenceStore.put("SEND_EMAIL", String.valueOf(emailCheckbox.getSelection()));
		preferenceStore.put("DISPLAY_NOTIFICATION", String.valueOf(popupCheckbox.getSelection()));
		try {
			preferenceStore.flush();
		} catch (BackingStoreException e) {
			
		}
		
		// The spinner text is parsed rather than read with getSelection. If neither radio is
		// selected, value stays null and useEngineCount stays false.
		if (sessionValue.getSelection()) 
		{
			value = Integer.valueOf(sessionValueSpinner.getText());
			useEngineCount = false;
		} else if (multiplierValue.getSelection()) {
			value = Integer.valueOf(multiplierValueSpinner.getText());
			useEngineCount = true;
		}
		
		List<AlertType> alertTypes = getSelectedAlertTypes();
		// The operator is always GTE, so the alert compares the statistic against the threshold as
		// greater than or equal.
		alert = AlertManager.INSTANCE.createAlert(name, context, value, useEngineCount, getSelectedStatisticType(), getSelectedStatisticFilter(), AlertOperatorType.GTE, alertTypes);
		AlertManager.INSTANCE.addAlert(alert);

		super.okPressed();
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);

		if (title != null) {
			shell.setText(title);
		}
	}

	/**
	 * initWidgets runs here, not in createDialogArea, because getButton returns the OK button only
	 * after super has created it. The validateInput call can therefore set its initial enabled
	 * state.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);

		initWidgets();
		
		alertNameText.setFocus();
		validateInput();
	}

	/**
	 * The order matters: createAlertDetails must create datasourceCombo before populateWidgets
	 * fills it.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		// A FormLayout wrapper whose single child is attached to all four edges, so the title area
		// fills the indented row.
		Composite formTitleComposite = new Composite(composite, SWT.NONE);
		FormLayout titleLayout = new FormLayout();
		titleLayout.marginWidth = 0;
		titleLayout.marginHeight = 0;
		formTitleComposite.setLayout(titleLayout);

		GridData titleGridData = new GridData(GridData.FILL_HORIZONTAL);
		titleGridData.horizontalIndent = 7;
		formTitleComposite.setLayoutData(titleGridData);

		Composite titleComposite = new Composite(formTitleComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		titleComposite.setLayout(layout);

		FormData titleFormData = new FormData();
		titleFormData.top = new FormAttachment(0, 0);
		titleFormData.left = new FormAttachment(0, 0);
		titleFormData.right = new FormAttachment(100, 0);
		titleFormData.bottom = new FormAttachment(100, 0);
		titleComposite.setLayoutData(titleFormData);

		createTitleArea(titleComposite);

		Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		createAlertDetails(composite);
		populateWidgets();

		applyDialogFont(composite);
		return composite;
	}

	/**
	 * Builds the DialogMessageArea and shows the initial message as INFORMATION. At this point the
	 * OK button does not exist yet, so updateMessage changes only the text.
	 */
	private Composite createTitleArea(Composite parent) {
		Composite titleArea = new Composite(parent, SWT.NONE);
		
		FormLayout formLayout = new FormLayout();
		titleArea.setLayout(formLayout);

		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.verticalAlignment = SWT.CENTER;
		titleArea.setLayoutData(layoutData);

		messageArea = new DialogMessageArea();
		messageArea.createContents(titleArea);

		// Re-applies the current message whenever the area is resized, so the message area redraws
		// it at the new size.
		titleArea.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				updateMessage();
			}
		});

		// The same attachment data fills the whole area and is used for both the title and the
		// message parts.
		FormData messageData = new FormData();
		messageData.top = new FormAttachment(0);
		messageData.bottom = new FormAttachment(100);
		messageData.right = new FormAttachment(100);
		messageData.left = new FormAttachment(0);

		messageArea.setTitleLayoutData(messageData);
		messageArea.setMessageLayoutData(messageData);

		message = initialMessage;
		messageType = IMessageProvider.INFORMATION;

		updateMessage();

		return titleArea;
	}

	/**
	 * The null check covers calls made before the button bar exists, such as from createTitleArea
	 * or from a resize during layout.
	 */
	private void updateMessage() {
		Button buttonOK = getButton(IDialogConstants.OK_ID);
		if (buttonOK != null) {
			buttonOK.setEnabled(messageType != IMessageProvider.ERROR);
		}

		messageArea.updateText(message, messageType);
	}

	/**
	 * One column that stacks the overview, sessions and notification sections top to bottom.
	 */
	private void createAlertDetails(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		body.setLayout(new GridLayout(1, false));

		createOverviewGroup(body);
		createSessionsGroup(body);
		createAlertTypeGroup(body);
	}

	/**
	 * Two-column grid pairing each label with its field.
	 */
	private void createOverviewGroup(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		body.setLayout(new GridLayout(2, false));

		Label alertNameLabel = new Label(body, SWT.NONE);
		alertNameLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER));
		alertNameLabel.setText(Messages.AlertInputDialog_0);

		alertNameText = new Text(body, SWT.SINGLE | SWT.BORDER);
		alertNameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		alertNameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});

		Label datasourceNameLabel = new Label(body, SWT.NONE);
		datasourceNameLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER));
		datasourceNameLabel.setText(Messages.AlertInputDialog_1);

		datasourceCombo = new Combo(body, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		datasourceCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Changing the datasource resets the statistic choice to active sessions, rebuilds the
		// wait-class list, applies the server-type rules to the threshold widgets, and
		// revalidates.
		datasourceCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setDefaultButtons();
				populateStatistics();
				updateValueWidgets();
				validateInput();
			}			
		});
	}
	/**
	 * SWT's setSelection on a radio does not clear its siblings, so each of the other radios is
	 * cleared explicitly. The wait text is also emptied and disabled, along with the wait-class
	 * combo.
	 */
	private void setDefaultButtons() {
		activeSessions.setSelection(true);
		sessionInWait.setSelection(false);
		sessionInWaitClass.setSelection(false);
		activeSessionsNotOnCPU.setSelection(false);
		sessionsInWaitText.setText("");
		sessionsInWaitText.setEnabled(false);
		sessionInWaitClassCombo.setEnabled(false);
	}

	/**
	 * The outer grid has four columns: a label, the statistic group, a label and the threshold
	 * group, in one row. Radios whose horizontalSpan is 2 take a whole row, while the wait and
	 * wait-class radios share their row with their input field.
	 */
	private void createSessionsGroup(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		body.setLayout(new GridLayout(4, false));

		GridData sessionsLabelData = new GridData(SWT.FILL, SWT.TOP, true, false);
		sessionsLabelData.verticalIndent = 20;
		Label sessionsLabel = new Label(body, SWT.NONE);
		sessionsLabel.setLayoutData(sessionsLabelData);
		sessionsLabel.setText(Messages.AlertInputDialog_2);

		Group sessionsGroup = new Group(body, SWT.NONE);
		sessionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		sessionsGroup.setLayout(new GridLayout(2, false));

		activeSessions = new Button(sessionsGroup, SWT.RADIO);
		activeSessions.setText(Messages.AlertInputDialog_3);

		GridData activeSessionsData = new GridData(SWT.FILL, SWT.FILL, true, false);
		activeSessionsData.horizontalSpan = 2;
		activeSessions.setLayoutData(activeSessionsData);
		activeSessions.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				enableStatisticsGroup();
				validateInput();
			}
		});

		sessionInWait = new Button(sessionsGroup, SWT.RADIO);
		sessionInWait.setText(Messages.AlertInputDialog_4);
		sessionInWait.setToolTipText(Messages.AlertInputDialog_17);
		sessionInWait.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		sessionInWait.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				enableStatisticsGroup();
				validateInput();
			}
		});

		sessionsInWaitText = new Text(sessionsGroup, SWT.SINGLE | SWT.BORDER);
		sessionsInWaitText.setToolTipText(Messages.AlertInputDialog_17);
		sessionsInWaitText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		sessionsInWaitText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});

		sessionInWaitClass = new Button(sessionsGroup, SWT.RADIO);
		sessionInWaitClass.setText(Messages.AlertInputDialog_5);
		sessionInWaitClass.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The wait-class combo is filled only while this radio is selected, so it is rebuilt here
		// for the chosen datasource.
		sessionInWaitClass.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				enableStatisticsGroup();
				populateStatistics();
				validateInput();
			}
		});

		sessionInWaitClassCombo = new Combo(sessionsGroup, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		sessionInWaitClassCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		activeSessionsNotOnCPU = new Button(sessionsGroup, SWT.RADIO);
		activeSessionsNotOnCPU.setText(Messages.AlertInputDialog_6);

		GridData activeSessionsNotOnCPUData = new GridData(SWT.FILL, SWT.FILL, true, false);
		activeSessionsNotOnCPUData.horizontalSpan = 2;
		activeSessionsNotOnCPU.setLayoutData(activeSessionsNotOnCPUData);
		activeSessionsNotOnCPU.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				enableStatisticsGroup();
				validateInput();
			}
		});

		Label valuesLabel = new Label(body, SWT.NONE);
		GridData valuesLabelData = new GridData(SWT.FILL, SWT.TOP, true, false);
		valuesLabelData.verticalIndent = 20;
		valuesLabel.setLayoutData(valuesLabelData);
		valuesLabel.setText(Messages.AlertInputDialog_7);

		// Three columns: the plain radio followed by its spinner spanning two cells, then the
		// multiplier radio, its spinner and cpuLabel.
		Group valuesGroup = new Group(body, SWT.NONE);
		valuesGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		GridLayout valuesGroupLayout = new GridLayout(3, false);
		valuesGroupLayout.marginHeight = 2;
		valuesGroup.setLayout(valuesGroupLayout);

		sessionValue = new Button(valuesGroup, SWT.RADIO);
		sessionValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Threshold radio changes only toggle which spinner is enabled; they do not revalidate,
		// since no validation rule reads them.
		sessionValue.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				enableValuesGroup();
			}			
		});

		sessionValueSpinner = new Spinner(valuesGroup, SWT.BORDER);
		GridData valueSpinnerData = new GridData(SWT.LEFT, SWT.FILL, false, false);
		valueSpinnerData.horizontalSpan = 2;
		sessionValueSpinner.setLayoutData(valueSpinnerData);
		// A minimum of 1 keeps the threshold from being zero or negative.
		sessionValueSpinner.setMinimum(1);
		sessionValueSpinner.setIncrement(1);

		multiplierValue = new Button(valuesGroup, SWT.RADIO);
		multiplierValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		multiplierValue.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				enableValuesGroup();
			}			
		});

		multiplierValueSpinner = new Spinner(valuesGroup, SWT.BORDER);
		multiplierValueSpinner.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
		multiplierValueSpinner.setMinimum(1);
		multiplierValueSpinner.setIncrement(1);

		// The fixed width hint reserves space for the label text that updateValueWidgets sets
		// later.
		cpuLabel = new Label(valuesGroup, SWT.NONE);
		GridData cpuLabelLayoutData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		cpuLabelLayoutData.widthHint = 75;
		cpuLabel.setLayoutData(cpuLabelLayoutData);
	}

	/**
	 * Two independent checkboxes, each mapped to one AlertType by getSelectedAlertTypes.
	 */
	private void createAlertTypeGroup(Composite parent) {
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		body.setLayout(new GridLayout(1, false));

		emailCheckbox = new Button(body, SWT.CHECK);
		emailCheckbox.setText(Messages.AlertInputDialog_9);
		emailCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		popupCheckbox = new Button(body, SWT.CHECK);
		popupCheckbox.setText(Messages.AlertInputDialog_10);
		popupCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}
	
	/**
	 * Returns without changes when no datasource is selected. DB2 disables the not-on-CPU radio.
	 * Oracle and Sybase enable the multiplier and show a server-specific label. Any other server
	 * forces the plain value: for example, switching from Oracle with the multiplier chosen to
	 * another type selects sessionValue, clears and disables multiplierValue, and hides cpuLabel.
	 */
	private void updateValueWidgets() {
		IETDatasource datasource = getSelectedDatasource();
		if (datasource == null) {
			return;
		}
		
		EnumServerType serverType = datasource.getServerType();
		
		activeSessionsNotOnCPU.setEnabled(!EnumServerType.DB2.equals(serverType));
		
		if (EnumServerType.ORACLE.equals(serverType)) {
			multiplierValue.setEnabled(true);
			cpuLabel.setVisible(true);
			cpuLabel.setText(Messages.AlertInputDialog_8);
		} else if (EnumServerType.SYBASE.equals(serverType)) {			
			multiplierValue.setEnabled(true);
			cpuLabel.setVisible(true);
			cpuLabel.setText(Messages.AlertInputDialog_13);
		} else {
			sessionValue.setSelection(true);
			multiplierValue.setSelection(false);
			multiplierValue.setEnabled(false);
			cpuLabel.setVisible(false);
		}
		
		// Re-syncs the spinners' enabled state because the selection above may have changed.
		enableValuesGroup();
	}
	
	/**
	 * Only the spinner next to the selected radio accepts input.
	 */
	private void enableValuesGroup() {
		sessionValueSpinner.setEnabled(sessionValue.getSelection());
		multiplierValueSpinner.setEnabled(multiplierValue.getSelection());
	}

	/**
	 * Only the input beside the selected statistic radio is editable.
	 */
	private void enableStatisticsGroup() {
		sessionsInWaitText.setEnabled(sessionInWait.getSelection());
		sessionInWaitClassCombo.setEnabled(sessionInWaitClass.getSelection());
	}

	/**
	 * Checks run in a fixed order and the first failure decides the message: empty name, duplicate
	 * name, no datasource, empty wait text while that radio is selected, then no wait class while
	 * that radio is selected. If all pass, the initial message is restored as INFORMATION, which
	 * re-enables OK.
	 */
	private void validateInput() {
		if (StringUtils.isEmpty(alertNameText.getText())) {
			message = Messages.AlertInputDialog_11;
			messageType = IMessageProvider.ERROR;
		} else if (!isUniqueName()) {
			message = Messages.AlertInputDialog_16;
			messageType = IMessageProvider.ERROR;
		} else if (StringUtils.isEmpty(datasourceCombo.getText())) {
			message = Messages.AlertInputDialog_12;
			messageType = IMessageProvider.ERROR;
		} else if (sessionInWait.getSelection() && StringUtils.isEmpty(sessionsInWaitText.getText())) {
			message = Messages.AlertInputDialog_14;
			messageType = IMessageProvider.ERROR;
		} else if (sessionInWaitClass.getSelection() && sessionInWaitClassCombo.getSelectionIndex() == -1) {
			message = Messages.AlertInputDialog_15;
			messageType = IMessageProvider.ERROR;
		} else {
			message = initialMessage;
			messageType = IMessageProvider.INFORMATION;
		}

		updateMessage();
	}

	/**
	 * Compares names case-insensitively against every registered alert. When editing, any
	 * registered alert whose name matches the edited alert's current name is skipped, so that name
	 * does not count against itself. For example, editing "CPU" and typing "cpu" passes, while
	 * typing the name of a different alert fails.
	 */
	private boolean isUniqueName() {
		List<IAlert> alerts = AlertManager.INSTANCE.getAlerts();		
		boolean isUnique = true;

		for (IAlert iAlert : alerts) {
			if (alert != null && alert.getName().equalsIgnoreCase(iAlert.getName())) {
				continue;
			}

			if (iAlert.getName().equalsIgnoreCase(alertNameText.getText())) {
				isUnique = false;
				break;
			}
		}

		return isUnique;
	}
	
	/**
	 * Datasources are sorted case-insensitively by display text, and JDBC ones are left out. index
	 * counts only the added items, so each data key equals the item's combo position. For example,
	 * with sorted [A (JDBC), B, C], B is stored under "0" and C under "1".
	 */
	private void populateWidgets() {
		IETDatasource[] datasources = ETConfigurationManager.getDatasources();
		Arrays.sort(datasources, new Comparator<IETDatasource>() {
			public int compare(IETDatasource datasource1, IETDatasource datasource2) {
				return datasource1.getDisplayText().compareToIgnoreCase(datasource2.getDisplayText());
			}
		});

		int index = 0;
		for (int i = 0; i < datasources.length; i++) {
			IETDatasource datasource = datasources[i];

			if (EnumServerType.JDBC.equals(datasource.getServerType())) {
				continue;
			}
			
			String text = datasource.getDisplayText();
			datasourceCombo.add(text);
			datasourceCombo.setData(String.valueOf(index), datasource);
			index++;
		}
	}

	/**
	 * Always empties the combo first. It refills only when the wait-class radio is selected and a
	 * datasource is chosen, listing the wait-class statistics for that server type and version and
	 * preselecting the first one.
	 */
	private void populateStatistics() {
		sessionInWaitClassCombo.removeAll();

		if (sessionInWaitClass.getSelection()) {
			IETDatasource datasource = getSelectedDatasource();
			if (datasource == null) {
				return;
			}

			// The statistic provider is cast to IStatisticProvider to turn each StatisticEnum into
			// its display name; the enum itself is kept as the item data under the item's index.
			IWaitClassesConfiguration waitClassConfig = WaitClassesConfigurationFactory.INSTANCE.getConfiguration(datasource.getServerType(), datasource.getServerVersionNumber());
			IConfiguration statisticProvider = SQLFocusCorePlugin.getDefault().getStatisticProvider(datasource.getServerType(), datasource.getServerVersionNumber());

			int i = 0;
			for (StatisticEnum statistic : waitClassConfig.getStatistics()) {
				sessionInWaitClassCombo.add(((IStatisticProvider) statisticProvider).getStatistic(statistic).getName());
				sessionInWaitClassCombo.setData(String.valueOf(i++), statistic);
			}

			if (sessionInWaitClassCombo.getItemCount() > 0) {
				sessionInWaitClassCombo.select(0);
			}
		}
	}

	/**
	 * Maps the selected radio to its statistic, falling back to ACTIVE_SESSIONS when none is
	 * selected.
	 */
	private AlertStatisticEnum getSelectedStatisticType() {
		if (activeSessions.getSelection()) {
			return AlertStatisticEnum.ACTIVE_SESSIONS;
		} else if (sessionInWait.getSelection()) {
			return AlertStatisticEnum.SESSIONS_IN_WAIT;
		} else if (sessionInWaitClass.getSelection()) {
			return AlertStatisticEnum.SESSIONS_IN_WAIT_CLASS;
		} else if (activeSessionsNotOnCPU.getSelection()) {
			return AlertStatisticEnum.ACTIVE_SESSIONS_NOT_ON_CPU;
		}

		return AlertStatisticEnum.ACTIVE_SESSIONS;
	}

	/**
	 * Only the two wait-based statistics carry a filter: the typed text, or the enum constant name
	 * of the chosen wait class. initWidgets later turns that name back into the constant with
	 * valueOf.
	 */
	private String getSelectedStatisticFilter() {
		if (activeSessions.getSelection()) {
			return null;
		} else if (sessionInWait.getSelection()) {
			return sessionsInWaitText.getText();
		} else if (sessionInWaitClass.getSelection()) {
			Object data = sessionInWaitClassCombo.getData(String.valueOf(sessionInWaitClassCombo.getSelectionIndex()));
			return ((StatisticEnum) data).name();
		} else if (activeSessionsNotOnCPU.getSelection()) {
			return null;
		}

		return null;
	}

	/**
	 * With no selection the index is -1, and no data was stored under "-1", so this returns null;
	 * callers such as updateValueWidgets and populateStatistics check for that.
	 */
	private IETDatasource getSelectedDatasource() {
		return (IETDatasource) datasourceCombo.getData(String.valueOf(datasourceCombo.getSelectionIndex()));
	}

	/**
	 * Returns an empty list when neither box is checked, with EMAIL listed before
	 * POPUP_NOTIFICATION when both are.
	 */
	private List<AlertType> getSelectedAlertTypes() {
		List<AlertType> alertTypes = new ArrayList<AlertType>();

		if (emailCheckbox.getSelection()) {
			alertTypes.add(AlertType.EMAIL);
		}

		if (popupCheckbox.getSelection()) {
			alertTypes.add(AlertType.POPUP_NOTIFICATION);
		}

		return alertTypes;
	}
	
	/**
	 * Editing copies the alert's name, datasource, statistic, filter, threshold and notification
	 * types into the widgets. Creating restores the last datasource and the checkbox states from
	 * preferences, and selects active sessions and the plain value. Programmatic selects fire no
	 * selection listeners, so the enable, statistic and server-type updates are called directly.
	 */
	private void initWidgets() {
		if (alert != null) {
			alertNameText.setText(alert.getName());

			// The datasource is matched by unique identifier ignoring case; if several match, the
			// last one stays selected.
			for (int i = 0; i < datasourceCombo.getItemCount(); i++) {
				IETDatasource datasource = (IETDatasource) datasourceCombo.getData(String.valueOf(i));
				if (datasource.getUniqueIdentifier().equalsIgnoreCase(alert.getContext().getUniqueIdentifier())) {
					datasourceCombo.select(i);
				}
			}

			AlertStatisticEnum alertStatistic = alert.getStatisticType();
			if (AlertStatisticEnum.ACTIVE_SESSIONS.equals(alertStatistic)) {
				activeSessions.setSelection(true);
			} else if (AlertStatisticEnum.SESSIONS_IN_WAIT.equals(alertStatistic)) {
				sessionInWait.setSelection(true);
				sessionsInWaitText.setText(alert.getStatisticFilter());
			} else if (AlertStatisticEnum.SESSIONS_IN_WAIT_CLASS.equals(alertStatistic)) {
				// The wait-class combo must be filled before the stored filter can be matched to
				// one of its items.
				sessionInWaitClass.setSelection(true);
				populateStatistics();

				for (int i = 0; i < sessionInWaitClassCombo.getItemCount(); i++) {
					StatisticEnum statistic = (StatisticEnum) sessionInWaitClassCombo.getData(String.valueOf(i));
					if (statistic.equals(StatisticEnum.valueOf(alert.getStatisticFilter()))) {
						sessionInWaitClassCombo.select(i);
					}
				}
			} else if (AlertStatisticEnum.ACTIVE_SESSIONS_NOT_ON_CPU.equals(alertStatistic)) {
				activeSessionsNotOnCPU.setSelection(true);
			}
			
			// The stored threshold goes into whichever spinner matches the engine-count flag.
			if (alert.isEngineCountUsed()) {
				multiplierValue.setSelection(true);
				multiplierValueSpinner.setSelection(alert.getThreshold());
			} else {
				sessionValue.setSelection(true);
				sessionValueSpinner.setSelection(alert.getThreshold());
			}

			for (AlertType alertType : alert.getAlertTypes()) {
				if (AlertType.EMAIL.equals(alertType)) {
					emailCheckbox.setSelection(true);
				} else if (AlertType.POPUP_NOTIFICATION.equals(alertType)) {
					popupCheckbox.setSelection(true);
				}
			}
		} 
		else 
		{		
			
			if(datasourceCombo.getItemCount() > 0)
			{
				// An empty default matches no identifier, so on first use no datasource is
				// preselected.
				String lastUsedDSourceID= preferenceStore.get("LAST_USED_DATASOURCE", StringUtils.EMPTY);
				for(int i=0; i<datasourceCombo.getItemCount();i++)
				{
					IETDatasource datasource = (IETDatasource) datasourceCombo.getData(String.valueOf(i));
					if (datasource.getUniqueIdentifier().equalsIgnoreCase(lastUsedDSourceID)) {
						datasourceCombo.select(i);
					}
				}
				
				populateStatistics();
			}
			
			activeSessions.setSelection(true);
			sessionValue.setSelection(true);
			
			// Both default to "true", so the checkboxes start checked until the user's choices are
			// saved. Boolean.valueOf treats anything other than "true" (ignoring case) as false.
			String alertSendMail =  preferenceStore.get("SEND_EMAIL","true");
			String alertDisplayNotification=preferenceStore.get("DISPLAY_NOTIFICATION", "true");
			emailCheckbox.setSelection(Boolean.valueOf(alertSendMail));
			popupCheckbox.setSelection(Boolean.valueOf(alertDisplayNotification));
		}
		
		// These run last so the enabled states follow the final selections; updateValueWidgets may
		// still force the plain value for servers other than Oracle and Sybase.
		enableStatisticsGroup();
		updateValueWidgets();
		enableValuesGroup();
	}
}
