package com.evrerix.GUI;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A user login dialog
 */
@SuppressWarnings("serial")
public class LoginDialog
extends JDialog
implements ActionListener
{
	/**
	 * Simple interface that the caller should implement in order to let the
	 * user set various options.
	 */
	public interface OptionsDialog
	{
		/**
		 * Receives the current options, which may be null. Its return value replaces them.
		 */
		public Object showDialog(Object currentOptions);
	}
	
	// Useful constants
	/**
	 * The user cancelled the dialog.
	 */
	public static final int CANCEL_OPTION = 0;
	
	/**
	 * The user confirmed the entered data.
	 */
	public static final int OKAY_OPTION = 1;
	
	private JTextField txtUsername;
	private JTextField txtPassword;
	private JTextField txtServer;
	
	private JButton btnOkay;
	private JButton btnOptions;
	private JButton btnCancel;
	
	/**
	 * Starts at 0, which is CANCEL_OPTION, until Okay is pressed.
	 */
	private int status;
	/**
	 * Cached values, updated only by the setters and by Okay. Cancel leaves them as they were.
	 */
	private String username;
	private String password;
	private String server;
	private OptionsDialog optionsDialog;
	private Object options;
	
	public LoginDialog(String title)
	{
		this(title, null);
	}
	
	public LoginDialog(String title, OptionsDialog optDialog)
	{
		// Modal with no owner, so showDialog blocks until a button hides the dialog.
		super((Dialog)null, title, true);
		
		optionsDialog = optDialog;
		options = null;
		
		// Closing the window goes through Cancel, so status and disposal follow the same path.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent wev)
			{
				/* Click the cancel button */
				btnCancel.doClick();
			}
		});
		
		// Each will have a describing label (left aligned) and a text field
		setLayout(new BorderLayout());
		
		JPanel padding = new JPanel();
		// One column, with as many rows as there are fields.
		padding.setLayout(new GridLayout(0, 1));
		add(padding, BorderLayout.CENTER);
		
		// If the user presses enter on any of the text fields, act as if they
		// had clicked the okay button
		final ActionListener enterListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent aev)
			{
				btnOkay.doClick();
			}
		};
		
		// When a text field gains focus, select its contents
		FocusAdapter selectionHandler = new FocusAdapter()
		{
			// The cast holds because this handler is registered only on text fields.
			@Override
			public void focusGained(FocusEvent fev)
			{
				((JTextField)fev.getSource()).selectAll();
			}
		};
		
		// Display a username field
		JPanel holder = new JPanel();
		holder.setLayout(new FlowLayout(FlowLayout.LEFT));
		padding.add(holder);
		
		holder.add(new JLabel("Name: "));
		
		txtUsername = new JTextField(10);
		txtUsername.addActionListener(enterListener);
		txtUsername.addFocusListener(selectionHandler);
		holder.add(txtUsername);
		
		// Display a password field
		holder = new JPanel();
		holder.setLayout(new FlowLayout(FlowLayout.LEFT));
		padding.add(holder);
		
		holder.add(new JLabel("Password: "));
		
		txtPassword = new JPasswordField(10);
		txtPassword.addActionListener(enterListener);
		txtPassword.addFocusListener(selectionHandler);
		holder.add(txtPassword);
		
		// Display a server field
		holder = new JPanel();
		holder.setLayout(new FlowLayout(FlowLayout.LEFT));
		padding.add(holder);
		
		holder.add(new JLabel("Server: "));
		
		txtServer = new JTextField(10);
		txtServer.addActionListener(enterListener);
		txtServer.addFocusListener(selectionHandler);
		holder.add(txtServer);
		
		// Show buttons on the bottom
		padding = new JPanel();
		padding.setLayout(new FlowLayout());
		add(padding, BorderLayout.SOUTH);
		
		btnOkay = new JButton("Okay");
		btnOkay.addActionListener(this);
		padding.add(btnOkay);
		
		btnOptions = new JButton("Options");
		
		// The button gets a listener and a place on screen only when an options dialog exists, so
		// the btnOptions branch never sees a null optionsDialog.
		if(optionsDialog != null)
		{
			btnOptions.addActionListener(this);
			padding.add(btnOptions);
		}
		
		btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(this);
		padding.add(btnCancel);
		
		pack();
	}
	
	public int showDialog()
	{
		setVisible(true);
		return status;
	}
	
	// So we can push default information out to the call
	public String getUsername()
	{
		return username;
	}
	
	public void setUsername(String username)
	{
		// Sets both the field and the cached value, so getUsername returns it even if the dialog
		// is cancelled.
		txtUsername.setText(username);
		this.username = username;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String password)
	{
		txtPassword.setText(password);
		this.password = password;
	}
	
	public String getServer()
	{
		return server;
	}
	
	public void setServer(String server)
	{
		txtServer.setText(server);
		this.server = server;
	}
	
	public Object getOptions()
	{
		return options;
	}
	
	public void setOptions(Object options)
	{
		this.options = options;
	}
	
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		if(ev.getSource() == btnOkay)
		{
			username = txtUsername.getText();
			password = txtPassword.getText();
			server = txtServer.getText();
			
			status = OKAY_OPTION;
			
			// Hide the dialog
			setVisible(false);
			dispose();
		}
		else if(ev.getSource() == btnOptions)
		{
			// Runs while this dialog stays open, and the returned value replaces the current
			// options.
			options = optionsDialog.showDialog(options);
		}
		else if(ev.getSource() == btnCancel)
		{
			status = CANCEL_OPTION;
			
			setVisible(false);
			dispose();
		}
		else
			throw new IllegalArgumentException("Unexpected source of action event: " +
				ev.getSource());
	}
}
