package com.evrerix.GUI;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A dialog that lets the user select from a list of items. Only works as a
 * modal dialog. Call showDialog() and then getChoice() to obtain the item
 * that the user selected.
 */
@SuppressWarnings("serial")
public class ListChooserDialog
extends JDialog
implements ActionListener
{
	/**
	 * The user cancelled the dialog.
	 */
	public static final int CANCEL_OPTION = 0;
	
	/**
	 * The user confirmed a choice.
	 */
	public static final int OKAY_OPTION = 1;
	
	private JList lstChoices;
	private JButton btnOkay;
	private JButton btnCancel;
	private Object choice;
	/**
	 * Starts at 0, which is CANCEL_OPTION.
	 */
	private int status;
	
	public ListChooserDialog(List<? extends Object> rooms, String title)
	{
		// Modal with no owner, so setVisible(true) in showDialog blocks until actionPerformed
		// hides the dialog.
		super((Dialog)null, title, true);
		
		// Closing the window is routed through Cancel so that status is set the same way.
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
		
		setLayout(new BorderLayout());
		
		// Create a list of choices
		Object[] choices;
		
		// The copy is taken under the list's own lock, which covers lists wrapped by
		// Collections.synchronizedList. Later changes to the list do not reach the dialog.
		synchronized(rooms)
		{
			choices = rooms.toArray(new Object[rooms.size()]);
		}
		
		lstChoices = new JList(choices);
		// Preselecting the first item lets Okay or Enter return a choice at once. With an empty
		// list the choice is null.
		if(choices.length > 0)
			lstChoices.setSelectedIndex(0);
		
		// When double-clicked, this dialog behaves as if the OK button had
		// been pressed
		lstChoices.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent ev)
			{
				int clicks = ev.getClickCount();
				
				if(clicks == 2)
					btnOkay.doClick();
			}
		});
		
		// Enter acts like the Okay button, Escape like the Cancel button
		lstChoices.addKeyListener(new KeyListener()
		{
			@Override
			public void keyPressed(KeyEvent ev)
			{
				if(ev.getKeyCode() == KeyEvent.VK_ENTER)
				{
					// Same as the double-click
					btnOkay.doClick();
				}
				else if(ev.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					// Same as the cancel
					btnCancel.doClick();
				}
			}
			
			@Override
			public void keyReleased(KeyEvent ev)
			{}
			
			@Override
			public void keyTyped(KeyEvent ev)
			{}
		});
		
		// Put the list in a scroll pane to aid visibility
		add(new JScrollPane(lstChoices), BorderLayout.CENTER);
		
		// Buttons on the right
		JPanel east = new JPanel();
		east.setLayout(new GridLayout(0, 1));
		add(east, BorderLayout.EAST);
		
		JPanel okP = new JPanel();
		okP.setLayout(new FlowLayout());
		east.add(okP);
		btnOkay = new JButton("Okay");
		btnOkay.addActionListener(this);
		okP.add(btnOkay);
		
		JPanel cnP = new JPanel();
		cnP.setLayout(new FlowLayout());
		east.add(cnP);
		btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(this);
		cnP.add(btnCancel);
		
		pack();
	}
	
	public int showDialog()
	{
		setVisible(true);
		
		// Reached only after the dialog has been hidden.
		return status;
	}
	
	/**
	 * Get the Object that the user selected.
	 * 
	 * @return The Object that the user selected.
	 */
	public Object getChoice()
	{
		return choice;
	}
	
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		if(ev.getSource() == btnOkay)
		{
			choice = lstChoices.getSelectedValue();
			status = OKAY_OPTION;
			
			setVisible(false);
			dispose();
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
