package com.evrerix.GUI;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Implements a dialog box that can prompt the user for a
 *   username/password pair, or just a password, along with a message at the top
 *   of the box. By passing certain arguments to the constructor, the dialog can
 *   also request password confirmation.
 */
public class PasswordDialog extends JDialog
	implements ActionListener, PropertyChangeListener
{
	/** Whether the user cancelled the entry. */
	boolean canceled;
	
	/** The user name that was input. */
	private String user = null;
	
	/** The password that was input. */
	private char[] passwd = null;
	
	// Components
	private JTextField txtUser;
	private JPasswordField txtPasswd, txtConfirm;
	private JOptionPane optionPane;
	
	private String okButton = "OK",
					cancelButton = "Cancel";
	
	/**
	 * Construct a new PasswordDialog.
	 * 
	 * @param message The message to prompt the user with.
	 * @param title The title of the dialog box.
	 * @param showUser Whether to ask for a user name.
	 * @param showConfirm Whether to ask for password confirmation.
	 */
	public PasswordDialog(String message, String title,
		boolean showUser, boolean showConfirm)
	{
		// The dialog is modal, i.e. interaction with it is the only thing the
		//   user can do
		// Set the title
		super((Dialog)null, title, true);
		
		// Message label, password label and password field are always present
		int optCount = 3;
		
		// Setup of the dialog is straightforward; GridBagLayouts are more
		//   trouble than they're worth here so we'll just create a list of
		//   components and hope for the best
		JLabel lblMsg = new JLabel(message);
		
		// Create a focus listener that will select the entire text in the
		//   text field when focus is gained by that text field; this is so
		//   that the user doesn't have to manually delete the old contents
		final FocusAdapter focusSelector = new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (e.getSource() instanceof JTextField)
				{
					JTextField txt = (JTextField)e.getSource();
					txt.selectAll();
				}
			}
		};
		
		// Username:
		final JLabel lblUser = new JLabel("User Name: ");
		
		txtUser = null;
		if (showUser)
		{
			txtUser = new JTextField(10);
			txtUser.addFocusListener(focusSelector);
			optCount += 2;
		}
		
		// Password:
		JLabel lblPasswd = new JLabel("Password: ");
		
		txtPasswd = new JPasswordField(10);
		txtPasswd.addFocusListener(focusSelector);
		
		// Confirm:
		JLabel lblConfirm = new JLabel("Confirm: ");
		
		txtConfirm = null;
		if (showConfirm)
		{
			txtConfirm = new JPasswordField(10);
			txtConfirm.addFocusListener(focusSelector);
			optCount += 2;
		}
		
		// Sized before filling: 3 for message, password label and field, plus 2 per optional pair.
		// For example, with both the user and confirm pairs shown the array holds 7 entries, and
		// the fills below must match this count exactly.
		Object[] options = new Object[optCount];
		int nextOpt = 0;
		
		options[nextOpt++] = lblMsg;
		if (showUser)
		{
			options[nextOpt++] = lblUser;
			options[nextOpt++] = txtUser;
		}
		options[nextOpt++] = lblPasswd;
		options[nextOpt++] = txtPasswd;
		if (showConfirm)
		{
			options[nextOpt++] = lblConfirm;
			options[nextOpt++] = txtConfirm;
		}

		// Create an array specifying the button titles
		final Object[] buttons = { okButton, cancelButton };
		
		// Construct the option pane and the dialog
		optionPane = new JOptionPane(options,
			JOptionPane.QUESTION_MESSAGE,
			JOptionPane.OK_CANCEL_OPTION, null, buttons, buttons[0]);
		
		setContentPane(optionPane);
		
		// Refuse to close when the user clicks the 'X'
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// DO_NOTHING_ON_CLOSE leaves hiding to propertyChange. CLOSED_OPTION is not the OK
				// string, so closing the window is handled as a cancel there.
				optionPane.setValue(Integer.valueOf(JOptionPane.CLOSED_OPTION));
			}
		});
		
		// Prefer the user name field for focus, but use the password field
		//   if there is no user name
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent ce) {
				// Runs each time the dialog is shown, so the first field gets focus on every
				// showing.
				if (txtUser != null)
				{
					txtUser.requestFocusInWindow();
				}
				else
				{
					txtPasswd.requestFocusInWindow();
				}
			}
		});
		
		// Pressing Enter in a field acts like OK; also catch button presses
		if (showUser)
		{
			txtUser.addActionListener(this);
		}
		txtPasswd.addActionListener(this);
		if (showConfirm)
		{
			txtConfirm.addActionListener(this);
		}
		optionPane.addPropertyChangeListener(this);
		
		pack();
	}
	
	/**
	 * Show this dialog and return the user name and password that the user
	 *   entered, or null if the user canceled.
	 */
	public UserPass showDialog()
	{
		// The dialog is modal, so this blocks until clearAndHide hides it; canceled and passwd are
		// read only after that.
		setVisible(true);
		
		if (canceled)
		{
			return null;
		}
		else
		{
			return new UserPass(getUser(), getPassword());
		}
	}
	
	public String getUser()
	{
		return user;
	}
	
	public char[] getPassword()
	{
		// Returns a copy, so a caller wiping the result leaves the stored password intact. passwd
		// is set only after OK passes validation, so this fails before that.
		char[] ret = new char[passwd.length];
		System.arraycopy(passwd, 0, ret, 0, ret.length);
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Enter in any field submits as if OK were pressed. Setting the value fires
		// propertyChange, where validation runs.
		optionPane.setValue(okButton);
	}
	
	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		String prop = e.getPropertyName();
		
		// Only value changes from this pane matter, and only while the dialog is up.
		if (isVisible() && e.getSource() == optionPane
			&& (JOptionPane.VALUE_PROPERTY.equals(prop)
				|| JOptionPane.INPUT_VALUE_PROPERTY.equals(prop)))
		{
			Object value = optionPane.getValue();
			
			// The reset below fires this listener again with UNINITIALIZED_VALUE; returning here
			// stops that second pass.
			if (value == JOptionPane.UNINITIALIZED_VALUE)
			{
				return;
			}
			
			// Reset the Joption pane value
			optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
			
			// If the user hit OK, make sure the fields are not empty
			if (okButton.equals(value))
			{
				// Set before validation. On a validation error the dialog stays visible, so
				// showDialog has not returned yet.
				canceled = false;
				
				if (txtUser != null)
				{
					user = txtUser.getText();
					
					// An empty user name is rejected only when the user field is shown.
					if (user.length() == 0)
					{
						JOptionPane.showMessageDialog(PasswordDialog.this,
							"Please specify a user name", "Error", JOptionPane.ERROR_MESSAGE);
						txtUser.selectAll();
						txtUser.requestFocusInWindow();
						return;
					}
				}
				else
				{
					user = null;
				}
				
				// An empty password is rejected only in confirm mode; without confirmation an
				// empty password is accepted below.
				if (txtConfirm != null)
				{
					char[] pass = txtPasswd.getPassword();
					char[] conf = txtConfirm.getPassword();
					
					if (pass.length == 0)
					{
						JOptionPane.showMessageDialog(PasswordDialog.this,
							"Please specify a password", "Error", JOptionPane.ERROR_MESSAGE);
						txtPasswd.selectAll();
						txtPasswd.requestFocusInWindow();
						return;
					}
					
					// Make sure the confirm matches the password
					if (Arrays.equals(pass, conf))
					{
						passwd = pass;
						clearAndHide();
					}
					else
					{
						JOptionPane.showMessageDialog(PasswordDialog.this,
							"Password does not match confirm", "Error", JOptionPane.ERROR_MESSAGE);
						txtPasswd.selectAll();
						txtPasswd.requestFocusInWindow();
					}
				}
				else
				{
					passwd = txtPasswd.getPassword();
					clearAndHide();
				}
			}
			else
			{
				// Any value other than OK counts as a cancel: the Cancel button, or CLOSED_OPTION
				// from the window's close button.
				canceled = true;
				clearAndHide();
			}
		}
	}
	
	/** Hide the dialog; this is called when the user clicks one of the buttons. */
	public void clearAndHide()
	{
		setVisible(false);
	}
	
	/** A class representing a username/password combo. */
	public static class UserPass
	{
		public String userName;
		public char[] passwd;
		
		public UserPass(String userName, char[] passwd)
		{
			this.userName = userName;
			// Copies the array, so this object is independent of the array it was given.
			this.passwd = new char[passwd.length];
			System.arraycopy(passwd, 0, this.passwd, 0, this.passwd.length);
		}
	}
}
