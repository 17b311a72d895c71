/*
 * Provides the Swing window that collects settings for a single switch and runs a firmware update
 * for it, while also serving as the callback interface the update code reports to. The constructor
 * loads saved options from an XML file in the user's home. start() builds the window on the event
 * thread, prefilled from the first Switch and the saved options. Load validates the input, saves
 * the options, copies the fields into the Switch and starts a SwitchWorker that calls
 * program.performUpdate with this object. The update then calls back into progressUpdated,
 * switchFailed and the power prompts, which all coordinate through the shared worker field and
 * prgBar.
 */
package com.evrerix.swutil;

import com.evrerix.COM.ComPort;
import com.evrerix.GUI.Suicide;
import com.evrerix.Switch.FirmwareLoaderUI;
import com.evrerix.net.IfcUtil;
import com.evrerix.util.InterruptedOperationException;
import com.evrerix.util.Utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;
import org.garlatro.xml.Tag;

public class SwitchUtilityGUI implements SwitchUtilityUI {

  static final Logger logger = Logger.getLogger(Utils.thisClassName());

  /**
   * The SwitchUtility whose first switch this window edits and whose performUpdate the worker
   * runs.
   */
  final SwitchUtility program;
  
  /**
   * Non-null only while an update is running: Load sets it, and Cancel and SwitchWorker.done()
   * clear it. It is volatile because progressUpdated reads it from the update thread.
   */
  volatile SwitchWorker worker;
  
  /**
   * Created inside start(), so the callbacks that touch it depend on start() having built the
   * window first.
   */
  JProgressBar prgBar;
  
  /**
   * Root tag of the saved options; only its "bundle" child is ever read or written.
   */
  Tag config;

  /**
   * Rejects more than one switch because the window only reads and writes get(0). If the options
   * file is missing or unparsable, an empty "swutil" tag is used, so later lookups fall back to
   * their defaults.
   */
  public SwitchUtilityGUI(SwitchUtility program) {
    this.program = program;
    
    if (program.getSwitches().size() > 1) {
      throw new RuntimeException("GUI does not support multiple switches");
    }
    
    try {
      config = Utils.xmlParser.parseXML(getConfigFilePath(), false, false);
    } catch (Exception e) {
      logger.warn("Unable to read options file", e);
      
      config = new Tag("swutil");
    }
  }

  /**
   * Joins the home directory and ".swutilrc" with the platform separator; a home of /home/user
   * gives /home/user/.swutilrc.
   */
  static String getConfigFilePath() {
    String home = System.getProperty("user.home");

    return String.format("%s%c%s", home, File.separatorChar, ".swutilrc");
  }

  /**
   * Sets the label to one of three texts: the bundle version when the file is readable and
   * getBundleVersion returns non-null, a read-failure note when it returns null, or "(File not
   * found)" when the path can't be read.
   */
  static void updateFirmwareFileVersion(JTextField txtFirmwareFile,
      JLabel lblVersion) {
    File f = new File(txtFirmwareFile.getText());
    
    if (f.canRead()) {
      String version = SwitchUtility.getBundleVersion(f.getAbsolutePath());
      if (version != null) {
        lblVersion.setText("Version: " + version);
      } else {
        lblVersion.setText("(Unable to read firmware)");
      }
    } else {
      lblVersion.setText("(File not found)");
    }
  }

