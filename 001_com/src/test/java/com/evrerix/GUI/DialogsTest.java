package com.evrerix.GUI;

import static org.junit.Assert.*;

import com.evrerix.util.DependencyGraph.DependencyGraph;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Each Swing control and dialog opens (under Xvfb) and hands back what was entered. */
public class DialogsTest {
    /** All components of a type under a container, in layout order. */
    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(all((Container)child, type));
        }
        return found;
    }

    private static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class)) {
            if (text.equals(b.getText())) return b;
        }
        throw new AssertionError("no button " + text);
    }

    private static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 500 && !cond.call(); i++) Thread.sleep(20);
        assertTrue(cond.call());
    }

    /** Shows a modal dialog from a helper thread, fills it in on the EDT and returns its result. */
    private static <T> T drive(final Window w, Callable<T> show, Runnable fill) throws Exception {
        FutureTask<T> result = new FutureTask<T>(show);
        new Thread(result, "modal dialog").start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return w.isShowing();
            }
        });
        SwingUtilities.invokeAndWait(fill);
        T value = result.get(10, TimeUnit.SECONDS);
        assertFalse(w.isShowing());
        return value;
    }

    @Test(timeout = 30000)
    public void modalDialogsHandBackWhatWasEntered() throws Exception {
        final FourButtonDialog four = new FourButtonDialog("t", "Power?", "On", "Off", "Cycle", "No");
        assertEquals(Integer.valueOf(FourButtonDialog.OPTION3), drive(four, new Callable<Integer>() {
            public Integer call() {
                return four.showDialog();
            }
        }, new Runnable() {
            public void run() {
                button(four, "Cycle").doClick();
            }
        }));

        final ListChooserDialog list = new ListChooserDialog(Arrays.asList("a", "b", "c"), "t");
        assertEquals(Integer.valueOf(ListChooserDialog.OKAY_OPTION), drive(list,
            new Callable<Integer>() {
                public Integer call() {
                    return list.showDialog();
                }
            }, new Runnable() {
                public void run() {
                    all(list, JList.class).get(0).setSelectedIndex(2);
                    button(list, "Okay").doClick();
                }
            }));
        assertEquals("c", list.getChoice());

        final LoginDialog login = new LoginDialog("t");
        login.setServer("old");
        assertEquals(Integer.valueOf(LoginDialog.OKAY_OPTION), drive(login,
            new Callable<Integer>() {
                public Integer call() {
                    return login.showDialog();
                }
            }, new Runnable() {
                public void run() {
                    List<JTextField> fields = all(login, JTextField.class);
                    fields.get(0).setText("bob");
                    fields.get(1).setText("pw");
                    fields.get(2).setText("127.0.0.1");
                    button(login, "Okay").doClick();
                }
            }));
        assertEquals(Arrays.asList("bob", "pw", "127.0.0.1"),
            Arrays.asList(login.getUsername(), login.getPassword(), login.getServer()));

        final PasswordDialog pass = new PasswordDialog("Log in", "t", true, true);
        PasswordDialog.UserPass up = drive(pass, new Callable<PasswordDialog.UserPass>() {
            public PasswordDialog.UserPass call() {
                return pass.showDialog();
            }
        }, new Runnable() {
            public void run() {
                List<JTextField> fields = all(pass, JTextField.class);
                fields.get(0).setText("root");
                fields.get(1).setText("s3cret");
                fields.get(2).setText("s3cret");
                button(pass, "OK").doClick();
            }
        });
        assertEquals("root", up.userName);
        assertEquals("s3cret", new String(up.passwd));

        final PasswordDialog cancel = new PasswordDialog("Log in", "t", false, false);
        assertNull(drive(cancel, new Callable<PasswordDialog.UserPass>() {
            public PasswordDialog.UserPass call() {
                return cancel.showDialog();
            }
        }, new Runnable() {
            public void run() {
                button(cancel, "Cancel").doClick();
            }
        }));
    }

    @Test(timeout = 30000)
    public void actionWindowRunsItemsInDependencyOrder() throws Exception {
        DependencyGraph<String> deps = new DependencyGraph<String>();
        deps.addDependency("start", "erase");
        deps.addDependency("start", "load");
        deps.addDependency("erase", "write");
        deps.addDependency("load", "write");
        final List<Object> done = Collections.synchronizedList(new ArrayList<Object>());
        final ActionWindow<String> w = new ActionWindow<String>(deps, "start", "t",
            new ActionWindow.ActionTaker() {
                public void run(Object item, ActionWindow<?>.ActionItem ui) {
                    ui.updateState("done");
                    done.add(item);
                }

                public void cancel(Object item, ActionWindow<?>.ActionItem ui) {
                }
            });
        final AbstractButton ok = showUntilFinished(w);
        assertEquals(3, done.size());
        assertEquals("write", done.get(2));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ok.doClick();
            }
        });
        assertFalse(w.isShowing());
    }

    @Test(timeout = 30000)
    public void closingAFinishedActionWindowCancelsNothing() throws Exception {
        DependencyGraph<String> deps = new DependencyGraph<String>();
        deps.addDependency("start", "load");
        final List<Object> canceled = Collections.synchronizedList(new ArrayList<Object>());
        final ActionWindow<String> w = new ActionWindow<String>(deps, "start", "t",
            new ActionWindow.ActionTaker() {
                public void run(Object item, ActionWindow<?>.ActionItem ui) {
                }

                public void cancel(Object item, ActionWindow<?>.ActionItem ui) {
                    canceled.add(item);
                }
            });
        showUntilFinished(w);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
            }
        });
        assertEquals(Collections.emptyList(), canceled);
        assertFalse(w.isShowing());
    }

    /** Shows the window from another thread and waits until its items finish; returns OK. */
    private static AbstractButton showUntilFinished(final ActionWindow<?> w) throws Exception {
        new Thread(new Runnable() {
            public void run() {
                w.showDialog();
            }
        }).start();
        final AbstractButton ok = button(w, "OK");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return w.isShowing() && ok.isEnabled();
            }
        });
        return ok;
    }

    @Test(timeout = 30000)
    public void gridTakesText() throws Exception {
        final JFrame frame = new JFrame("controls");
        final Grid grid = new Grid(2, 2, 40, 20, true, true);
        final Grid readOnly = new Grid(1, 1, 40, 20, true, false);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                grid.insertRow(2, null, 40, 20);
                grid.insertCol(2, null, 30, 20);
                frame.getContentPane().setLayout(new java.awt.FlowLayout());
                frame.add(grid);
                frame.add(readOnly);
                frame.pack();
                frame.setVisible(true);
                ((JTextField)((Grid.TextCell)grid.getCell(2, 2)).getSubControl()).setText("42");
            }
        });
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return grid.isShowing();
                }
            });
            assertEquals(9, all(grid, JTextField.class).size());
            assertEquals("42", ((Grid.TextCell)grid.getCell(2, 2)).getText());
            assertTrue(((Grid.TextCell)grid.getCell(2, 2)).getEditable());
            assertFalse(((Grid.TextCell)readOnly.getCell(0, 0)).getEditable());
        }
        finally {
            frame.dispose();
        }
    }

    @Test(timeout = 30000)
    public void gridPadsInsertsPastTheEndAndSizesReplacedCells() throws Exception {
        final Grid grid = new Grid(2, 2, 40, 20, true, true);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                grid.insertRow(3, null, 40, 20);
                grid.insertCol(3, null, 40, 20);
                Grid.TextCell tall = new Grid.TextCell();
                tall.setWidth(40);
                tall.setHeight(50);
                grid.setCell(0, 0, tall);
                grid.redisplay();
            }
        });
        assertEquals(16, all(grid, JTextField.class).size());
        assertEquals(new java.awt.Dimension(160, 110), grid.getPreferredSize());
    }
}
