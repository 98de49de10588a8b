/*
 * Runs the updater's front end. main turns the command line into a program class and its
 * arguments, and the constructor queues run() on the Swing event thread. run() builds a centered
 * progress overlay and a hidden what's-new dialog in two queued tasks. It then starts a background
 * thread that waits 1.5 seconds, creates the JExpressUpdater, attaches its panel to this frame and
 * starts it. The updater reports back through displayUpdateMessage or actionPerformed, whose
 * prefixed messages drive the overlay. The user's NO/UPGRADE choice is kept in upgrade and handed
 * back through updater.userResponse(), and closing the window or exit() ends the process.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.TempFiles;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UiPopups;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Frame that hosts the updater panel. As a Runnable it builds the UI in run(), and as an
 * ActionListener it takes messages from the updater.
 */
public class JUpdate
    extends javax.swing.JFrame
	implements JExpressConstants, Runnable,
                   ActionListener {

    static final boolean debug = false;
    static private final void log(String logMessage) {
    }

    /**
     * Matched case-insensitively wherever a program class or argument could appear; it sets
     * startedWithBrowser and is never passed on to the program.
     */
    static final String BrowserArgument = "-browser";
    /**
     * Static because main sets it before any frame exists.
     */
    static boolean startedWithBrowser = false;
    String updateDir;
    String hostName;
    String filename;
    String programClass;
    String[] programArgs;

    /**
     * Assigned by the background thread in run() after its 1.5 second delay and null before then,
     * which is why JExpressUpdater_WindowClosing checks for null.
     */
    JExpressUpdater updater;

    private javax.swing.JDialog m2OverlayDialog;
    public javax.swing.JDialog m2WhatsNewDialog;
    private javax.swing.JPanel m2WhatsNewPanel;
    /**
     * Package-visible so that KeepButtonListener and UpgradeButtonListener can write onto it.
     */
    javax.swing.JLabel m2BackgroundLabelBig;

    javax.swing.JLabel m2ProgressLabel;
    javax.swing.JLabel m2DetailLabel;
    /**
     * Plain labels that act as buttons through mouse listeners; they stay hidden until an "UPG"
     * message arrives.
     */
    private javax.swing.JLabel m2KeepButton;
    private javax.swing.JLabel m2UpgradeButton;

    /**
     * Trace with user.dir "/app" and args {"/app", "my.Main", "a b", "-browser"}: the directory is
     * skipped, programClassName is "my.Main", programArguments is {"\"a b\"", null} and
     * startedWithBrowser becomes true.
     */
    public static void main(String[] args) {
        String programClassName = null;
        String[] programArguments = null;
        int index = 0;
        // The first argument is dropped only when its path equals the working directory, ignoring
        // case; otherwise it is read as the class or browser flag below.
        if (args.length > index) {
            String firstArg = args[index];
            String userDir = System.getProperty("user.dir");
            File dirFile = new File(firstArg);
            File currentDir = new File(userDir);
            if (dirFile.getPath().equalsIgnoreCase(currentDir.getPath())) {
                index++;
                log("bypassing old program directory parameter: " + dirFile.getPath());
            } else {
                log("program directory not passed on command line: " + firstArg);
            }
        }
        if (args.length > index) {
            if (args[index].equalsIgnoreCase(BrowserArgument)) {
                startedWithBrowser = true;
                log("Started with browser");
            } else {
                programClassName = args[index];
                log("Program class " + programClassName);
            }
            index++;
            if (args.length > index) {
                // The array is sized for every remaining argument, but count advances only for
                // kept ones, so skipped null, blank or browser-flag arguments leave null slots at
                // the end.
                programArguments = new String[args.length-index];
                int count = 0;
                for (int i = index; i < args.length; i++) {
                    if (args[i] != null) {
                        // Trims in place, so the caller's args array is changed too.
                        args[i] = args[i].trim();
                        if (args[i].equalsIgnoreCase(BrowserArgument)) {
                            startedWithBrowser = true;
                            log("Started with browser");
                        } else if (args[i].length() > 0) {
                            // Only a space triggers the quoting; other whitespace inside an
                            // argument is passed as is.
                            if (args[i].indexOf(" ") == -1) {
                                programArguments[count++] = args[i];
                            } else {
                                // wrap in double quotes
                                programArguments[count++] = '"' + args[i] + '"';
                            }
                            log("Arg[" + String.valueOf(i) + "] \"" + args[i] + '"');
                        }
                    }
                }
            } else {
                // A class with no arguments gets one empty-string argument instead of null; with
                // no command-line arguments at all, both values stay null.
                programArguments = new String[1];
                programArguments[0] = "";
            }
        }
        // The constructor only queues work on the event thread, so main returns at once while the
        // UI is built afterwards.
        new JUpdate(programClassName, programArguments);
    }

    /**
     * Element 0 becomes a white 20pt heading at y=20, and each later element becomes a "- " line
     * starting at y=80 and stepping 20. For {"Release", "Faster", "Smaller"} the lines sit at y=80
     * and y=100. This needs m2WhatsNewPanel, which one of run()'s queued tasks creates.
     */
    private void whatsNew(final String[] metaData) {
        Runnable runnable = new Runnable() {
                public void run() {
                    JLabel label = new JLabel(metaData[0]);
                    label.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 20));
                    label.setOpaque(false);
                    label.setForeground(Color.white);
                    m2WhatsNewPanel.add(label, null);
                    label.setBounds(50, 20, 600, 30);
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                    System.out.println("Adding label [" + metaData[0] + "]");
                    int y = 20+60;
                    for (int index = 1; index < metaData.length; index++) {
                        JLabel label1 = new JLabel("- " + metaData[index]);
                        label1.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));
                        label1.setOpaque(false);
                        label1.setForeground(Color.black);
                        m2WhatsNewPanel.add(label1, null);
                        label1.setBounds(30, y, 600, 30);
                        label1.setHorizontalAlignment(SwingConstants.LEFT);
                        y += 20;
                        System.out.println("Adding label [" + metaData[index] + "] " + label1.getBounds());
                                    }
                    // Added after the labels so it is last in Swing's z-order and is painted
                    // beneath them.
                    m2WhatsNewPanel.add(m2BackgroundLabelBig, null);
                    m2BackgroundLabelBig.setBounds(0, 0, 600, 260);
                    m2WhatsNewDialog.setVisible(true);
                } };

        SwingUtilities.invokeLater(runnable);
                      
    }

    /** Handler for message passed by JExpressUpdater thread. */
    public void displayUpdateMessage(final String message) {
        // Protocol: "DTL" sets the detail line, "UPG" sets the progress line and reveals both
        // choice buttons, and "NEW" fills the what's-new dialog. Anything else replaces the
        // progress line and clears the detail. "DTL" and "UPG" drop four characters, so such
        // messages must be at least four long or substring throws.
        Runnable runnable = new Runnable() {
                public void run() {
                    if (message.startsWith("DTL")) {
                        m2DetailLabel.setText(message.substring(4));
                    } else if (message.startsWith("UPG")) {
                        m2ProgressLabel.setText(message.substring(4));
                        m2DetailLabel.setText("");
                        m2KeepButton.setVisible(true);
                        m2UpgradeButton.setVisible(true);
                    } else if (message.startsWith("NEW")) {
                        // Only three characters are dropped here, and the rest is split on '|':
                        // "NEWTitle|a|b" gives {"Title", "a", "b"}. split always yields at least
                        // one element, so metaData[0] exists.
                        whatsNew(message.substring(3).split("\\|"));
                                      } else {
                        m2ProgressLabel.setText(message);
                        m2DetailLabel.setText("");
                                      }
                    }
                };

        // tack handler into event queue
        SwingUtilities.invokeLater(runnable);
    }

    /**
     * Lets the updater deliver messages as ActionEvents, using the action command as the message
     * text.
     */
    public void actionPerformed(ActionEvent e) {
        displayUpdateMessage(e.getActionCommand());
    }
    // Whether the user chose to upgrade
    boolean upgrade = false;
    public boolean isUpgrade() {
    	return upgrade;
    }

    /**
     * Runs on the event thread through the constructor's invokeLater. The two dialogs are built in
     * further queued tasks. The updater is created off the event thread so that the 1.5 second
     * pause does not freeze the UI.
     */
    public void run() {

        // Initialize the frame and container
        setTitle( "JExpress Updater" );
        Container      c = getContentPane();
        c.setLayout( new BorderLayout() );

        // Both images are loaded from resources beside this class; backgroundBig is final because
        // the inner task for the what's-new dialog uses it.
        java.awt.Image background = Toolkit.getDefaultToolkit().createImage(JUpdate.class.getResource("m2bg.png"));
        final java.awt.Image backgroundBig = Toolkit.getDefaultToolkit().createImage(JUpdate.class.getResource("m2bg-big.png"));

        try {
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                    m2OverlayDialog = new javax.swing.JDialog();
                                    m2OverlayDialog.setLayout(new BorderLayout());
                                    m2OverlayDialog.setUndecorated(true);

                                    javax.swing.JPanel m2BackgroundPanel = new javax.swing.JPanel();
                                    m2BackgroundPanel.setLayout(null);
                                    m2BackgroundPanel.setOpaque(true);

                                    javax.swing.JLabel m2BackgroundLabel = new javax.swing.JLabel();
                                    m2BackgroundLabel.setIcon(new ImageIcon(background));

                                    m2ProgressLabel = new javax.swing.JLabel("Checking for updates....");
                                    m2ProgressLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 20));
                                    m2ProgressLabel.setOpaque(false);
                                    m2ProgressLabel.setForeground(java.awt.Color.white);
                                    m2BackgroundPanel.add(m2ProgressLabel, null);
                                    m2ProgressLabel.setBounds(70, 38, 377, 30);
                                    m2ProgressLabel.setHorizontalAlignment(SwingConstants.CENTER);

                                    m2DetailLabel = new javax.swing.JLabel(" ");
                                    m2DetailLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
                                    m2DetailLabel.setOpaque(false);
                                    m2DetailLabel.setForeground(java.awt.Color.white);
                                    m2BackgroundPanel.add(m2DetailLabel, null);
                                    m2DetailLabel.setBounds(40, 95, 407, 30);
                                    m2DetailLabel.setHorizontalAlignment(SwingConstants.CENTER);

                                    m2KeepButton = new javax.swing.JLabel("NO");
                                    m2KeepButton.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12));
                                    m2KeepButton.setHorizontalAlignment(SwingConstants.CENTER);
                                    m2KeepButton.setBorder(BorderFactory.createLineBorder(Color.WHITE, 3));
                                    m2KeepButton.setForeground(Color.WHITE);
                                    m2KeepButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                    m2BackgroundPanel.add(m2KeepButton, null);
                                    m2KeepButton.setBounds(125, 90, 100, 26);
                                    m2KeepButton.setVisible(false);
                                    // This listener uses m2UpgradeButton, which is assigned later
                                    // in the same task, but both buttons stay hidden and
                                    // unclickable until an "UPG" message.
                                    m2KeepButton.addMouseListener(new java.awt.event.MouseAdapter() {
                                            public void mouseClicked(MouseEvent e) {
                                                    upgrade = false;
                                                m2KeepButton.setVisible(false);
                                                m2UpgradeButton.setVisible(false);
                                                m2ProgressLabel.setText("Keeping existing version");
                                                // Tells the updater that upgrade now holds the
                                                // user's answer.
                                                updater.userResponse();
                                            }
                                    });

                                    m2UpgradeButton = new javax.swing.JLabel("UPGRADE");
                                    m2UpgradeButton.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12));
                                    m2UpgradeButton.setHorizontalAlignment(SwingConstants.CENTER);
                                    m2UpgradeButton.setBorder(BorderFactory.createLineBorder(Color.WHITE, 3));
                                    m2UpgradeButton.setForeground(Color.WHITE);
                                    m2UpgradeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                    m2BackgroundPanel.add(m2UpgradeButton, null);
                                    m2UpgradeButton.setBounds(285, 90, 100, 26);
                                    m2UpgradeButton.setVisible(false);
                                    m2UpgradeButton.addMouseListener(new java.awt.event.MouseAdapter() {
                                            public void mouseClicked(MouseEvent e) {
                                                upgrade = true;
                                                m2KeepButton.setVisible(false);
                                                m2UpgradeButton.setVisible(false);
                                                m2ProgressLabel.setText("Preparing update");
                                                updater.userResponse();
                                            }
                                    });
									
									// The background label is added after the text and buttons so
									// it sits beneath them; its 447x130 bounds match the dialog
									// size.
									m2BackgroundPanel.add(m2BackgroundLabel, null);
									m2BackgroundLabel.setBounds(0, 0, 447, 130);

									m2OverlayDialog.setSize(447, 130);
									m2OverlayDialog.getContentPane().add(m2BackgroundPanel, BorderLayout.CENTER);
										
									java.awt.Toolkit toolkit =  java.awt.Toolkit.getDefaultToolkit ();

									java.awt.Dimension dim = toolkit.getScreenSize();
									int screenHeight = (int)dim.getHeight();
									int screenWidth = (int)dim.getWidth();
									java.awt.Dimension panelDim = m2OverlayDialog.getSize();
									// Centers the dialog: on a 1920x1080 screen x = (int)(960 -
									// 223.5) = 736 and y = (int)(540 - 65) = 475.
									int x = (int)(screenWidth / 2 - panelDim.getWidth() / 2);
									int y = (int)(screenHeight / 2 - panelDim.getHeight() / 2);
									m2OverlayDialog.setLocation(x, y);
									// Modeless so the overlay never blocks input to the frame or
									// other windows.
									m2OverlayDialog.setModalityType(java.awt.Dialog.ModalityType.MODELESS);
									m2OverlayDialog.setVisible(true);
                            }
					});
					
			// Built but not shown; whatsNew fills it and makes it visible when a "NEW" message
			// arrives.
			SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                    m2WhatsNewDialog = new javax.swing.JDialog();
                                    m2WhatsNewDialog.setLayout(new BorderLayout());
                                    m2WhatsNewDialog.setUndecorated(true);

                                    m2WhatsNewPanel = new javax.swing.JPanel();
                                    m2WhatsNewPanel.setLayout(null);
                                    m2WhatsNewPanel.setOpaque(true);

                                    m2BackgroundLabelBig = new javax.swing.JLabel();
                                    m2BackgroundLabelBig.setIcon(new ImageIcon(backgroundBig));

                                    m2WhatsNewDialog.setSize(600, 260);
                                    m2WhatsNewDialog.getContentPane().add(m2WhatsNewPanel, BorderLayout.CENTER);
										
									java.awt.Toolkit toolkit =  java.awt.Toolkit.getDefaultToolkit ();

									java.awt.Dimension dim = toolkit.getScreenSize();
									int screenHeight = (int)dim.getHeight();
									// Places the dialog 50 pixels right of screen center at a
									// fixed height, for example x = 1010 on a 1920-wide screen.
									int x = (int)(dim.getWidth() / 2 +50);
									int y = 150;
									
									m2WhatsNewDialog.setLocation(x, y);
									m2WhatsNewDialog.setModalityType(java.awt.Dialog.ModalityType.MODELESS);
                            }
					});

            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // Gives the two queued dialog tasks time to run before the
                                        // updater can send messages that touch their labels.
                                        Thread.sleep(1500);

                                    	// Create update dialogs
                                        updater = new JExpressUpdater( JUpdate.this, programClass, programArgs );
                                        // c is captured from run(). The frame is changed on the event
                                        // thread, and the wizard starts once that is done.
                                        SwingUtilities.invokeAndWait(new Runnable() {
                                            public void run() {
                                                c.add( updater.getUpdaterPanel(), BorderLayout.CENTER );
                                                setResizable(false);
                                                UiLayoutUtilities.centerOnScreen(JUpdate.this);
                                                JExpressUpdaterWindow windowListener = new JExpressUpdaterWindow(JUpdate.this);
                                                addWindowListener( windowListener );
                                            }
                                        });
                                        // Starts only after invokeAndWait returns, so the updater
                                        // panel is already in the frame.
                                        updater.start();
                                    } catch(Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
            t.start();

        } catch (Exception e) {
            e.printStackTrace();
    	}
    }

    /**
     * If no update has finished, confirmation comes from updater.cancelUpdate(), or from a popup
     * when no updater exists yet. A refusal leaves the window open. On confirmation, temp files
     * are removed and then either the updater is updated or, for an auto-updater, the program is
     * started, before the JVM exits.
     */
    void JExpressUpdater_WindowClosing(WindowEvent event) {
        boolean updateDone = false;
        boolean needToUpdateUpdater = false;
        boolean confirm = true;
        if (updater != null) {
            updateDone = updater.updateDone();
            needToUpdateUpdater = updater.needToUpdateUpdater();
        }
        if (!updateDone) {
            if (updater != null) {
                confirm = updater.cancelUpdate();
            } else if (!UiPopups.ask("Cancel update?")) {
                confirm = false;
            }
        }
        if (confirm) {
            TempFiles.delete();
            // needToUpdateUpdater can only be true when updater was non-null above, and it takes
            // precedence over relaunching the program.
            if (needToUpdateUpdater) {
                if (updater != null) {
                    updater.updateUpdater();
                }
            } else if (updater != null) {
            	if (updater.autoUpdater()) {
            		updater.startProgram(); 
            	}
            }
            System.exit(0);
        }
    }

    /**
     * The JVM is kept alive only when a program class was given and the full update succeeded, so
     * that program can keep running; the overlay and what's-new dialogs are closed either way.
     */
    void exit() {
        // Temp files are removed before any dialog is disposed; the null checks cover an exit that
        // comes before the queued dialog tasks have run.
        TempFiles.delete();
        setVisible(false);
        if (m2OverlayDialog != null) {
            m2OverlayDialog.dispose();
        }
        if (m2WhatsNewDialog != null) {
            m2WhatsNewDialog.dispose();
        }
        // updater is used only when a program class was given, and only then is getFullUpdateOk()
        // checked.
        if (programClass == null || !updater.getFullUpdateOk()) {
            System.exit(0);
        }
    }

    /**
     * Centers using the container's current bounds: a 447-wide container on a 1920-wide screen
     * gets x = 736. paintAll then forces an immediate repaint at the new spot.
     */
    void centerOnScreen( Container container )
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle bounds = container.getBounds();
        container.setLocation( (screenSize.width-bounds.width)/2, (screenSize.height-bounds.height)/2 );
        container.paintAll(container.getGraphics());
    }

    /**
     * The fields are set before run() is queued because the updater thread reads them; the whole
     * UI is built later, on the event thread.
     */
    public JUpdate( String programClass, String[] programArgs ) {
        this.programClass = programClass;
        this.programArgs = programArgs;
        SwingUtilities.invokeLater(this);
    }

    class JExpressUpdaterWindow extends WindowAdapter {
            final JUpdate owner;

            public void windowClosing(WindowEvent evt) {
                    // Acts only on closing events from the owning frame.
                    if (evt.getSource() == owner) {
                            owner.JExpressUpdater_WindowClosing(evt);
                    } 
            }
            JExpressUpdaterWindow(JUpdate owner) {
                    this.owner = owner;
            }
    }
}