  /**
   * The whole window is built inside invokeAndWait, so the caller blocks until the window is shown
   * or setup fails. Any failure, including one thrown inside run and wrapped in
   * InvocationTargetException, ends in an error dialog instead of propagating.
   */
  @Override
  public void start() {
    // Lots of Swing happens in the EDT, it is best to have all setup done
    // there as well
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          String versionString;

          // A version string still containing the "@.@" placeholder is shown as a development
          // build in the title.
          if (SwitchUtility.PROG_VERSION.contains("@.@")) {
            versionString = "(Unbuilt development instance)";
          } else {
            versionString = SwitchUtility.PROG_VERSION;
          }

          final JFrame frame = new JFrame("Switch Utility " + versionString);
          frame.setResizable(false);
          // Closing the window does nothing by itself; the window listener below routes the close
          // through the Cancel button instead.
          frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

          // The look and feel is chosen by display name. The loop stops at the first match, and if
          // no installed one matches, the default stays. A failure to apply it is only logged.
          LookAndFeelInfo[] lafList = UIManager.getInstalledLookAndFeels();
          String lookAndFeel = null;
          if (Utils.osIsWindows()) {
            lookAndFeel = "Windows";
          } else {
            lookAndFeel = "GTK+";
          }

          for (LookAndFeelInfo info : lafList) {
            if (info.getName().equals(lookAndFeel)) {
              try {
                UIManager.setLookAndFeel(info.getClassName());
              } catch (Exception e) {
                logger.warn("Unable to set look & feel", e);
              }

              break;
            }
          }

          // Full of default values
          final Switch sw = program.getSwitches().get(0);

          // Try to fill out the file path
          String firmwarePath = program.getBundlePath();
          // The path held by program wins; only when it is null is the saved "bundle" entry used,
          // and an empty string when that is absent too.
          if (firmwarePath == null) {
            firmwarePath = config.getStringContents("bundle", "");
          }

          final JTextField txtFirmwareFile = new JTextField(firmwarePath, 30);
          JComboBox<String> box;
          try {
            // Each discovered local address becomes a combo entry. A SocketException leaves the
            // combo empty, but it is made editable, so the user can still type an address.
            Map<String, InterfaceAddress> addrList = IfcUtil
                .discoverLocalAddresses(false);
            Vector<String> list = new Vector<String>(addrList.keySet());

            box = new JComboBox<String>(new DefaultComboBoxModel<String>(list));
          } catch (SocketException e) {
            box = new JComboBox<String>();
          }
          final JComboBox<String> cmbIPAddress = box;
          // A null detection becomes "", which leaves the editable field blank;
          // verifyRequiredProperties later rejects a blank entry.
          String localIP = sw.detectLocalIP();
          if (localIP == null) {
            localIP = "";
          }
          cmbIPAddress.setEditable(true);
          cmbIPAddress.setSelectedItem(localIP);

          String[] serialPorts;
          try {
            // A failed port listing is only logged, and the null falls through to an empty,
            // editable combo.
            serialPorts = ComPort.getSerialPorts();
          } catch (IOException e) {
            logger.warn("Error getting list of serial ports", e);
            serialPorts = null;
          }

          final JComboBox<String> cmbSerialPort;
          if (serialPorts == null) {
            cmbSerialPort = new JComboBox<String>();
          } else {
            cmbSerialPort = new JComboBox<String>(serialPorts);
          }
          final JTextField txtSwitchIP = new JTextField(sw.getSwitchIP(), 15);
          final JTextField txtSwitchSubnet = new JTextField(
              sw.getSwitchSubnet(), 15);
          final JTextField txtSwitchGateway = new JTextField(
              sw.getSwitchGateway(), 15);
          final JButton btnBrowse = new JButton("...");
          final JButton btnLoad = new JButton("Load");
          final JButton btnCancel = new JButton("Cancel");
          final JLabel lblVersion = new JLabel("Version: ?.?.?");
          prgBar = new JProgressBar(0, 100);

          final JPanel pnlFile = new JPanel();
          final JPanel pnlComputer = new JPanel();
          final JPanel pnlSwitch = new JPanel();
          final JPanel pnlProgram = new JPanel();

          // This label text is replaced at the updateFirmwareFileVersion call below, which reads
          // the text field instead.
          String version = SwitchUtility.getBundleVersion(program
              .getBundlePath());
          if (version != null) {
            lblVersion.setText("Version: " + version);
          }

          cmbSerialPort.setEditable(true);
          cmbSerialPort.setSelectedItem(sw.getSerialPath());

          prgBar.setStringPainted(true);

          // Both combos get a minimum width of 15 'X' characters in their font. At 8 pixels per
          // 'X' that is 120 pixels, enough for a 15-character dotted address. The height is 0.
          FontMetrics metrics = cmbIPAddress.getFontMetrics(cmbIPAddress
              .getFont());

          int charCount = 15;
          Dimension d = new Dimension(charCount * metrics.charWidth('X'), 0);

          cmbIPAddress.setMinimumSize(d);
          cmbSerialPort.setMinimumSize(d);

          pnlFile.setBorder(BorderFactory.createTitledBorder("Firmware File"));
          pnlComputer.setBorder(BorderFactory
              .createTitledBorder("This Computer"));
          pnlSwitch.setBorder(BorderFactory.createTitledBorder("Switch Settings"));
          pnlProgram.setBorder(BorderFactory.createTitledBorder("Program Control"));

          // Line up the controls the way we want them
          buildLayout(frame, pnlFile, txtFirmwareFile, btnBrowse, null,
              lblVersion, null, pnlComputer, null, "IP Address:",
              cmbIPAddress, null, "Serial Port:", cmbSerialPort, null,
              pnlSwitch, "IP Address:", txtSwitchIP, null, "Subnet Mask:",
              txtSwitchSubnet, null, "Gateway IP (optional):",
              txtSwitchGateway, null, pnlProgram, null, " ", btnLoad,
              btnCancel, null, " ", null, "Progress:", prgBar, null);

          // Make sure the version number updates when the firmware filename
          // changes
          txtFirmwareFile.addKeyListener(new KeyAdapter() {
            // Runs on key release so the field already holds the edited text, and the file is
            // re-read after every keystroke.
            public void keyReleased(KeyEvent e) {
              updateFirmwareFileVersion(txtFirmwareFile, lblVersion);
            }
          });
          // Sets the label for the prefilled path before the user types anything.
          updateFirmwareFileVersion(txtFirmwareFile, lblVersion);

          // When the user presses 'Browse...', display a file selector so
          // that they don't have to know the correct path to the firmware
          // file
          btnBrowse.addActionListener(new ActionListener() {
            // The same chooser is reused across clicks, so it keeps its last directory. The filter
            // is attached lazily on the first click.
            private JFileChooser chooser = new JFileChooser();
            private boolean initialized = false;

            @Override
            public void actionPerformed(ActionEvent arg0) {
              if (!initialized) {
                initialized = true;
                chooser.setFileFilter(new FileNameExtensionFilter(
                    "Firmware Files", "fwb"));
              }

              // A chosen file is accepted only if a version can be read from it; otherwise the
              // field and label stay unchanged and no message is shown.
              if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                // Make sure the file is usable and parse the version out of it
                String version = SwitchUtility.getBundleVersion(chooser
                    .getSelectedFile().getAbsolutePath());

                if (version != null) {
                  txtFirmwareFile.setText(chooser.getSelectedFile()
                      .getAbsolutePath());
                  lblVersion.setText("Version: " + version);
                }
              }
            }
          });

