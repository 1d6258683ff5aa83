/*
 * Drives an AbstractInstaller either from a single command-line word or through a two-card Swing
 * window. With an argument, run performs install or uninstall, optionally after
 * overrideApplicationName, and then exits. Without one, it builds an install card and a finished
 * card. A single shared listener runs install or removal and shows the resulting message on the
 * finished card. Then updateUI reads the title, button state, instructions and version from the
 * installer again.
 */
package com.nortetix.servlet.installer;

import com.nortetix.Platform;
import com.nortetix.exception.UserCanceledException;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.shared.ExceptionUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

public class InstallerGUI {
    private static final Logger log = Logger.getLogger(InstallerGUI.class.getName());

    private JButton removeButton;
    private JFrame frame;
    private AbstractInstaller installer;
    private JButton installButton;
    private JEditorPane instructionsLabel;
    private JLabel versionInfo;
    private JEditorPane finishedPane;
    /**
     * Both the instructions pane and the finished pane use this listener. Only clicks (ACTIVATED)
     * open a link through LaunchBrowser, and a launch failure is reported over the install panel.
     */
    private HyperlinkListener hyperlinkListener;
    /**
     * Set only when the install branch succeeds, so Finish after a removal exits without calling
     * installFinished.
     */
    private boolean shouldCallFinishedHandler = false;

    public InstallerGUI(AbstractInstaller installer) {
        this.installer = installer;
    }

