/*
 * Builds and shows a two-card Swing window that drives an AbstractInstaller. The installer is
 * checked first, then supplies the button labels, HTML instructions, optional version text and
 * frame title. Install/Upgrade or Remove calls runInstaller or runUninstaller; on success the
 * second card shows the installer's HTML message and Finish becomes the default button. Cancel and
 * Finish dispose the frame and end the JVM with different exit codes.
 */
package com.nortetix.infrastructure;

import com.nortetix.Platform;
import com.nortetix.exception.UserCanceledException;
import com.nortetix.shared.ExceptionUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

/**
 * Common GUI setup for an installer.  
 *
 */
public class InstallerGUI {
	
	private final static Logger log = Logger.getLogger(InstallerGUI.class.getName());
	
	private AbstractInstaller installer;
	
	public InstallerGUI(AbstractInstaller installer) {
		this.installer = installer;
	}
	
	/**Do everything required to set up JFrames and actually run the installer or uninstaller. 
	 */
	public void run() throws Exception {
		
		// Runs before any component is built, so an exception here leaves run() with no window
		// shown.
		installer.checkConfiguration();
		
		JButton cancelButton = new JButton("Cancel");
		
		final JButton removeButton = new JButton("Remove");
		// The Remove button is always laid out but hidden when removal isn't offered; the shared
		// action treats any source other than installButton as a removal.
		removeButton.setVisible(installer.canRemove());
		
		JButton installButton = new JButton(installer.isInstalled() ? "Upgrade" : "Install");

		final JPanel installPanel = new JPanel(new BorderLayout());
		
		// Shared by both editor panes; only ACTIVATED events (clicks, not hovers) open the
		// browser, and a launch failure is reported against installPanel instead of being thrown.
		HyperlinkListener listener = new HyperlinkListener() {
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

		
		
		String instructions = installer.getInstallInstructions();

		JEditorPane instructionsLabel = new JEditorPane("text/html", instructions
				);
		
		instructionsLabel.setEditable(false);
		instructionsLabel.setOpaque(false);
		instructionsLabel.addHyperlinkListener(listener);
		applyFontRuleToEditorPane(instructionsLabel);
		
		JLabel versionInfo = null; 
		if (installer.getVersionInfo() != null) {
			versionInfo = new JLabel(installer.getVersionInfo());
		}
		

		
		// Starts empty; its text is set only after a successful install or removal.
		JEditorPane finishedPane = new JEditorPane("text/html", null);
		finishedPane.setEditable(false);
		finishedPane.setOpaque(false);
		finishedPane.addHyperlinkListener(listener);
		applyFontRuleToEditorPane(finishedPane);

		final JButton finishButton = new JButton("Finish");
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(cancelButton);
		buttonPanel.add(removeButton);
		buttonPanel.add(installButton);
		
		
		// The version row is added only when getVersionInfo returned non-null.
		if (versionInfo != null) {
			JPanel versionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			versionPanel.add(versionInfo);
			installPanel.add(versionPanel, BorderLayout.NORTH);
		}
		installPanel.add(instructionsLabel, BorderLayout.CENTER);
		installPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		installPanel.setPreferredSize(new Dimension(570, 340));
		installPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		final JPanel finishedPanel = new JPanel(new BorderLayout());

		finishedPanel.add(finishedPane, BorderLayout.CENTER);
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(finishButton);
		finishedPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		final JFrame frame = new JFrame(installer.getProductTitle()+" Installer");
		// The look and feel changes after the components exist, and neither panel has been added
		// to the frame yet, so the frame and both panels each need their own tree update to pick
		// it up.
		if (Platform.current == Platform.windows) {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			SwingUtilities.updateComponentTreeUI(frame);
			SwingUtilities.updateComponentTreeUI(installPanel);
			SwingUtilities.updateComponentTreeUI(finishedPanel);
		}
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Cards are added in order "one" then "two", so a single next() moves from the install
		// card to the finished card.
		final CardLayout cardLayout = new CardLayout(10, 20);
		frame.getContentPane().setLayout(cardLayout);
		frame.getContentPane().add(installPanel, "one");
		frame.getContentPane().add(finishedPanel, "two");
		// Enter triggers Install/Upgrade until a success makes Finish the default.
		frame.getRootPane().setDefaultButton(installButton);
		
		
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

		// On any failure the window stays on the first card so the user can try again; runtime
		// exceptions show toString, which includes the class name, while checked ones show only
		// their message.
		ActionListener installAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					String finishedMessage;
					if (e.getSource() == installButton){
						installer.runInstaller();
						finishedMessage = installer.getSuccessMessage();
					} else {
						installer.runUninstaller();
						finishedMessage = installer.getUninstallMessage();
					}
					finishedPane.setText(finishedMessage);
					cardLayout.next(frame.getContentPane());
					frame.getRootPane().setDefaultButton(finishButton);
				} catch (UserCanceledException e1) {
					//user already knows action was cancelled
				} catch (RuntimeException e1) {
					//nice error message for user
					log.log(Level.SEVERE, "Installation failed: "+e1, e1);
					JOptionPane.showMessageDialog(null, e1.toString());
				} catch (Exception e1) {
					//nice error message for user
					log.log(Level.SEVERE, "Installation failed: "+e1, e1);
					JOptionPane.showMessageDialog(null, e1.getMessage());
				}
			}
		};
		installButton.addActionListener(installAction);
		removeButton.addActionListener(installAction);

		// Cancel exits with -1 and Finish with 0; closing the window exits through EXIT_ON_CLOSE
		// instead.
		ActionListener closeFrame = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				frame.dispose();
				if (e.getSource() == cancelButton) {
					System.exit(-1);
				} else {
					System.exit(0);
				}
			}
		};
		
		cancelButton.addActionListener(closeFrame);
		finishButton.addActionListener(closeFrame);
	}
	
	
	/**
	 * Makes the HTML body text match the pane's Swing font, e.g. a 13pt Dialog font gives "body {
	 * font-family: Dialog; font-size: 13pt; }"; the cast holds because both panes are created as
	 * "text/html".
	 */
	private void applyFontRuleToEditorPane(JEditorPane editorPane) {
		
		Font font = editorPane.getFont();
		String bodyRule = "body { font-family: " + font.getFamily() + "; " +
						"font-size: " + font.getSize() + "pt; }";
		((HTMLDocument)editorPane.getDocument()).getStyleSheet().addRule(bodyRule);
	}
	
}
