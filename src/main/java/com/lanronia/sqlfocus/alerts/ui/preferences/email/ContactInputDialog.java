/*
 * Shows a resizable dialog for creating or editing an email contact: a name, one or more
 * semicolon-separated addresses, and the non-JDBC datasources the contact is linked to. Each edit
 * to either text field and each check change runs validateInput, which sets a message and message
 * type; updateMessage then shows them in the title area and disables OK while the type is ERROR.
 * JFace builds the dialog area before the button bar, so the widgets are filled and first
 * validated only once the OK button exists. On OK, the original contact is removed from
 * EmailContactManager.INSTANCE and a newly created contact is added with the checked datasources.
 */
package com.lanronia.sqlfocus.alerts.ui.preferences.email;

import com.lanronia.common.datasource.core.support.IETDatasource;
import com.lanronia.dbconnection.EnumServerType;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.EmailContactManager;
import com.lanronia.sqlfocus.alerts.ui.notifications.email.IEmailContact;
import com.lanronia.talon.core.support.ETConfigurationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogMessageArea;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * ContactInputDialog class implements the contact information UI editors.
 * 
 */
public class ContactInputDialog extends Dialog {

	/**
	 * Window title; when null, configureShell leaves the shell's default text.
	 */
	private String title;
	
	/**
	 * Message shown whenever input is valid; validateInput restores it after an error is cleared.
	 */
	private String initialMessage;

	private String message;
	
	/**
	 * IMessageProvider constant; updateMessage enables OK only while this is not ERROR.
	 */
	private int messageType;

	private DialogMessageArea messageArea;
	
	/**
	 * Contact being edited, or null for a new contact; okPressed replaces it with the newly
	 * created contact.
	 */
	private IEmailContact emailContact;
	
	private Text contactNameText;
	
	private Text contactEmailAddressText;
	
	/**
	 * Built once in the constructor, so the set of known addresses it rejects as duplicates is
	 * fixed when the dialog is created.
	 */
	private IInputValidator emailValidator;

	private CheckboxTableViewer datasourcesViewer;

	/**
	 * Datasources of the initial contact at construction, or an empty list for a new contact;
	 * okPressed overwrites it with the checked ones.
	 */
	private List<IETDatasource> datasources;
	
	/**
	 * Creates the dialog for a new contact or for editing an existing one
	 * @param parentShell
	 */
	public ContactInputDialog(Shell parentShell, String dialogTitle, String dialogMessage, IEmailContact initialValue) {
		super( parentShell );
		title = dialogTitle;
		message = dialogMessage;
		emailContact = initialValue;
		emailValidator = new ContactValidator( emailContact );
		initialMessage = dialogMessage;
		
		// Only an existing contact can have linked datasources to look up.
		if( initialValue != null ) {
			datasources = EmailContactManager.INSTANCE.getDatasources( emailContact );
		} else {
			datasources = new ArrayList<IETDatasource>();
		}
	}
	
	@Override
	protected boolean isResizable() {
		return true;
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Only OK and Cancel are routed; any other button id does nothing.
		if ( buttonId == IDialogConstants.OK_ID ) {
			okPressed();
		} else if ( IDialogConstants.CANCEL_ID == buttonId ) {
			cancelPressed();
		}
	}
	
	/**
	 * Removes the initial contact, saves the updated input values and adds the contact if valid 
	 */
	@Override
	protected void okPressed() {
		// Removing first means an edited contact is replaced rather than duplicated, even when its
		// name or address changes.
		if( emailContact != null ) {
			EmailContactManager.INSTANCE.removeContact( emailContact );
		}
		
		String name = contactNameText.getText();
		String emailAddress = contactEmailAddressText.getText();

		emailContact = EmailContactManager.INSTANCE.createContact( name, emailAddress );
		datasources = getSelectedDatasources();

		EmailContactManager.INSTANCE.addContact( emailContact, datasources );
		
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell( shell );

		if( title != null ) {
			shell.setText( title );
		} 
	}
	