          // Determine whether there is enough valid information to begin
          // the update process
          btnLoad.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
              // Validation runs in order: required fields first, then address compatibility. The
              // first failure has already shown its dialog, so the handler just returns.
              if (!verifyRequiredProperties()) {
                return;
              }

              if (!verifySubnets()) {
                return;
              }
              
              // Save the current configuration (so we have it if we ever
              // restart)
              Thread cfgSaver = new Thread("Config Saver") {
                // Replaces every stored option with one "bundle" tag holding the current path. A
                // write failure is only logged and does not stop the update.
                @Override
                public void run() {
                  config.removeContents();

                  Tag tag;
                  
                  tag = new Tag("bundle");
                  tag.addContent(txtFirmwareFile.getText());
                  config.addContent(tag);
                  
                  try {
                    Utils.xmlParser.writeXMLFile(config, getConfigFilePath());
                  } catch (Exception e) {
                    logger.warn("Unable to save config file", e);
                  }
                }
              };
              
              // The options are saved on a separate thread so the write overlaps with setting up
              // the Switch and starting the worker. The join at the end of this handler waits for
              // it.
              cfgSaver.start();

              // Initialize the Switch object
              program.setBundlePath(txtFirmwareFile.getText());

              Switch sw = program.getSwitches().get(0);