    public void run(String[] args) throws Exception {
        log.info(LogUtils.getSystemInfo());
        if (Platform.current == Platform.windows)
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        // Runs before the arguments are read, so a configuration exception aborts both
        // command-line and window modes by propagating out of run.
        installer.checkConfiguration();

        System.out.println("Command line arguments: " + Arrays.asList(args));

        // Exactly one recognised word is accepted. For example, args {"install", "x"} has length 2
        // and falls through to the usage message and exit code -1.
        if (args.length > 0) {
            if (args.length == 1 && "install".equals(args[0])) {
                installer.runInstaller(null, null);
                installer.installFinished();
                // Exits at once after the command, with installFinished already called here
                // directly, whereas the window path waits for Finish.
                System.exit(0);
            } else if (args.length == 1 && "uninstall".equals(args[0])) {
                installer.runUninstaller();
                System.exit(0);
            } else if (args.length == 1 && "hostinstall".equals(args[0])) {
                // The host variants let the installer override its application name first, passing
                // no frame because no window exists in this mode.
                installer.overrideApplicationName(null);
                installer.runInstaller(null, null);
                installer.installFinished();
                System.exit(0);
            } else if (args.length == 1 && "hostuninstall".equals(args[0])) {
                installer.overrideApplicationName(null);
                installer.runUninstaller();
                System.exit(0);
            } else {
                System.err.println("Valid commands: install, uninstall, hostinstall, hostuninstall");
                System.exit(-1);
            }
        } else {
            JButton cancelButton = new JButton("Cancel");
            removeButton = new JButton("Remove");
            JButton finishButton = new JButton("Finish");
            installButton = new JButton();

            instructionsLabel = new JEditorPane("text/html", "");
            instructionsLabel.setEditable(false);
            instructionsLabel.setOpaque(false);

            versionInfo = new JLabel();

            // Created with null text; its editability, opacity, link listener and font are set in
            // updateUI.
            finishedPane = new JEditorPane("text/html", null);

            final JPanel installPanel = new JPanel(new BorderLayout());

            hyperlinkListener = new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        try {
                            new LaunchBrowser().launch(e.getURL());
                        } catch (IEProcessLaunchException e1) {
                            ExceptionUtils.reportAndLogException(Level.WARNING, installPanel, "", e1);
                        }
                    }
                }
            };
            instructionsLabel.addHyperlinkListener(hyperlinkListener);
            applyFontRuleToEditorPane(instructionsLabel);

            final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.add(cancelButton);
            buttonPanel.add(removeButton);
            buttonPanel.add(installButton);

            final JPanel versionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            versionPanel.add(versionInfo);

            installPanel.add(versionPanel, BorderLayout.NORTH);
            installPanel.add(instructionsLabel, BorderLayout.CENTER);
            installPanel.add(buttonPanel, BorderLayout.SOUTH);
            // A fixed preferred size, so pack does not size the frame from content that is still
            // empty until updateUI fills it.
            installPanel.setPreferredSize(new Dimension(570, 340));
            installPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            final JPanel finishedPanel = new JPanel(new BorderLayout());
            finishedPanel.add(finishedPane, BorderLayout.CENTER);
            {
                final JPanel finishPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
                finishPanel.add(finishButton);
                finishedPanel.add(finishPanel, BorderLayout.SOUTH);
            }

            frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // Card "one" (the install page) is added first and shown at start; next() moves to
            // card "two" (the finished page). The gaps are 10 horizontal and 20 vertical.
            final CardLayout cardLayout = new CardLayout(10, 20);
            frame.getContentPane().setLayout(cardLayout);

            frame.getContentPane().add(installPanel, "one");
            frame.getContentPane().add(finishedPanel, "two");

            frame.pack();
            frame.setLocationRelativeTo(null);

            frame.setVisible(true);

            // Must run after every button and pane exists, since updateUI writes to all of them.
            // It sets the title, the Install/Upgrade label, Remove visibility and the texts.
            updateUI();

            ActionListener installAction = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        final String finishedMessage;
                        // One listener serves both buttons; any source other than installButton,
                        // which means removeButton, takes the uninstall path.
                        if (e.getSource() == installButton) {
                            installer.runInstaller(frame, e);
                            finishedMessage = installer.getSuccessMessage();
                            shouldCallFinishedHandler = true;
                        } else {
                            installer.runUninstaller();
                            finishedMessage = installer.getUninstallMessage();
                        }

                        finishedPane.setText(finishedMessage);
                        // Reached only when the action did not throw. The default button then
                        // becomes Finish, so Enter closes the finished page.
                        cardLayout.next(frame.getContentPane());
                        frame.getRootPane().setDefaultButton(finishButton);
                    } catch (InterruptedException e1) {
                        // canceled; stay on the install page
                    } catch (UserCanceledException e1) {
                        // same as above
                    } catch (InstallerAbortException e1) {
                        // An abort shows only its message, while other throwables show themselves
                        // in full. Every failure stays on the install page.
                        ExceptionUtils.reportAndLogException(Level.SEVERE, null,
                                "Installation failed: " + e1.getMessage(),
                                e1);
                    } catch (Throwable t) {
                        ExceptionUtils.reportAndLogException(Level.SEVERE, null,
                                "Installation failed: " + t,
                                t);
                    }

                    // Runs after both success and failure, so after a failed attempt the install
                    // state and Remove visibility are read from the installer again.
                    updateUI();
                }
            };

            installButton.addActionListener(installAction);
            removeButton.addActionListener(installAction);

            ActionListener closeFrame = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    frame.dispose();
                    if (e.getSource() == cancelButton) {
                        System.exit(-1);
                    } else {
                        if (shouldCallFinishedHandler) {
                            installer.installFinished();
                        }
                        System.exit(0);
                    }
                }
            };

            cancelButton.addActionListener(closeFrame);
            finishButton.addActionListener(closeFrame);

            // Enter on the install page triggers the install.
            frame.getRootPane().setDefaultButton(installButton);
        }
    }

    /**
     * Each installer query that throws IOException is logged and treated as false, which hides
     * Remove and labels the button Install. A null version string leaves the previous label text
     * in place.
     */
    private void updateUI() {
        frame.setTitle(installer.getProductTitle() + " Installer");

        boolean canRemove;
        try {
            canRemove = installer.canRemove();
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not determine whether the application can be removed", e);
            canRemove = false;
        }
        boolean isInstalled;
        try {
            isInstalled = installer.isInstalled();
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not determine whether the application is already installed", e);
            isInstalled = false;
        }
        removeButton.setVisible(canRemove);
        installButton.setText(isInstalled? "Upgrade" : "Install");

        final String instructions = installer.getInstallInstructions();
        instructionsLabel.setText(instructions);

        try {
            String versionInfoString = installer.getVersionInfo();
            if (versionInfoString != null) {
                versionInfo.setText(versionInfoString);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not get version info", e);
        }
        finishedPane.setEditable(false);
        finishedPane.setOpaque(false);
        // Removed first, so the refresh after each attempt does not add a second listener.
        finishedPane.removeHyperlinkListener(hyperlinkListener);
        finishedPane.addHyperlinkListener(hyperlinkListener);
        applyFontRuleToEditorPane(finishedPane);
    }


    /**
     * Makes the HTML body use the pane's Swing font. For example, a 12 point Dialog font gives
     * "body { font-family: Dialog; font-size: 12pt; }". The cast holds because both panes were
     * built as text/html.
     */
    private void applyFontRuleToEditorPane(JEditorPane editorPane) {
        Font font = editorPane.getFont();
        String bodyRule = "body { font-family: " + font.getFamily() + "; " +
                "font-size: " + font.getSize() + "pt; }";
        ((HTMLDocument) editorPane.getDocument()).getStyleSheet().addRule(bodyRule);
    }
}
