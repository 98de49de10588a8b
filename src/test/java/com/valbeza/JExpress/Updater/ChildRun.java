/*
 * Drives the updater's windows from a child JVM: main starts a daemon watcher thread and then runs
 * JUpdate.main, so the watcher alone never keeps the JVM running once the updater ends. Every 100
 * ms the watcher gathers all components of all windows, prints each new label text and looks for
 * the next click target. Targets are used strictly in order, and the parent test reads the printed
 * lines from standard output.
 */
package com.valbeza.JExpress.Updater;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Test helper run in a child JVM: starts JUpdate.main, prints "LABEL text" for each label shown, and
 * clicks the labels or buttons named in -Dclicks in turn ("?NAME" only waits until NAME is shown).
 */
public class ChildRun {

    public static void main(String[] args) throws Exception {
        String clicks = System.getProperty("clicks", "");
        // An empty property gives no targets, because splitting "" on commas would give one empty
        // target.
        final String[] targets = clicks.isEmpty() ? new String[0] : clicks.split(",");
        Thread watcher = new Thread() {
            public void run() {
                watch(targets);
            }
        };
        watcher.setDaemon(true);
        watcher.start();
        JUpdate.main(args);
    }

    static void watch(String[] targets) {
        Set<String> seen = new HashSet<String>();
        int next = 0;
        try {
            while (true) {
                Thread.sleep(100);
                final List<Component> found = new ArrayList<Component>();
                // Components are gathered on the event thread, and invokeAndWait returns only
                // after the list is complete.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        for (Window window : Window.getWindows()) {
                            collect(window, found);
                        }
                    }
                });
                for (Component c : found) {
                    // seen.add returns false for a text already printed, so each label text is
                    // printed once per run.
                    if (c instanceof JLabel && c.isShowing() && seen.add(text(c))) {
                        System.out.println("LABEL " + text(c));
                    }
                }
                if (next < targets.length) {
                    // Question marks are stripped only for matching; the original target decides
                    // below whether to click.
                    String name = targets[next].replace("?", "");
                    for (final Component c : found) {
                        // a button of the hidden updater frame counts as shown
                        boolean shown = c.isShowing() || (c instanceof AbstractButton && c.isVisible()
                                && SwingUtilities.getWindowAncestor(c) instanceof JUpdate);
                        if (shown && name.equals(text(c))) {
                            if (!targets[next].startsWith("?")) {
                                click(c);
                            }
                            next++;
                            // At most one target is used per pass, so the next one is looked for
                            // 100 ms later at the earliest.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void collect(Component c, List<Component> found) {
        found.add(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, found);
            }
        }
    }

    static String text(Component c) {
        if (c instanceof JLabel) {
            return String.valueOf(((JLabel) c).getText());
        }
        // Other components have empty text, and a null label or button text reads as "null".
        return c instanceof AbstractButton ? String.valueOf(((AbstractButton) c).getText()) : "";
    }

    static void click(final Component c) throws InterruptedException {
        System.out.println("CLICK " + text(c));
        // a dialog just shown resets its answer once its shown event comes: click after that
        Thread.sleep(300);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Buttons are pressed by doClick; anything else, such as a label, gets one
                // MOUSE_CLICKED event at (5, 5).
                if (c instanceof AbstractButton) {
                    ((AbstractButton) c).doClick();
                } else {
                    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
                }
            }
        });
    }
}
