package com.evrerix.Example;

import com.evrerix.Station.BussedConnection;
import com.evrerix.Station.IOStation;
import com.evrerix.Station.IOStationUI;
import com.evrerix.Station.MessageDispatcher;
import com.evrerix.Station.TransportMethod;
import com.evrerix.UDR.UDRLink;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Vector;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** This app positions and starts an IOStation. */
public class IOStationGUI extends Frame implements IOStationUI, MouseListener,
        ChangeListener {
    // Some constants
    public Color Discrete_Background = Color.BLACK;
    public Color Discrete_Off = new Color(128, 0, 0);
    public Color Discrete_On = new Color(255, 0, 0);

    // Variables for the bus stuff
    public int busType;
    /**
     * Public so a BusListener can read them from the station passed to busChanged. Both stay 0
     * until a register label is clicked.
     */
    public short busIndex;
    private Vector<BusListener> busListeners = new Vector<BusListener>();

    // State variables
    private IOStation myStation;
    /**
     * Entries are filled by the layout loops in the constructor.
     */
    private DiscreteValue[] dIn, dOut;
    private AnalogValue[] aIn, aOut;

    private Panel pnlMain;

    /** Parse the command line and start an IOStationGUI. */
    public static void main(String[] args) throws IOException {
        // Stays null for eth, so only the local loop link is registered.
        UDRLink link = null;

        int a = 0;
        if (args.length < 6) {
            usage();
            System.exit(1);
            return;
        }
        // eth takes no address, so the five numbers start one position earlier than for com.
        if (args[a].equalsIgnoreCase("com")) {
            // Serial connection
            a++;

            String portAddr = args[a++];

            link = new UDRLink(TransportMethod.Serial, portAddr);
        }
        else if (args[a].equalsIgnoreCase("eth")) a++;
        else {
            usage();
            System.exit(1);
            return;
        }

        if (args.length < a + 5) {
            usage();
            System.exit(1);
            return;
        }

        short myID = Short.parseShort(args[a++]);
        short discreteInCount = Short.parseShort(args[a++]);
        short discreteOutCount = Short.parseShort(args[a++]);
        short analogInCount = Short.parseShort(args[a++]);
        short analogOutCount = Short.parseShort(args[a++]);

        // Launch the station
        MessageDispatcher dispatcher =
                MessageDispatcher.getDispatcher();
        // Set up a local UDPLoop link
        UDRLink loop = new UDRLink(TransportMethod.UDPLoop, "localhost");
        dispatcher.registerHandler(loop);

        // Set up the real link
        if (link != null) dispatcher.registerHandler(link);

        // Passes useUI true, so the window is shown.
        new IOStationGUI(true, dispatcher, myID, discreteInCount, discreteOutCount,
                analogInCount, analogOutCount);
    }

    /** Output an error message and usage guide to screen. */
    public static void usage() {
        System.err.println(
                "Usage: IOStationGUI {com|eth} [<address>] <myID> <discretesIn> <discretesOut> <analogsIn> <analogsOut>");
        System.err.println("com:  <address> is the path to the com port (required)");
        System.err.println("eth:  do not pass <address>");
        System.err.println("<myID>         is the ID of this station");
        System.err.println("<discretesIn>  is the number of discrete input registers");
        System.err.println("<discretesOut> is the number of discrete output registers");
        System.err.println("<analogsIn>    is the number of analog input registers");
        System.err.println("<analogsOut>   is the number of analog output registers");
    }

    /** Set up a GUI for an IOStation with the specified parameters. */
    public IOStationGUI(boolean useUI, MessageDispatcher dispatcher, short myID,
            short discreteInCount, short discreteOutCount, short analogInCount,
            short analogOutCount) {
        // Create the simulated registers
        dIn = new DiscreteValue[discreteInCount];
        dOut = new DiscreteValue[discreteOutCount];
        aIn = new AnalogValue[analogInCount];
        aOut = new AnalogValue[analogOutCount];

        // Set up the main panel with a label for each type and eight slots per row
        // Avoid adding empty rows to prevent wasting space
        pnlMain = new Panel();
        int rowCount = 0;
        int columnCount = 0;

        // Each register type needs one row per full 8 plus one for any remainder. Counts 10, 3, 0
        // and 0 give 1+1 plus 0+1, so 3 rows.
        rowCount += (discreteInCount / 8) + (discreteOutCount / 8) + (analogInCount / 8) +
                (analogOutCount / 8);

        if (discreteInCount % 8 > 0) rowCount++;
        if (discreteOutCount % 8 > 0) rowCount++;
        if (analogInCount % 8 > 0) rowCount++;
        if (analogOutCount % 8 > 0) rowCount++;

        // Double the rowCount, one row for the nums, and one for the boxes
        rowCount *= 2;

        // Select the column count based on the largest item
        if (discreteInCount >= 8) columnCount = 8;
        // Any count of 8 or more fixes the slot width at 8. Otherwise the widest remainder wins.
        if (discreteOutCount >= 8) columnCount = 8;
        if (analogInCount >= 8) columnCount = 8;
        if (analogOutCount >= 8) columnCount = 8;

        // Otherwise, we still might fit in one row
        if (columnCount < (discreteInCount % 8)) columnCount = discreteInCount % 8;
        if (columnCount < (discreteOutCount % 8)) columnCount = discreteOutCount % 8;
        if (columnCount < (analogInCount % 8)) columnCount = analogInCount % 8;
        if (columnCount < (analogOutCount % 8)) columnCount = analogOutCount % 8;

        // And make room for the label in the first column of each box
        // Yes, this is on the int after finding the max; if you read the code above, you'll
        // see why
        if (columnCount > 0) columnCount++;

        // Oops... No items
        if (rowCount == 0 || columnCount == 0) return;

        // Counts 10, 3, 0 and 0 give GridLayout(6, 9): 3 rows doubled, and 8 slots plus the label
        // column. With no registers at all, the constructor returned above, so no IOStation is
        // created and no window appears. Every row below must add exactly columnCount cells to
        // keep the grid aligned.
        pnlMain.setLayout(new GridLayout(rowCount, columnCount));

        // Add in each type of item

        if (discreteInCount > 0) {
            // The first cell of a type's first row is its label, and later rows start with an
            // empty panel. Discrete and analog sections share the labels "Input" and "Output".
            pnlMain.add(new Label("Input"));

            int base = 0;

            while (discreteInCount > 0) {
                // Add the numbers
                int i = 0;
                for (; i < 8 && i < discreteInCount; i++) {
                    // Registers are created here, so before this loop the array holds only nulls.
                    dIn[i + base] = new DiscreteValue(i + base, false);
                    // The label text is 1-based, so register 0 shows "1". The label carries its
                    // register so a click can set busType and busIndex.
                    ValueLabel num = new ValueLabel("" + (i + base + 1), dIn[i + base]);
                    num.addMouseListener(this);

                    pnlMain.add(num);
                }

                // Pad with empty space
                for (; i < (columnCount - 1); i++)
                    pnlMain.add(new Panel());

                // Place an empty panel to the left of the boxes
                pnlMain.add(new Panel());

                // Add the boxes
                for (i = 0; i < 8 && i < discreteInCount; i++) {
                    // Only discrete input boxes listen for clicks. Output boxes cannot be toggled.
                    dIn[i + base].addMouseListener(this);
                    pnlMain.add(dIn[i + base]);
                }

                // Pad with empty space
                for (; i < (columnCount - 1); i++)
                    pnlMain.add(new Panel());

                // Next row
                base += 8;
                // Counts down 8 per row, so 10 registers give rows of 8 and 2.
                discreteInCount -= 8;

                // The next row needs an empty first cell in place of the label.
                if (discreteInCount > 0) pnlMain.add(new Panel());
            }
        }

        if (discreteOutCount > 0) {
            pnlMain.add(new Label("Output"));

            int base = 0;

            while (discreteOutCount > 0) {
                // Add the numbers
                int i = 0;
                for (; i < 8 && i < discreteOutCount; i++) {
                    dOut[i + base] = new DiscreteValue(i + base, true);
                    ValueLabel num = new ValueLabel("" + (i + base + 1), dOut[i + base]);
                    num.addMouseListener(this);

                    pnlMain.add(num);
                }

                // Pad with empty space
                for (; i < (columnCount - 1); i++)
                    pnlMain.add(new Panel());

                // Place an empty panel to the left of the boxes
                pnlMain.add(new Panel());

                // Add the boxes
                for (i = 0; i < 8 && i < discreteOutCount; i++) {
                    pnlMain.add(dOut[i + base]);
                }

                // Pad with empty space
                for (; i < (columnCount - 1); i++)
                    pnlMain.add(new Panel());

                // Next row
                base += 8;
                discreteOutCount -= 8;

                if (discreteOutCount > 0) pnlMain.add(new Panel());
            }
        }

        if (analogInCount > 0) {
            pnlMain.add(new Label("Input"));

            int base = 0;

            while (analogInCount > 0) {
                // Add the numbers
                int i = 0;
                for (; i < 8 && i < analogInCount; i++) {
                    aIn[i + base] = new AnalogValue(i + base, false);
                    ValueLabel num = new ValueLabel("" + (i + base + 1), aIn[i + base]);
                    num.addMouseListener(this);

                    pnlMain.add(num);
                }

                // Pad with empty space
                for (; i < (columnCount - 1); i++)
                    pnlMain.add(new Panel());

                // Place an empty panel to the left of the boxes
                pnlMain.add(new Panel());

                // Add the boxes
                for (i = 0; i < 8 && i < analogInCount; i++) {
                    // Only analog input spinners report edits back. Output spinners use
                    // NoChangeModel and get no listener here.
                    aIn[i + base].addChangeListener(this);
                    pnlMain.add(aIn[i + base]);
                }

                // Pad with empty space
                for (; i < (columnCount - 1); i++)
                    pnlMain.add(new Panel());

                // Next row
                base += 8;
                analogInCount -= 8;

                if (analogInCount > 0) pnlMain.add(new Panel());
            }
        }

        if (analogOutCount > 0) {
            pnlMain.add(new Label("Output"));

            int base = 0;

            while (analogOutCount > 0) {
                // Add the numbers
                int i = 0;
                for (; i < 8 && i < analogOutCount; i++) {
                    aOut[i + base] = new AnalogValue(i + base, true);
                    ValueLabel num = new ValueLabel("" + (i + base + 1), aOut[i + base]);
                    num.addMouseListener(this);

                    pnlMain.add(num);
                }

                // Pad with empty space
                for (; i < (columnCount - 1); i++)
                    pnlMain.add(new Panel());

                // Place an empty panel to the left of the boxes
                pnlMain.add(new Panel());

                // Add the boxes
                for (i = 0; i < 8 && i < analogOutCount; i++) {
                    pnlMain.add(aOut[i + base]);
                }

                // Pad with empty space
                for (; i < (columnCount - 1); i++)
                    pnlMain.add(new Panel());

                // Next row
                base += 8;
                analogOutCount -= 8;

                if (analogOutCount > 0) pnlMain.add(new Panel());
            }
        }

        // Set up the station; use the array lengths, since the counts were used up above
        myStation = new IOStation(dispatcher, myID, (short)dIn.length, (short)dOut.length,
                (short)aIn.length, (short)aOut.length, this);

        // With useUI false the frame stays hidden and pnlMain is not added to it, so a caller can
        // place the panel via getMainPanel.
        if (useUI) {
            this.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // If we quit, then close the window
                    IOStationGUI.this.setVisible(false);
                    // Only the window goes away. The station and the process keep running.
                    IOStationGUI.this.dispose();
                }
            });

            this.setLayout(new GridLayout(1, 1));
            this.add(pnlMain);
            // Sized to the panel once it is in the frame
            pack();

            this.setTitle("IOStation");

            setVisible(true);
        }
    }

    /** Add a new bus listener to the list. */
    public void addBusListener(BusListener bl) {
        busListeners.add(bl);
    }

    /** Remove a bus listener from the list. */
    public void removeBusListener(BusListener bl) {
        busListeners.remove(bl);
    }

    /** Handle a mouse press on a discrete register or on a register's label.
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent e) {
        // Check to see what was clicked.

        if (e.getSource() instanceof DiscreteValue) {
            // Handle a DiscreteValue click
            DiscreteValue dv = (DiscreteValue)e.getSource();

            // If it is output, don't do anything; otherwise, toggle the input value
            if (!dv.isOutput()) {
                // The box is not changed here. It changes only when putDI(IOStation, ...) is
                // called on this UI.
                myStation.putDI(dv.getIndex(), !dv.getValue());
            }

            // A compute cycle runs for every box click, including clicks on outputs, which change
            // nothing.
            BussedConnection.compute();

            repaint();
        }
        else if (e.getSource() instanceof ValueLabel) {
            // Handle a ValueLabel click
            ValueLabel vl = (ValueLabel)e.getSource();

            if (vl.value instanceof DiscreteValue) {
                DiscreteValue dv = (DiscreteValue)vl.value;

                // Bus type: 1 = discrete input, 2 = discrete output
                if (dv.isOutput()) {
                    busType = 2;
                }
                else {
                    busType = 1;
                }

                // 0-based index
                busIndex = (short)dv.getIndex();

                fireBusChanged();
            }
            else if (vl.value instanceof AnalogValue) {
                AnalogValue av = (AnalogValue)vl.value;

                // Bus type: 3 = analog input, 4 = analog output
                if (av.isOutput()) {
                    busType = 4;
                }
                else {
                    busType = 3;
                }

                // 0-based index
                busIndex = (short)av.getIndex();

                fireBusChanged();
            }
        }
    }

    /** Just to complete the implementation */
    public void mouseEntered(MouseEvent e) {}

    /** Just to complete the implementation */
    public void mouseExited(MouseEvent e) {}

    /** Just to complete the implementation */
    public void mouseClicked(MouseEvent e) {}

    /** Just to complete the implementation */
    public void mouseReleased(MouseEvent e) {}

    /**
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() instanceof AnalogValue) {
            AnalogValue av = (AnalogValue)e.getSource();

            // Both spinner models yield Integer values in 0..65535. Masking keeps 16 bits, so
            // 65535 is stored as short -1.
            int newValue = ((Integer)av.getValue()).intValue();

            if (av.isOutput()) {
                myStation.putAO(av.getIndex(), (short)(newValue & 0x0000FFFF));
            }
            else {
                myStation.putAI(av.getIndex(), (short)(newValue & 0x0000FFFF));
            }

            // Perform a compute cycle
            BussedConnection.compute();

            // Re-packs after every analog edit.
            pack();
        }
    }

    public short getID() {
        return myStation.getID();
    }

    public IOStation getStation() {
        return myStation;
    }

    /** {@inheritDoc} */
    public void putDI(IOStation station, int idx, boolean data) {
        // Indices outside the register array are ignored, as in the other put methods.
        if (idx < 0 || idx >= dIn.length) return;
        dIn[idx].setValue(data);
    }

    /** {@inheritDoc} */
    public void putDO(IOStation station, int idx, boolean data) {
        if (idx < 0 || idx >= dOut.length) return;
        dOut[idx].setValue(data);
    }

    /** {@inheritDoc} */
    public void putAI(IOStation station, int idx, short data) {
        if (idx < 0 || idx >= aIn.length) return;
        // Shows the short as unsigned, so -1 displays as 65535.
        aIn[idx].setValue(data & 0x0000FFFF);
    }

    /** {@inheritDoc} */
    public void putAO(IOStation station, int idx, short data) {
        if (idx < 0 || idx >= aOut.length) return;
        aOut[idx].setValue(data & 0x0000FFFF);
    }

    protected void fireBusChanged() {
        for (BusListener l : busListeners) {
            l.busChanged(this);
        }
    }

    /** Access the main panel to pull out the registers. */
    public Panel getMainPanel() {
        return pnlMain;
    }

    /** A class to allow mouse events to pass all the information around with them. */
    private static class ValueLabel extends Label {
        public Object value;

        public ValueLabel(String txt, Object val) {
            super(txt);
            value = val;
        }
    }

    /** A simple canvas component to display a discrete data value. */
    private class DiscreteValue extends Canvas {
        private boolean value = false;
        private int index;
        private boolean output;

        public DiscreteValue(int idx, boolean fout) {
            super();

            index = idx;
            output = fout;
        }

        /**
         * @see java.awt.Component#paint(java.awt.Graphics)
         */
        public void paint(Graphics g) {
            // Try using a buffer strategy
            if (getBufferStrategy() == null) createBufferStrategy(2);
            // The Graphics passed in is replaced by the buffer strategy's, so drawing always goes
            // to the back buffer, and show() below makes it visible.
            g = getBufferStrategy().getDrawGraphics();

            // Fill in the background
            g.setColor(Discrete_Background);
            g.fillRect(0, 0, getWidth(), getHeight());

            // Put the appropriate circle in
            if (value) g.setColor(Discrete_On);
            else g.setColor(Discrete_Off);

            // Uses the smaller side so the circle fits, anchored at the top-left corner.
            g.fillOval(0, 0, Math.min(this.getWidth(), this.getHeight()),
                       Math.min(this.getWidth(), this.getHeight()));

            g.dispose();
            getBufferStrategy().show();
        }

        /**
         * @see java.awt.Component#update(java.awt.Graphics)
         */
        public void update(Graphics g) {
            // Calling paint directly skips the background clear done by the default update.
            this.paint(g);
        }

        public boolean getValue() {
            return value;
        }

        public void setValue(boolean v) {
            value = v;
            // Repaints so the circle reflects the new value.
            this.repaint();
        }

        public int getIndex() {
            return index;
        }

        public boolean isOutput() {
            return output;
        }
    }

    /** A class for analog values, i.e. a number. Makes things a LOT easier than creating our
     * own editor. */
    private class AnalogValue extends JSpinner {
        /**
         * Backing store for NoChangeModel. SpecialNumberModel copies it only once, as its starting
         * value of 0.
         */
        private short value = 0;
        private int index;
        private boolean output;

        public AnalogValue(int idx, boolean fout) {
            super();

            index = idx;
            output = fout;

            // Output spinners get a model whose arrows do nothing, so only setValue changes them.
            if (fout) setModel(new NoChangeModel());
            else setModel(new SpecialNumberModel());
        }

        public int getIndex() {
            return index;
        }

        public boolean isOutput() {
            return output;
        }

        /** A slightly customized SpinnerNumberModel that gets its values a little more
         * interestingly. */
        private class SpecialNumberModel extends SpinnerNumberModel {
            SpecialNumberModel() {
                super(value,   // Default is 0
                        0,     // Minimum is 0
                        65535, // Maximum is 65535 (0x0000FFFF)
                        1);    // Step is 1

                // When you create one of these, it's because this is an input register.
                }

            /**
             * Steps from the station's current register, not from the spinner's own value.
             * Register 0 gives 65535, and 65535 gives 65534.
             */
            public Object getPreviousValue() {
                int prev;

                // If output, get the AO
                if (output) prev = (myStation.getStraightAO(index) & 0x0000FFFF) - 1;
                else prev = (myStation.getStraightAI(index) & 0x0000FFFF) - 1;

                // Wrap around below 0 to the maximum
                if (prev <= -1) prev = 65535;

                return prev;
            }

            /**
             * Register 65535 gives 0, and 0 gives 1.
             */
            public Object getNextValue() {
                int next;

                // If output, get the AO
                if (output) next = (myStation.getStraightAO(index) & 0x0000FFFF) + 1;
                else next = (myStation.getStraightAI(index) & 0x0000FFFF) + 1;

                // Wrap around past the maximum back to 0
                if (next >= 65536) next = 0;

                return next;
            }
        }

        /** A no-change model for output registers. Not really "no change"; somebody else is
         * responsible for the change. */
        private class NoChangeModel extends AbstractSpinnerModel {

            /**
             * @see javax.swing.SpinnerModel#getNextValue()
             */
            public Object getNextValue() {
                // Arrows return the current value, so they never change an output register.
                return getValue();
            }

            /**
             * @see javax.swing.SpinnerModel#getPreviousValue()
             */
            public Object getPreviousValue() {
                return getValue();
            }

            /**
             * @see javax.swing.SpinnerModel#getValue()
             */
            public Object getValue() {
                // Returns an int in 0..65535, boxed as Integer, which stateChanged casts to. A
                // stored -1 reads as 65535.
                return value & 0x0000FFFF;
            }

            /**
             * @see javax.swing.SpinnerModel#setValue(java.lang.Object)
             */
            public void setValue(Object newVal) {
                // Store the new value as an unsigned 16-bit register
                value = (short)(Integer.parseInt(newVal.toString()) & 0x0000FFFF);

                // Lets the spinner's editor show the new value.
                fireStateChanged();
            }

        }
    }
}
