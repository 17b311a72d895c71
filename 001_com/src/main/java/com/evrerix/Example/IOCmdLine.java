/*
 * Runs the IORelay station from the same arguments, then reads commands from standard input and
 * reads or writes that relay's output registers. IORelay.main must finish first, because
 * getLastRelay returns the station it just built. A separate thread runs the command loop, and the
 * relay keeps sending in its own thread.
 */
package com.evrerix.Example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.StringTokenizer;

/** This is a command-line version of an IORelay-IOStationGUI. */
public class IOCmdLine implements Runnable {
    private IORelay relay;

    /** Start things up. */
    public static void main(String[] args) throws IOException {
        new IOCmdLine(args);
    }

    public IOCmdLine(String[] args) throws IOException {
        // Use IORelay to do most of the work
        IORelay.main(args);
        // Holds the station that IORelay.main stored, and every command acts on it.
        relay = IORelay.getLastRelay();

        // Run the command-line in a background thread, so that the main thread exits and
        // cleans up
        // This is where the work happens
        Thread t = new Thread(this);
        // A non-daemon thread keeps the JVM alive after main returns, so the prompt stays open.
        t.setDaemon(false);
        t.start();
    }

    public void run() {
        // Set up stream copies
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        PrintStream out = System.out;

        while (true) {
            try {
                String line;

                // Next command please!
                out.print("> ");
                line = in.readLine();
                // A null line means the input has ended, so the loop stops and the thread
                // finishes.
                if (line == null) break;

                // Figure out what they want
                StringTokenizer st = new StringTokenizer(line);
                String command;

                // A blank line makes nextToken throw NoSuchElementException, which the catch below
                // prints before prompting again.
                command = st.nextToken();

                if (command.equals("setd")) {
                    int index;
                    boolean value = false;

                    // Users type register numbers from 1, so "setd 1 on" changes register 0.
                    index = Integer.parseInt(st.nextToken()) - 1;

                    // Parse the value
                    String str;
                    str = st.nextToken();
                    // Any word not in this list, such as "off" or "0", sets the register to false.
                    if (str.equalsIgnoreCase("on") || str.equalsIgnoreCase("true") ||
                            str.equalsIgnoreCase("t") || str.equalsIgnoreCase("1"))
                    {
                        value = true;
                    }

                    // Change it
                    relay.putDO(index, value);
                }
                else if (command.equals("setb")) {
                    int index = 0;

                    // Parse each number we can get
                    while (st.hasMoreTokens()) {
                        // Values fill registers from 0 in the order typed, and each is cut to 8
                        // bits: 300 & 0xFF stores 44.
                        relay.putBO(index++,
                                    (byte)(Integer.parseInt(st.nextToken()) & 0x00FF));
                    }
                }
                else if (command.equals("seta")) {
                    int index = 0;

                    // Parse each number we can get
                    while (st.hasMoreTokens()) {
                        // Each value keeps only its low 16 bits: 70000 & 0xFFFF stores 4464.
                        relay.putAO(index++,
                                    (short)(Integer.parseInt(st.nextToken()) &
                                            0x0000FFFF));
                    }
                }
                else if (command.equals("getd")) {
                    int index;

                    index = Integer.parseInt(st.nextToken()) - 1;

                    if (relay.getDO(index)) {
                        out.println("On");
                    }
                    else {
                        out.println("Off");
                    }
                }
                else if (command.equals("getb")) {
                    byte bVal[] = relay.getDiscretesOutCopy();

                    for (int b = 0; b < bVal.length; b++) {
                        // The mask prints bytes as unsigned numbers, so a stored -1 shows as 255.
                        out.print("" + (bVal[b] & 0xFF) + " ");
                    }

                    out.println();
                }
                else if (command.equals("geta")) {
                    short aVal[] = relay.getAnalogsOutCopy();

                    for (int b = 0; b < aVal.length; b++) {
                        out.print("" + (aVal[b] & 0xFFFF) + " ");
                    }

                    out.println();
                }
                else if (command.equals("exit") || command.equals("quit")) {
                    System.exit(0);
                    break;
                }
            }
            catch (Throwable t) {
                // Unknown commands do nothing, while parse errors print a stack trace and the
                // prompt returns.
                t.printStackTrace();
            }
        }
    }
}
