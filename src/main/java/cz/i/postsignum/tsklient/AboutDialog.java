/*
 * Builds a modal About dialog owned by the model's main frame, with three tabs: the splash image
 * with the version text painted over it, a table of system properties, and the license text. The
 * constructor stores the model and calls jbInit, which puts one inner panel in the content pane,
 * makes that panel's back button the default button, then packs and centres the dialog. The back
 * button and the window's close action only hide the dialog; neither disposes it.
 */
package cz.i.postsignum.tsklient;

import cz.i.postsignum.tsklient.util.GuiUtils;
import cz.i.postsignum.tsklient.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * The about dialog - provides information about the application, the system
 * properties and the license
 */
public class AboutDialog extends JDialog {

	// Model reference
	private Model model;

	// Components used by this dialog
	private AboutPanel aboutPanel;

	/** Creates a new instance of AboutDialog */
	public AboutDialog(Model model) {
		// The dialog is modal because the third argument is true. Exceptions from jbInit are only
		// printed, so a failure leaves a partly built dialog instead of stopping construction.
		super(model.mainFrame, I18n.getMessages().getString(
				"WT_aboutDialogTitle"), true);
		this.model = model;
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Initializes GUI
	private void jbInit() throws Exception {
		this.setTitle(I18n.getMessages().getString("WT_aboutDialogTitle"));

		this.setResizable(false);

		// Closing is left to the listener below, which only hides the dialog, so the instance and
		// its components stay alive and can be shown again.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				AboutDialog.this.setVisible(false);
			}
		});

		// Create application panel
		aboutPanel = new AboutPanel();
		Container contentPane = this.getContentPane();
		// A GridLayout with no arguments has a single cell, so the one panel fills the whole
		// content pane.
		contentPane.setLayout(new GridLayout());
		contentPane.add(aboutPanel);

		// defaultButton is assigned inside the AboutPanel constructor, so this line has to run
		// after the panel is created. Pressing Enter then activates the back button.
		this.getRootPane().setDefaultButton(aboutPanel.defaultButton);
		GuiUtils.addESCButtonEvent(this);

		// pack sizes the dialog from the panel's preferred 520x350 plus the window frame. It must
		// come before setLocationRelativeTo so the centring uses the final size.
		pack();
		this.setLocationRelativeTo(model.mainFrame);
	}

	/** This class provides GUI for the About dialog */
	private class AboutPanel extends JPanel {
		private JTextArea jTextArea1;
		private JButton defaultButton;

		public AboutPanel() {
			try {
				this.setLayout(new BorderLayout());
				this.setMinimumSize(new Dimension(520, 350));
				this.setPreferredSize(new Dimension(520, 350));

				// Navigation panel
				JPanel navigPanel = new JPanel(new FlowLayout());
				navigPanel.setBorder(BorderFactory.createEtchedBorder());
				// Under BorderLayout.SOUTH only the height of 40 is used; the width stretches to
				// the panel.
				navigPanel.setPreferredSize(new Dimension(10, 40));

				// End button
				final JButton endButt = new JButton(I18n.getMessages().getString(
						"BT_back"));
				// Kept in a field so the outer dialog can register it as the root pane's default
				// button.
				defaultButton = endButt;
				endButt.setMinimumSize(new Dimension(90, 25));
				endButt.setPreferredSize(new Dimension(105, 25));
				endButt.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						endButt_actionPerformed(e);
					}
				});
				navigPanel.add(endButt);

				add(navigPanel, BorderLayout.SOUTH);

				// Centre panel with license
				jTextArea1 = new JTextArea();
				jTextArea1.setFont(new Font("SansSerif", Font.PLAIN, 13));
				jTextArea1.setDisabledTextColor(SystemColor.control);
				jTextArea1.setEditable(false);
				jTextArea1.setText(I18n.getMessages().getString("TX_copyright"));
				jTextArea1.setLineWrap(true);
				jTextArea1.setWrapStyleWord(true);
				jTextArea1.setTabSize(8);
				jTextArea1.setBorder(new EmptyBorder(10, 10, 10, 20));
				// Moving the caret to 0 makes the scroll pane open at the start of the license
				// text.
				jTextArea1.setCaretPosition(0);

				JScrollPane textScrollPane = new JScrollPane(jTextArea1);
				// The image is looked up relative to this class's package.
				ImageIcon image = new ImageIcon(getClass().getResource(
						"splash.png"));

				final Font logoFont = new Font("Arial", Font.BOLD, 16);
				// The label paints the icon first and then draws the version text at the fixed
				// pixel position (330, 256). The previous font is restored afterwards.
				JLabel logoLabel = new JLabel(image) {
					public void paintComponent(Graphics g) {
						super.paintComponent(g);
						Font oldFont = g.getFont();
						g.setFont(logoFont);
						g.setColor(new Color(190, 132, 84));
						g.drawString(I18n.getMessages().getString("TX_version") + Model.VERSION, 330,
								256);
						g.setFont(oldFont);
					}
				};

				logoLabel.setIcon(image);
				this.setSize(image.getIconWidth() + 6,
						image.getIconHeight() + 90);

				// System properties table
				SysPropTableModel sysPropTableModel = new SysPropTableModel();
				JTable sysPropTable = new JTable(sysPropTableModel);
				sysPropTable.setBackground(Color.WHITE);
				sysPropTable.getTableHeader().setReorderingAllowed(false);
				sysPropTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				sysPropTableModel.setupTable(sysPropTable);
				JScrollPane jScrollPane1 = new JScrollPane(sysPropTable);

				// Tabbed pane component
				JTabbedPane jTabbedPane1 = new JTabbedPane();
				jTabbedPane1.setBackground(Color.WHITE);
				jTabbedPane1.add(logoLabel,
						I18n.getMessages().getString("TX_aboutDialog_about"));
				jTabbedPane1.add(jScrollPane1,
						I18n.getMessages().getString("TX_aboutDialog_system"));
				jTabbedPane1.add(textScrollPane,
						I18n.getMessages().getString("TX_aboutDialog_license"));
				add(jTabbedPane1, BorderLayout.CENTER);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		void init() {

		}

		// Closes the dialog
		void endButt_actionPerformed(ActionEvent e) {
			// Hides the dialog without disposing it, the same as closing the window.
			AboutDialog.this.setVisible(false);
		}
	}
}
