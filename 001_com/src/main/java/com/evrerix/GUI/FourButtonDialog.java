/*
 * Shows a modal dialog with a message, three option buttons and a cancel button. showDialog()
 * blocks until a button press, or closing the window, reaches actionPerformed, which records the
 * matching constant in status and hides the dialog; showDialog() then returns that value.
 */
package com.evrerix.GUI;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A simple dialog with buttons.
 */
@SuppressWarnings("serial")
public class FourButtonDialog
	extends JDialog
	implements ActionListener
{
	public static final int OPTION1 = 1;
	public static final int OPTION2 = 2;
	public static final int OPTION3 = 3;
	public static final int CANCELED = 4;

	private JButton btn1, btn2, btn3, btnCancel;
	/**
	 * Written by actionPerformed on the event thread before the dialog hides, and read by
	 * showDialog() once the modal wait ends.
	 */
	private int status;

	public FourButtonDialog(String title,
			String message,
			String option1,
			String option2,
			String option3,
			String cancel)
	{
		// A null owner with modal set to true makes setVisible(true) in showDialog() block until
		// the dialog is hidden.
		super((Dialog)null, title, true);

		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing with the window's X goes through the cancel button's click, so it
				// returns CANCELED.
				btnCancel.doClick();
			}
		});

		setLayout(new BorderLayout(5, 5));

		JLabel lbl = new JLabel(message);
		add(lbl, BorderLayout.NORTH);

		JPanel pnl = new JPanel();
		pnl.setLayout(new FlowLayout());
		add(pnl, BorderLayout.SOUTH);

		btn1 = new JButton(option1);
		btn1.addActionListener(this);
		pnl.add(btn1);

		btn2 = new JButton(option2);
		btn2.addActionListener(this);
		pnl.add(btn2);

		btn3 = new JButton(option3);
		btn3.addActionListener(this);
		pnl.add(btn3);

		btnCancel = new JButton(cancel);
		btnCancel.addActionListener(this);
		pnl.add(btnCancel);

		pack();
	}

	// Returns a value from the static constants
	public int showDialog() {
		setVisible(true);

		return status;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == btn1) {
			status = OPTION1;
		}
		else if(e.getSource() == btn2) {
			status = OPTION2;
		}
		else if(e.getSource() == btn3) {
			status = OPTION3;
		}
		else if(e.getSource() == btnCancel) {
			status = CANCELED;
		}
		else {
			throw new IllegalArgumentException(
					"Unexpected source of action event: " + e.getSource());
		}

		// Hiding the dialog ends the blocking setVisible(true) call in showDialog().
		setVisible(false);
		dispose();
	}
}
