package com.evrerix.GUI;

import com.evrerix.util.DependencyGraph.DependencyGraph;
import com.evrerix.util.DependencyGraph.DependencySatisfactionEvent;
import com.evrerix.util.DependencyGraph.DependencySatisfactionListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * <p>A window for managing the displays of a bunch of actions that may take some
 * time to execute.</p>
 *
 * <p>This window makes a couple of assumptions: First, it assumes that it will be
 * working with Actions that may take minutes to execute; as such, it puts itself in
 * modal mode while performing all actions; second, it assumes that it may have
 * per-action progress indicators, and that it should display those for each
 * action.</p>
 *
 * @param <E> the element type for the actions
 */
@SuppressWarnings("serial")
public class ActionWindow<E>
	extends JDialog
	implements ActionListener, DependencySatisfactionListener<E>
{
	/**
	 * An interface by which the ActionWindow can instruct the Actions to do their jobs.
	 */
	public interface ActionTaker {
		/**
		 * Run a particular action against a particular item, updating an
		 * ActionItem as you proceed.  Take care to account for the possibility of
		 * being canceled at any point.
		 *
		 * @param item the item to run the action against
		 * @param ui the UI to update with status information
		 */
		public void run(Object item, ActionWindow<?>.ActionItem ui);

		/**
		 * Cancel the process of running an action against an item.  Take care to
		 * undo any progress you hope to undo.
		 *
		 * @param item the item being acted upon
		 * @param ui the UI to update with status information
		 */
		public void cancel(Object item, ActionWindow<?>.ActionItem ui);
	}

	// Since we're doing some weird stuff with threads, synchronize the few places that
	//   modify the panel
	private Object l_pnlMain = new Object();

	// In order to determine when everything is complete, and to choose the order in
	//   which to run Actions, we need to remember the setup of the actions as well as
	//   the Actions themselves
	private DependencyGraph<E> deps;
	private ActionTaker action;

	private JPanel pnlMain;
	private JButton btnOkay, btnCancel;

	// We'll keep track of the items corresponding to their ActionItems
	private Hashtable<E, ActionItem> actionItems;

	// The items being completed (to detect the end point)
	private Set<E> running;

	// Did the user click Cancel?
	private volatile boolean canceled = false;

	/**
	 * initialItem is treated as already performed: it gets no ActionItem and is satisfied before
	 * the dialog is shown.
	 */
	public ActionWindow(DependencyGraph<E> deps, E initialItem,
		String title, ActionTaker action)
	{
		super((Dialog)null, title, true);

		// We can close it easily if we need to, but when the user clicks 'X' before
		//   everything has finished we want to cancel it
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Go through the exact same steps
				actionPerformed(new ActionEvent(btnOkay.isEnabled() ? btnOkay : btnCancel, 0, ""));
			}
		});

		this.deps = deps;
		this.action = action;

		// Build the window
		setLayout(new BorderLayout());

		// Create a panel with enough grid rows to hold all of the items
		pnlMain = new JPanel();
		// Zero rows lets the grid grow with the ActionItems actually added, one row each.
		pnlMain.setLayout(new GridLayout(0, 1));

		// Create an ActionItem for each of the other items and put it on the panel
		actionItems = new Hashtable<E, ActionItem>();
		for(E item : deps.getAllItems()) {
			// The initial item counts as already performed and gets no ActionItem
			if(item == initialItem) continue;

			ActionItem ai = new ActionItem(item);

			actionItems.put(item, ai);
			pnlMain.add(ai);
		}

		// Put the panel in a scrolled area
		add(new JScrollPane(pnlMain,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
			BorderLayout.CENTER);

		// Now create the two buttons and place those below on their own panel
		JPanel pnlButtons = new JPanel();
		add(pnlButtons, BorderLayout.SOUTH);
		pnlButtons.setLayout(new FlowLayout());

		btnOkay = new JButton("OK");
		btnOkay.setEnabled(false);
		btnOkay.addActionListener(this);

		btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(this);

		pnlButtons.add(btnOkay);
		pnlButtons.add(btnCancel);

		// We want to handle Cancel when the user hits X
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// Start items as their dependencies become satisfied
		deps.addDependencySatisfactionListener(this);

		// Grab all of the starting items
		running = deps.getStartingItems();

		// Mark the initial item as already performed
		if(initialItem != null) {
			// running must be assigned above first: if satisfy() notifies listeners,
			// dependencySatisfied() locks on running and adds to it. The initial item leaves
			// running here, or items that finish before showDialog() never see the count reach 0.
			synchronized(running) {
				deps.satisfy(initialItem);
				running.remove(initialItem);
			}
		}

		pack();
	}

	/**
	 * Starts every starting item that is still unsatisfied, then blocks in setVisible() while the
	 * dialog stays modal.
	 */
	public void showDialog() {
		// Fire off all of the current ones
		synchronized(running) {
			Iterator<E> it = running.iterator();
			while(it.hasNext()) {
				E e = it.next();

				// Items that already finished are satisfied and take the remove branch; the
				// initial item left running in the constructor.
				if(!deps.isSatisfied(e)) {
					// Start the item running
					actionItems.get(e).start();
				}
				else {
					// Already satisfied, so we don't need to wait for it
					it.remove();
				}
			}
		}

		// This dialog is modal while the actions run
		setVisible(true);
	}

	private void moveToTop(ActionItem ai) {
		synchronized(l_pnlMain) {
			pnlMain.remove(ai);
			pnlMain.add(ai, 0);

			pack();
			repaint();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == btnOkay) {
			clearAndHide();
		}
		else if(e.getSource() == btnCancel) {
			// A second Cancel, including one from closing the window, only warns while
			// cancellation is in progress.
			if(canceled) {
				// User should wait for the canceling to actually finish before trying
				//   again
				JOptionPane.showMessageDialog(this,
					"Please wait until all actions report that they have been" +
					" canceled.", "Wait", JOptionPane.WARNING_MESSAGE);
				return;
			}

			// Set before the loop so dependencySatisfied() stops starting new items and
			// updateWaitingStatus() stops relabeling.
			canceled = true;
			btnCancel.setEnabled(false);

			// Cancel each ActionItem; one that has been started will request a
			//   cancellation, one that has not will simply be displayed as canceled
			Enumeration<E> min = actionItems.keys();
			while(min.hasMoreElements()) {
				E key = min.nextElement();

				ActionItem ui = actionItems.get(key);
				ui.updateCanceledStatus();
			}

			// Keep the window open without blocking the rest of the program, so the
			//   user can watch the statuses
			makeModeless();
		}
	}

	/**
	 * Called on the event thread, both from Cancel and after the last item finishes.
	 */
	public void makeModeless() {
		setModalityType(ModalityType.MODELESS);

		// The new modality only takes effect when the dialog is shown again
		setVisible(false);
		setVisible(true);
		toFront();
	}

	@Override
	public void dependencySatisfied(DependencySatisfactionEvent<E> e) {
		// Only events from the graph this window was built on are accepted; any other source
		// throws.
		if(e.getSource() == deps) {
			// Nothing new starts after Cancel, and an item that is already satisfied is not run
			// again.
			if(!canceled && !deps.isSatisfied(e.getItem())) {
				// The item is ready to run
				synchronized(running) {
					running.add(e.getItem());
				}
				actionItems.get(e.getItem()).start();
			}
		}
		else {
			throw new IllegalArgumentException("Unexpected source of dependency" +
				" satisfaction event");
		}
	}

	public void clearAndHide() {
		// After this, further satisfaction events no longer start items through this window.
		deps.removeDependencySatisfactionListener(this);

		// Hide ourselves from the presence of the user
		setVisible(false);
	}

	/**
	 * Represents an Action that the ActionWindow is managing, maintains the information
	 * that the UI needs to display about that action as well, so that the UI can be
	 * updated in the Action thread.
	 */
	public class ActionItem
		extends JPanel
		implements Runnable, StatusUI
	{
		private E item;
		private JLabel lblName, lblMessage, lblStatus;

		private boolean started = false;

		public ActionItem(E item) {
			this.item = item;

			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			setLayout(gb);

			c.ipady = 4;

			// The item name
			lblName = new JLabel(item.toString());
			c.ipadx = 5;
			gb.setConstraints(lblName, c);
			add(lblName);

			// Now the status
			c.gridwidth = GridBagConstraints.REMAINDER;
			lblStatus = new JLabel("");
			// The "Waiting for" text is set later on the event thread, not immediately.
			updateWaitingStatus();
			gb.setConstraints(lblStatus, c);
			add(lblStatus);

			// The optional status message
			lblMessage = new JLabel("");
			c.ipadx = 0;

			gb.setConstraints(lblMessage, c);
			add(lblMessage);

			// Just a preferred size, the layout manager will make it whatever it wants
			//   anyway
			setPreferredSize(new Dimension(450, 34));
		}

		public void start() {
			// Once started is set, further calls do nothing, so showDialog() and
			// dependencySatisfied() can both call this.
			if(!started) {
				started = true;

				// Run the Action in a new thread, while returning to the user
				Thread t = new Thread(this, "ActionItem:" + item.toString());
				t.start();
			}
		}

		@Override
		public void run() {
			// Update the status, then perform the action
			lblStatus.setText("Status: Running");

			// Runs on this item's own thread and returns when the ActionTaker finishes or gives up
			// after a cancel.
			action.run(item, this);

			int running_count;

			// Removal, satisfy() and size() share one lock: dependents started by satisfy()
			// re-enter it and join running before the count is read, so only the truly last item
			// sees 0.
			synchronized(running) {
				// Take this item out of the run queue and mark it complete
				running.remove(item);
				deps.satisfy(item);

				// See if we need to end the ActionWindow
				running_count = running.size();
			}

			// If we are running no items, then we are done
			if(running_count == 0) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Let the user confirm with OK
						btnOkay.setEnabled(true);
						btnCancel.setEnabled(false);

						makeModeless();
					}
				});
			}
			else {
				// Some items should now be waiting for a different dependency,
				//   update them
				Enumeration<E> min = actionItems.keys();
				while(min.hasMoreElements()) {
					E key = min.nextElement();

					// If this one has been satisfied, then it isn't waiting for us
					if(deps.isSatisfied(key)) continue;

					ActionItem ai = actionItems.get(key);
					ai.updateWaitingStatus();
				}
			}
		}

		public void updateWaitingStatus() {
			// Items that are started or canceled keep the label they already have.
			if(!started && !canceled) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						lblStatus.setText("Waiting for " +
							deps.getFirstUnsatisfiedDependency(item));
					}
				});
			}
		}

		public void updateCanceledStatus() {
			// An item that never started is only relabeled; a started one is canceled by the
			// ActionTaker on the calling thread.
			if(!started) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						lblStatus.setText("Canceled");
						lblStatus.setForeground(Color.RED);
					}
				});
			}
			else {
				// Ask the ActionTaker to cancel the running action
				action.cancel(item, this);
			}
		}

		@Override
		public void updateState(final String msg) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					lblStatus.setText("Status: " + msg);
					// Freezing the current size as preferred makes pack() lay out the new text
					// without resizing the window.
					ActionWindow.this.setPreferredSize(ActionWindow.this.getSize());
					pack();
					repaint();
				}
			});
		}

		@Override
		public void updateMessage(final String msg) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					lblMessage.setText(msg);
					ActionWindow.this.setPreferredSize(ActionWindow.this.getSize());
					pack();
					repaint();
				}
			});
		}

		@Override
		public void updateColor(final Color c) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					lblStatus.setForeground(c);
					repaint();
				}
			});
		}
	}
}