              // These selected items can't be null here, because verifyRequiredProperties has
              // already rejected null and empty selections.
              sw.setLocalIP(cmbIPAddress.getSelectedItem().toString());
              sw.setSerialPath(cmbSerialPort.getSelectedItem().toString());
              sw.setSwitchIP(txtSwitchIP.getText());
              sw.setSwitchSubnet(txtSwitchSubnet.getText());
              sw.setSwitchGateway(txtSwitchGateway.getText());

              // The bar is reset and made indeterminate; the first "progress" event switches it
              // back to showing a percentage.
              prgBar.setValue(0);

              // Start an update worker (and be sure to reenable the button
              // when it finishes)
              prgBar.setIndeterminate(true);
              // The field is assigned before execute(), so progressUpdated and Cancel see the
              // running worker from the start. SwingWorker delivers the "progress" events on the
              // event thread, where touching prgBar is allowed.
              worker = new SwitchWorker(frame, btnLoad);
              worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                  if (evt.getPropertyName().equals("progress")) {
                    // Initial progress updates set the progress bar
                    // back into determinate mode
                    prgBar.setIndeterminate(false);
                    prgBar.setValue((Integer) evt.getNewValue());
                  }
                }
              });
              // Load stays disabled until done() or Cancel enables it again, which prevents two
              // workers from running at once.
              btnLoad.setEnabled(false);
              worker.execute();

              // Wait for the config saver to finish
              try {
                // Blocks the event thread until the options file is written, so the handler
                // returns only after the save.
                cfgSaver.join();
              } catch (InterruptedException e) {
                logger.warn("Interrupted waiting for cfgSaver thread");
              }
            }

            // Verify that the user has provided all required information
            // (creating a dialog box and warning them if applicable)
            private boolean verifyRequiredProperties() {
              // The first missing value gets the focus and a warning dialog. Text fields are
              // checked only for zero length, so text made only of spaces passes.
              if (txtFirmwareFile.getText().length() == 0) {
                txtFirmwareFile.requestFocusInWindow();

                String msg = "The firmware file must be specified";
                JOptionPane.showMessageDialog(frame, msg, "Error",
                    JOptionPane.WARNING_MESSAGE);

                return false;
              }

              if (cmbIPAddress.getSelectedItem() == null
                  || cmbIPAddress.getSelectedItem().toString().length() == 0) {
                cmbIPAddress.requestFocusInWindow();

                String msg = "The computer's IP address must be specified";
                JOptionPane.showMessageDialog(frame, msg, "Error",
                    JOptionPane.WARNING_MESSAGE);

                return false;
              }

              if (cmbSerialPort.getSelectedItem() == null
                  || cmbSerialPort.getSelectedItem().toString().length() == 0) {
                cmbSerialPort.requestFocusInWindow();

                String msg = "The computer's serial port must be specified";
                JOptionPane.showMessageDialog(frame, msg, "Error",
                    JOptionPane.WARNING_MESSAGE);

                return false;
              }

              if (txtSwitchIP.getText().length() == 0) {
                txtSwitchIP.requestFocusInWindow();

                String msg = "The switch's IP address must be specified";
                JOptionPane.showMessageDialog(frame, msg, "Error",
                    JOptionPane.WARNING_MESSAGE);

                return false;
              }

              if (txtSwitchSubnet.getText().length() == 0) {
                txtSwitchSubnet.requestFocusInWindow();

                String msg = "The switch's subnet mask must be specified";
                JOptionPane.showMessageDialog(frame, msg, "Error",
                    JOptionPane.WARNING_MESSAGE);

                return false;
              }

              return true;
            }

            // Verify that the IP addresses and subnet mask managed by the user
            // are compatible
            private boolean verifySubnets() {
              // Both addresses are resolved with InetAddress.getByName, so host names are also
              // accepted. They must then share a subnet twice: once under the computer's interface
              // prefix, when it can be found, and once under the switch's mask. With a /24 prefix,
              // for example, the first three octets of the two addresses must match.
              InetAddress ip1, ip2;
              String errMsg = "The configured addresses for the computer and switch are incompatible:\n"
                  + "The computer will be unable to communicate with the switch using the chosen address.";
              
              try {
                ip1 = InetAddress.getByName(cmbIPAddress.getSelectedItem().toString());
                ip2 = InetAddress.getByName(txtSwitchIP.getText());
              } catch (UnknownHostException e) {
                logger.error("Unable to look up InetAddresses for computer/switch", e);
                String msg = "Unable to determine addresses of computer and switch: " + e.getMessage();
                JOptionPane.showMessageDialog(frame, msg, "Error", JOptionPane.ERROR_MESSAGE);
                return false;
              }
              
              // The switch's dotted mask is converted to a prefix length for the second check.
              short switchPrefixLen = Utils.prefixFromSubnet(txtSwitchSubnet.getText());
              
              // Try to determine the computer's subnet
              try {
                Map<String, InterfaceAddress> addrs = IfcUtil.discoverLocalAddresses(false);
                InterfaceAddress addr = addrs.get(cmbIPAddress.getSelectedItem().toString());
                
                // Skip the check when the prefix length is a full 128 bits
                if (addr != null && addr.getNetworkPrefixLength() != 128) {
                  logger.debug("Comparing addresses with computer subnet " + addr.getNetworkPrefixLength());
                  if (!IfcUtil.sameSubnet(ip1, ip2, addr.getNetworkPrefixLength())) {
                    logger.error("Computer's subnet restricts access to switch's address");
                    
                    JOptionPane.showMessageDialog(frame, errMsg,
                        "Error", JOptionPane.WARNING_MESSAGE);
                    
                    return false;
                  }
                }
              } catch (SocketException e) {
                // Couldn't look up the subnet; not a huge deal, just skip that check
                logger.warn("Unable to determine subnet for the computer's chosen IP address", e);
              }
              
              logger.debug("Comparing addresses with switch subnet " + switchPrefixLen);
              // This check always runs, even when the computer's subnet couldn't be found.
              if (!IfcUtil.sameSubnet(ip1, ip2, switchPrefixLen)) {
                logger.error("Switch's subnet restricts access to computer's address");
                
                JOptionPane.showMessageDialog(frame, errMsg, "Error", JOptionPane.WARNING_MESSAGE);
                
                return false;
              }

              return true;
            }
          });

          // What does cancel do?
          // - Cancel an update
          // - Reset GUI to edit new cfg
          // - Exit the program
          btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
              // A running update is cancelled with interruption, and the field is cleared at once
              // so late progressUpdated and switchFailed calls are ignored. SwingWorker still
              // calls done() for a cancelled worker, and its isCancelled check keeps it from
              // showing the success message.
              if (worker != null) {
                // We have an active worker going, cancel it
                worker.cancel(true);
                worker = null;

                btnLoad.setEnabled(true);

                JOptionPane.showMessageDialog(frame,
                    "The running update has been canceled", "Canceled",
                    JOptionPane.WARNING_MESSAGE);
              } else {
                // Commit Suicide
                frame.setVisible(false);
                // With no update running, Cancel hides and disposes the frame and then constructs
                // a Suicide.
                frame.dispose();
                new Suicide();
              }
            }
          });

          // Closing the window cancels a running update, or else exits, exactly as the Cancel
          // button does.
          frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent arg0) {
              // Behave just as if they had clicked on the cancel button
              btnCancel.doClick();
            }
          });

          // The frame is packed before it is shown, so it opens at the size the layout asks for;
          // it was made non-resizable above.
          frame.pack();
          frame.setVisible(true);
        }

        // Build a layout out of the given controls
        private void buildLayout(JFrame outerFrame, Object... controls) {
          GridBagLayout outerLay = new GridBagLayout();
          outerFrame.setLayout(outerLay);

          GridBagConstraints cstr = new GridBagConstraints();
          cstr.anchor = GridBagConstraints.WEST;

          GridBagLayout innerLay = null;

          JPanel frame = null;

          // In "Subnet Mask:", txtSwitchSubnet, null, the label gets width 1 and the field,
          // followed by null, gets REMAINDER, which closes the row.
          for (int i = 0; i < controls.length; i++) {
            Object ctrl = controls[i];

            // Allow nulls in the list to define the end of a row
            if (ctrl == null) {
              logger.debug("End of row");
              continue;
            }

            // Allow Strings to be converted directly to JLabels
            if (ctrl instanceof String) {
              logger.debug("Converting a String into a JLabel");
              ctrl = new JLabel((String) ctrl);
            }

            if (controls[i + 1] == null) {
              // The end of a row
              cstr.gridwidth = GridBagConstraints.REMAINDER;
            } else {
              cstr.gridwidth = 1;
            }

            // GridBagLayout.setConstraints copies the constraints, so the single cstr object can
            // be changed for each entry. Panels fill their cell in both directions, while controls
            // keep their natural size and are anchored to the west.
            if (ctrl instanceof JPanel) {
              // We have a new grouping panel
              logger.debug("New panel");
              frame = (JPanel) ctrl;

              innerLay = new GridBagLayout();
              frame.setLayout(innerLay);

              cstr.fill = GridBagConstraints.BOTH;
              outerLay.setConstraints(frame, cstr);

              outerFrame.add(frame);
            } else {
              if (frame == null) {
                logger.debug("No current panel, failing");
                throw new RuntimeException("Panel not set yet");
              }

              // A control
              logger.debug("Control: " + ctrl.getClass().getName());
              cstr.fill = GridBagConstraints.NONE;
              innerLay.setConstraints((Component) ctrl, cstr);

              frame.add((Component) ctrl);
            }
          }
        }
      });
    } catch (Exception e) {
      // Initialization failed
      logger.error("Error initializing GUI", e);

      // An UnsatisfiedLinkError wrapped in InvocationTargetException means a native library failed
      // to load inside run, so java.library.path is logged to help find it.
      if (e instanceof InvocationTargetException
          && e.getCause() instanceof UnsatisfiedLinkError) {
        logger.error("java.library.path = "
            + System.getProperty("java.library.path"));
        JOptionPane.showMessageDialog(null, "Unable to load the comport library.",
            "Error", JOptionPane.ERROR_MESSAGE);
      } else {
        JOptionPane.showMessageDialog(null, "Unable to initialize interface",
            "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Called from the update thread, so the bar reset and the hand-off of why are moved onto the
   * event thread. done() later reads worker.exception there and reports it in its error dialog.
   */
  @Override
  public void switchFailed(Switch sw, Throwable why) {
    logger.error("Failed to load switch", why);

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Capture the error and store it for SwitchWorker.done() to use
        prgBar.setIndeterminate(false);
        prgBar.setValue(prgBar.getMinimum());

        // The worker is gone if the user already canceled the update
        if (worker != null) {
          worker.exception = why;
        }
      }
    });
  }

  /**
   * Blocks the update thread until the user dismisses the dialog. Any failure, such as an
   * interrupt while waiting, is rethrown unchecked so the update stops.
   */
  @Override
  public void turnOffSwitch(Switch sw) {
    // Ask the user to turn off the switch and then proceed as normal
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          String msg = "Please turn OFF the switch and then click OK";
          JOptionPane.showMessageDialog(null, msg, "Power Control",
              JOptionPane.WARNING_MESSAGE);
        };
      });
    } catch (Exception e) {
      logger.error("Unexpected exception", e);
      throw new RuntimeException("Unexpected exception: " + e.getMessage(), e);
    }
  }

  /**
   * Same blocking prompt as turnOffSwitch, asking the user to power the switch on instead.
   */
  @Override
  public void turnOnSwitch(Switch sw) {
    // Ask the user to turn on the switch and then proceed as normal
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          String msg = "Please turn ON the switch and then click OK";
          JOptionPane.showMessageDialog(null, msg, "Power Control",
              JOptionPane.WARNING_MESSAGE);
        };
      });
    } catch (Exception e) {
      logger.error("Unexpected exception", e);
      throw new RuntimeException("Unexpected exception: " + e.getMessage(), e);
    }
  }

  /**
   * worker is read once into a local, so a Cancel that clears the field between the null check and
   * the last line can't cause a NullPointerException.
   */
  @Override
  public void progressUpdated(int task, float progress) {
    // Deal with a race condition -- if the user presses the cancel button,
    // then worker will be null, so there is no need to update the
    // progress bar
    SwitchWorker current = worker;
    if (current == null) {
      return;
    }

    int value = 0;

    // Each step maps to a point on a 0..218 scale. Fixed steps advance by 2, and S_LOAD_IMAGE and
    // S_LOAD_BOOT_IMAGE each span 100 units driven by their own progress. A negative progress,
    // meaning an indeterminate step, jumps straight to the end of that step's span.
    switch (task) {
    case FirmwareLoaderUI.S_APPLY_POWER:
      value = 2;
      break;
    case FirmwareLoaderUI.S_ARCH:
      value = 4;
      break;
    case FirmwareLoaderUI.S_EXTRACT_FILES:
      value = 6;
      break;
    case FirmwareLoaderUI.S_SETUP:
      value = 8;
      break;
    case FirmwareLoaderUI.S_LOAD_IMAGE:
      // Values down to -0.0001 count as determinate, and the cast truncates. A progress of 49.9
      // gives 10 + 49 = 59, and the last line turns that into 100 * 59 / 218 = 27 percent.
      if (progress >= -.0001) {
        value = 10 + (int) progress;
      } else {
        value = 110;
      }
      break;
    case FirmwareLoaderUI.S_FLASH_IMAGE:
      value = 110;
      break;
    case FirmwareLoaderUI.S_LOAD_BOOT_IMAGE:
      if (progress >= -.0001) {
        value = 112 + (int) progress;
      } else {
        value = 212;
      }
      break;
    case FirmwareLoaderUI.S_FLASH_BOOT_IMAGE:
      value = 214;
      break;
    case FirmwareLoaderUI.S_WAIT:
      value = 216;
      break;
    case FirmwareLoaderUI.S_COMPLETE:
      // 218 is the top of the scale, so the last line gives exactly 100 here.
      value = 218;
      break;
    default:
      // value stays 0 for an unknown state, so the bar drops back to 0 percent.
      logger.debug("Unknown state: " + task);
    }

    // Multiplying before dividing keeps integer precision: value 110 gives 11000 / 218 = 50 rather
    // than 0 from 110 / 218 * 100.
    current.setWorkerProgress(100 * value / 218);
  }

  /**
   * Runs performUpdate off the event thread. exception is filled either by doInBackground or by
   * switchFailed, and done() reads it back on the event thread.
   */
  private class SwitchWorker extends SwingWorker<Object, Object> {
    private JFrame frame;
    private JButton btnLoad;
    Throwable exception;

    public SwitchWorker(JFrame frame, JButton btnLoad) {
      this.frame = frame;
      this.btnLoad = btnLoad;
    }

    @Override
    protected Object doInBackground() throws Exception {
      // Exceptions are caught and kept in the field, so done() reports them without calling get().
      try {
        program.performUpdate(SwitchUtilityGUI.this);
      } catch (Exception e) {
        exception = e;
      }

      return null;
    }

    @Override
    protected void done() {
      // Clearing the field makes the next Cancel exit the program instead of cancelling an update.
      worker = null;
      btnLoad.setEnabled(true);

      if (exception != null) {
        logger.error("Unable to update switch", exception);

        prgBar.setIndeterminate(false);
        prgBar.setValue(prgBar.getMinimum());
        
        String msg = exception.getMessage();
        // Interruptions often carry no message, so they are reported as a cancellation rather than
        // an unknown cause.
        if (msg == null) {
          if (exception instanceof InterruptedException || exception instanceof InterruptedOperationException) {
            msg = "Operation canceled";
          } else {
            msg = "(Unknown cause)";
          }
        }
        
        msg = "Unable to update switch: " + msg;

        JOptionPane.showMessageDialog(frame, msg, "Error",
            JOptionPane.ERROR_MESSAGE);
      } else if (!isCancelled()) {
        // Care only about giving a success message if the update
        // wasn't canceled
        String msg = "Load completed successfully";
        JOptionPane.showMessageDialog(frame, msg, "Done",
            JOptionPane.INFORMATION_MESSAGE);
      }
    }

    // setProgress() is final, so expose it under another name
    protected void setWorkerProgress(int value) {
      super.setProgress(value);
    }
  }
}