	/**
	 * Create buttons for button bar
	 * 
	 * @param the parent composite
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Runs after createDialogArea, so the text fields and viewer exist here and the OK button
		// has just been created for updateMessage to toggle.
		super.createButtonsForButtonBar( parent );
		
		// Setting the field texts fires their modify listeners, which already validate; the
		// explicit validateInput below covers a new contact, where no text is set.
		initWidgets();
		
		contactNameText.setFocus();
		
		validateInput();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		// The title area sits in a FormLayout composite indented 7 pixels, and its inner composite
		// is attached to all four edges so the message area fills the width.
		Composite formTitleComposite = new Composite(composite, SWT.NONE);
		FormLayout titleLayout = new FormLayout();
		titleLayout.marginWidth = 0;
		titleLayout.marginHeight = 0;
		formTitleComposite.setLayout(titleLayout);
		GridData titleGridData = new GridData(GridData.FILL_HORIZONTAL);
		titleGridData.horizontalIndent = 7;
		formTitleComposite.setLayoutData(titleGridData);
		
		Composite titleComposite = new Composite( formTitleComposite, SWT.NONE );
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		titleComposite.setLayout(layout);
		FormData titleFormData = new FormData();
		titleFormData.top = new FormAttachment( 0, 0 );
		titleFormData.left = new FormAttachment( 0, 0 );
		titleFormData.right = new FormAttachment( 100, 0 );
		titleFormData.bottom = new FormAttachment(100, 0);
		titleComposite.setLayoutData(titleFormData);
		
		createTitleArea( titleComposite );
		
		// create a separator to distinguish the dialog area and status line
		Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		
		Composite body = new Composite( composite, SWT.NONE );
		body.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
		body.setLayout( new GridLayout( 1, false ) );
		
		createContactDetails( body );
		createDatasourcesViewer( body );
		
		applyDialogFont( composite );
		
		return composite;
	}
	
	/**
	 * get the title area that displays messages based on a message type
	 * 
	 * @param parent the containing composite for the title area
	 */
	private Composite createTitleArea( Composite parent ) {
		Composite titleArea = new Composite( parent, SWT.NONE );
		titleArea.setLayout( new FormLayout() );

		GridData layoutData = new GridData( GridData.FILL_HORIZONTAL );
		layoutData.verticalAlignment = SWT.CENTER;
		titleArea.setLayoutData( layoutData );

		messageArea = new DialogMessageArea();
		messageArea.createContents( titleArea );

		// Re-renders the message on resize so the message area can lay its text out for the new
		// size.
		titleArea.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				updateMessage();
			}
		});

		FormData messageData = new FormData();
		messageData.top = new FormAttachment( 0 );
		messageData.bottom = new FormAttachment( 100 );
		messageData.right = new FormAttachment( 100 );
		messageData.left = new FormAttachment( 0 );
		messageArea.setTitleLayoutData(messageData);
		messageArea.setMessageLayoutData(messageData);

		// Starts with the caller's message as information, so the first render shows no error
		// before any input is checked.
		message = initialMessage;
		messageType = IMessageProvider.INFORMATION;
		
		updateMessage();

		return titleArea;
	}
	
	/**
	 * update the title area based on the message type
	 */
	private void updateMessage() {
		// Null while the title area is built during createDialogArea, because the button bar does
		// not exist yet.
		Button buttonOK = getButton( IDialogConstants.OK_ID );

		if (buttonOK != null) {
			buttonOK.setEnabled( messageType != IMessageProvider.ERROR );
		}

		messageArea.updateText(message, messageType);
	}
	
	/**
	 * Checks run in a fixed order and the first failure wins: empty name, duplicate name, empty
	 * address, address validator, then no datasource checked. For example, name "Ops" with address
	 * "ops@corp" passes the first three checks but fails the validator because the domain has no
	 * dot.
	 */
	private void validateInput() {
		if( StringUtils.isEmpty( contactNameText.getText() ) ) {
			message = Messages.ContactInputDialog_4;
			messageType = IMessageProvider.ERROR;
		} else if ( ! isUniqueName() ) {
			message = Messages.ContactInputDialog_10;
			messageType = IMessageProvider.ERROR;
		} else if ( StringUtils.isEmpty( contactEmailAddressText.getText() ) ) {
			message = Messages.ContactInputDialog_5;
			messageType = IMessageProvider.ERROR;
		} else {
			// A non-null result is an error; the validator also returns non-null for
			// whitespace-only text, which StringUtils.isEmpty lets through.
			message = emailValidator.isValid( contactEmailAddressText.getText() );
			
			if( message != null ) {
				messageType = IMessageProvider.ERROR;
			} else {
				int checkedDatasources = datasourcesViewer.getCheckedElements().length;
				if( checkedDatasources == 0 ) {
					message = Messages.ContactInputDialog_6;
					messageType = IMessageProvider.ERROR;
				} else {
					message = initialMessage;
					messageType = IMessageProvider.INFORMATION;
				}
			}
		}
		
		updateMessage();
	}

	/**
	 * Compares names case-insensitively against every stored contact. When editing, contacts whose
	 * name equals the original name are skipped, so keeping or recasing the current name passes.
	 * Editing "Ops" to "ops" passes, but typing "Dev" while a contact "Dev" exists fails.
	 */
	private boolean isUniqueName() {
		Set<IEmailContact> contacts = EmailContactManager.INSTANCE.getContacts();
		boolean isUnique = true;
		for( IEmailContact iEmailContact : contacts ) {
			if( (emailContact == null || ! emailContact.getName().equalsIgnoreCase( iEmailContact.getName() ) ) && iEmailContact.getName().equalsIgnoreCase( contactNameText.getText() ) ) {
				isUnique = false;
				break;
			}
		}
		return isUnique;
	}

	private void createContactDetails( Composite parent ) {
		int layoutColumns = 2;
		int widthHint = 300;
		
		Composite body = new Composite( parent, SWT.NONE );
		GridData bodyData = new GridData( SWT.FILL, SWT.FILL, true, false );
		bodyData.widthHint = widthHint;
		body.setLayoutData( bodyData );
		body.setLayout( new GridLayout( layoutColumns, false ) );
		
		Label nameLabel = new Label( body, SWT.NONE );
		nameLabel.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER ) );
		nameLabel.setText( Messages.ContactInputDialog_0 );
		
		// Both fields revalidate on every keystroke, keeping the OK button state current.
		contactNameText = new Text( body, SWT.BORDER | SWT.SINGLE );
		contactNameText.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
		contactNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});

		Label emailAddressLabel = new Label( body, SWT.NONE );
		emailAddressLabel.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER ) );
		emailAddressLabel.setText( Messages.ContactInputDialog_1 );
		
		contactEmailAddressText = new Text( body, SWT.BORDER | SWT.SINGLE );
		contactEmailAddressText.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
		contactEmailAddressText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});
	}
	
	private void createDatasourcesViewer( Composite parent ) {
		Composite body = new Composite( parent, SWT.NONE );
		body.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
		body.setLayout( new GridLayout(1, false) );
		
		Composite tableComposite = new Composite(body, SWT.NONE);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		tableData.widthHint = 300;
		// Sizes the table to roughly 20 lines of text in the dialog font.
		tableData.heightHint = convertHeightInCharsToPixels(20);
		tableComposite.setLayoutData(tableData);
		tableComposite.setLayout(new GridLayout());
		
		final Table table = new Table(tableComposite, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText( Messages.ContactInputDialog_7 );

		TableLayout layout = new TableLayout();
		// The table has one column, so its weight gives that column the whole width.
		layout.addColumnData(new ColumnWeightData(50, true));
		table.setLayout(layout);
		
		datasourcesViewer = new CheckboxTableViewer(table);
		datasourcesViewer.setLabelProvider( new DatasourcesLabelProvider() );
		datasourcesViewer.setContentProvider( new DatasourcesContentProvider() );
		// The content provider ignores its input; any non-null object is enough to make the viewer
		// ask it for elements.
		datasourcesViewer.setInput(new Object());
		datasourcesViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				validateInput();
			}
		});
		
		Composite buttonsComposite = new Composite( body, SWT.NONE );
		buttonsComposite.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
		buttonsComposite.setLayout( new GridLayout( 2, true ) );
		
		Button selectAll = new Button( buttonsComposite, SWT.NONE );
		selectAll.setText( Messages.ContactInputDialog_8 );
		selectAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Checking items from code does not notify the check-state listener, so validation
				// is run explicitly.
				datasourcesViewer.setAllChecked( true );
				validateInput();
			}
		});
		
		Button deselectAll = new Button( buttonsComposite, SWT.NONE );
		deselectAll.setText( Messages.ContactInputDialog_9 );
		deselectAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				datasourcesViewer.setAllChecked( false );
				validateInput();
			}
		});
		
		// Button layout data is computed in dialog units, which needs the font metrics these calls
		// set up.
		initializeDialogUnits(selectAll);
		initializeDialogUnits(deselectAll);
		setButtonLayoutData( selectAll );
		setButtonLayoutData( deselectAll );
	}

	private List<IETDatasource> getSelectedDatasources() {
		List<IETDatasource> dsList = new ArrayList<IETDatasource>();

		// Every element comes from DatasourcesContentProvider, so the cast to IETDatasource holds.
		for( Object checkedElem : datasourcesViewer.getCheckedElements() ) {
			dsList.add( (IETDatasource)checkedElem );
		}

		return dsList;
	}
	
	private void initWidgets() {
		if( emailContact != null ) {
			contactNameText.setText( emailContact.getName() );
			contactEmailAddressText.setText( emailContact.getEmailAddress() );
			// Checks the datasources the manager now links to the contact, rather than the list
			// captured in the constructor.
			datasourcesViewer.setCheckedElements( EmailContactManager.INSTANCE.getDatasources( emailContact ).toArray() );
		}
	}


	/**
	 * The table has one column, so columnIndex is ignored and each row shows only the datasource's
	 * display text.
	 */
	private class DatasourcesLabelProvider implements ITableLabelProvider {

		/**
		 * Returns null.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Returns the datasource's display text
		 */
		public String getColumnText(Object element, int columnIndex) {
			return ( (IETDatasource)element ).getDisplayText();
		}

		/**
		 * Nothing is added.
		 */
		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		/**
		 * Returning true makes the viewer relabel an element after any property change.
		 */
		public boolean isLabelProperty(Object element, String property) {
			return true;
		}

		public void removeListener(ILabelProviderListener listener) {
		}
		
	}
	
	/**
	 * Fetches the current datasource list from ETConfigurationManager each time the viewer asks,
	 * then keeps only datasources whose server type is not JDBC, in their original order.
	 */
	private class DatasourcesContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object input) {
			//Get all the datasources for the project
			final IETDatasource[] allDatasources = ETConfigurationManager.getDatasources();
        	
        	//Neglect datasource of JDBC type
			List<IETDatasource> acceptedDatasources = new ArrayList<IETDatasource>();
            
            for (int i = 0; i < allDatasources.length; i++) {
                final IETDatasource datasource = allDatasources[i];
                if (!EnumServerType.JDBC.equals(datasource.getServerType())) {
                	acceptedDatasources.add( datasource );
                }
            }
            
            return acceptedDatasources.toArray();
		}

		public void dispose() {
			
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			
		}
		
	}

	/**
	 * Rejects addresses already used by other contacts, compared in lower case. The address of the
	 * contact being edited is excluded, so an unchanged address is accepted.
	 */
	private class ContactValidator implements IInputValidator {

		private List<String> contacts;

		public ContactValidator( final IEmailContact ignoreContact ) {
			contacts = new ArrayList<String>();
			
			for( IEmailContact c : EmailContactManager.INSTANCE.getContacts() ) {
				if( ignoreContact != null ) {
					if( ! c.getEmailAddress().equalsIgnoreCase( ignoreContact.getEmailAddress() ) ) {
						contacts.add( c.getEmailAddress().toLowerCase() );
					}
				} else {
					contacts.add( c.getEmailAddress().toLowerCase() );
				}
			}
		}
		
		@Override
		public String isValid(String newText) {
			// The whole text is first compared as one address, catching an exact duplicate before
			// it is split.
			if( contacts.contains( newText.toLowerCase() ) ) {
				return Messages.ContactInputDialog_2;
			} else if( newText.trim().length() == 0 ) {
				return ""; //$NON-NLS-1$
			}
			
			String[] addresses = newText.split(";"); //$NON-NLS-1$
			for( String address : addresses ) {
				if( !"".equals( address.trim() ) ) { //$NON-NLS-1$
					if ( !address.trim().matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[_A-Za-z0-9-]+)") ) { //$NON-NLS-1$
						return Messages.ContactInputDialog_3;
					} else if( contacts.contains( address.trim().toLowerCase() ) ) {
						return Messages.ContactInputDialog_2;
					}
				}
			}
			
			// Null means valid, which validateInput treats as no error.
			return null;
		}
		
	}
}
