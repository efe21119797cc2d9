/*
 * Modal settings dialog that edits the Model's Configuration: login by name and password or by a
 * PKCS#12 client certificate, the trust store file, and an optional proxy with its own login. Each
 * time the dialog is shown, setVisible(true) first copies the current configuration into the
 * fields. The OK handler copies every field back, hides the dialog, and then reruns network setup
 * and crypto initialisation. Cancel only hides it, so unsaved edits are overwritten on the next
 * opening. jbInit builds the auth and proxy panels row by row through addRow.
 */
package cz.i.postsignum.tsklient;

import cz.i.postsignum.tsklient.net.NetUtils;
import cz.i.postsignum.tsklient.util.GuiUtils;
import cz.i.postsignum.tsklient.util.I18n;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Dialog nastavení: způsob autentizace, úložiště certifikátů a proxy server.
 */
public class ConfigDialog extends JDialog {

	// Model reference
	private Model model;

	// Components used by this dialog (package-private for the tests)
	JRadioButton namePasswordRB = new JRadioButton();
	/**
	 * Grouped with namePasswordRB in jbInit. OK stores only this button's state, so
	 * name-and-password mode simply means this button is not selected.
	 */
	JRadioButton certAuthRB = new JRadioButton();
	JTextField authUserTF = new JTextField(20);
	/**
	 * Password fields hand back char arrays, and the OK handler turns them into Strings before
	 * storing them in the configuration.
	 */
	JPasswordField authPasswordPF = new JPasswordField(20);
	JTextField pkcs12FileTF = new JTextField(20);
	JPasswordField pkcs12PasswordPF = new JPasswordField(20);
	JTextField trustStoreFileTF = new JTextField(20);
	JCheckBox useProxyCHB = new JCheckBox();
	JTextField proxyServerTF = new JTextField(20);
	/**
	 * The port is kept as text and is not checked here. A value such as abc is stored unchanged
	 * and only fails later, during network setup after OK.
	 */
	JTextField proxyPortTF = new JTextField(20);
	JCheckBox useAuthProxyCHB = new JCheckBox();
	JTextField proxyUserTF = new JTextField(20);
	JPasswordField proxyPasswordPF = new JPasswordField(20);

	/** Creates a new instance of ConfigDialog */
	public ConfigDialog(Model model) {
		// The dialog is modal and owned by model.mainFrame, and jbInit later centres it over that
		// same frame.
		super(model.mainFrame, I18n.getMessages().getString("WT_configDialog"), true);
		this.model = model;
		// Any exception while building the GUI is only printed, so construction still succeeds
		// with a possibly incomplete dialog.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Initializes GUI
	private void jbInit() throws Exception {
		// Closing the window hides it rather than disposing it, so the same instance and its
		// fields can be shown again.
		this.setDefaultCloseOperation(HIDE_ON_CLOSE);

		namePasswordRB.setText(I18n.getMessages().getString("TX_cfgUseNamePassword"));
		certAuthRB.setText(I18n.getMessages().getString("TX_cfgUseCertAuth"));
		// The group makes the two login modes mutually exclusive.
		ButtonGroup authG = new ButtonGroup();
		authG.add(namePasswordRB);
		authG.add(certAuthRB);
		useProxyCHB.setText(I18n.getMessages().getString("TX_cfgUseProxy"));
		useAuthProxyCHB.setText(I18n.getMessages().getString("TX_cfgUseAuthProxy"));

		JPanel authPanel = new JPanel(new GridBagLayout());
		authPanel.setBorder(BorderFactory.createTitledBorder(I18n.getMessages().getString("TX_cfgAuthPanel")));
		// Rows 0 to 6: each radio button spans both columns, and the fields that belong to it
		// follow as label and field rows beneath it.
		addRow(authPanel, 0, null, namePasswordRB);
		addRow(authPanel, 1, "TX_cfgAuthUser", authUserTF);
		addRow(authPanel, 2, "TX_cfgAuthPassword", authPasswordPF);
		addRow(authPanel, 3, null, certAuthRB);
		addRow(authPanel, 4, "TX_cfgPkcs12File", pkcs12FileTF);
		addRow(authPanel, 5, "TX_cfgPkcs12Password", pkcs12PasswordPF);
		addRow(authPanel, 6, "TX_cfgTrustStoreFile", trustStoreFileTF);

		JPanel proxyPanel = new JPanel(new GridBagLayout());
		proxyPanel.setBorder(BorderFactory.createTitledBorder(I18n.getMessages().getString("TX_cfgProxyPanel")));
		// The proxy check boxes use the same layout, with the server, port and login rows beneath
		// them.
		addRow(proxyPanel, 0, null, useProxyCHB);
		addRow(proxyPanel, 1, "TX_cfgProxyServer", proxyServerTF);
		addRow(proxyPanel, 2, "TX_cfgProxyPort", proxyPortTF);
		addRow(proxyPanel, 3, null, useAuthProxyCHB);
		addRow(proxyPanel, 4, "TX_cfgProxyUser", proxyUserTF);
		addRow(proxyPanel, 5, "TX_cfgProxyPassword", proxyPasswordPF);

		JButton okButt = new JButton(I18n.getMessages().getString("BT_OK"));
		okButt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButt_actionPerformed(e);
			}
		});
		JButton cancelButt = new JButton(I18n.getMessages().getString("BT_CANCEL"));
		// Cancel touches no configuration; setVisible(true) reloads the fields on the next opening
		// anyway.
		cancelButt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel navigPanel = new JPanel(new FlowLayout());
		navigPanel.setBorder(BorderFactory.createEtchedBorder());
		navigPanel.add(okButt);
		navigPanel.add(cancelButt);

		JPanel contentPanel = new JPanel(new BorderLayout());
		// In BorderLayout, CENTER receives any extra height, so the proxy panel stretches while
		// the auth panel and the buttons keep their preferred size.
		contentPanel.add(authPanel, BorderLayout.NORTH);
		contentPanel.add(proxyPanel, BorderLayout.CENTER);
		contentPanel.add(navigPanel, BorderLayout.SOUTH);
		this.setContentPane(contentPanel);

		// Pressing Enter in the dialog triggers OK.
		this.getRootPane().setDefaultButton(okButt);
		GuiUtils.addESCButtonEvent(this);

		// pack runs first so that the size is known when the dialog is centred over the owner.
		pack();
		this.setLocationRelativeTo(model.mainFrame);
	}

	// Adds a row: the label (when labelKey is given) and the component
	private void addRow(JPanel panel, int row, String labelKey, JComponent comp) {
		// A fresh constraints object is used for each row. The label and the component share it,
		// and gridx is changed between the two add calls, which works because GridBagLayout copies
		// the constraints on each add.
		GridBagConstraints constr = new GridBagConstraints();
		constr.gridy = row;
		constr.insets = new Insets(2, 5, 2, 5);
		constr.anchor = GridBagConstraints.WEST;
		if (labelKey != null) {
			constr.gridx = 0;
			panel.add(new JLabel(I18n.getMessages().getString(labelKey)), constr);
		}
		// Without a label, the component starts at column 0 and spans both columns. For example,
		// auth row 0 puts the radio button at gridx 0 with gridwidth 2, while row 1 puts the label
		// at 0 and the text field at 1 with gridwidth 1.
		constr.gridx = labelKey != null ? 1 : 0;
		constr.gridwidth = labelKey != null ? 1 : 2;
		constr.fill = GridBagConstraints.HORIZONTAL;
		// Only the component gets weight, so the field column absorbs any extra width and the
		// labels keep their natural size.
		constr.weightx = 1.0;
		panel.add(comp, constr);
	}

	/**
	 * Each opening shows the current configuration, so edits left by Cancel are dropped.
	 */
	public void setVisible(boolean b) {
		// The fields are reloaded only when showing; hiding leaves them as they are.
		if (b) {
			Configuration cfg = model.cfg;
			certAuthRB.setSelected(cfg.isUseCertAuth());
			// Both buttons are set explicitly because setting a grouped radio button to false does
			// not deselect it; the opposite button has to be selected instead.
			namePasswordRB.setSelected(!cfg.isUseCertAuth());
			authUserTF.setText(cfg.getAuthUser());
			authPasswordPF.setText(cfg.getAuthPassword());
			pkcs12FileTF.setText(cfg.getPkcs12Filename());
			pkcs12PasswordPF.setText(cfg.getPkcs12Password());
			trustStoreFileTF.setText(cfg.getTrustStoreFilename());
			useProxyCHB.setSelected(cfg.isUseProxy());
			proxyServerTF.setText(cfg.getProxyServer());
			proxyPortTF.setText(cfg.getProxyPort());
			useAuthProxyCHB.setSelected(cfg.isUseAuthProxy());
			proxyUserTF.setText(cfg.getProxyUser());
			proxyPasswordPF.setText(cfg.getProxyPassword());
		}
		// For this modal dialog, showing blocks the caller until OK, Cancel or closing hides it
		// again.
		super.setVisible(b);
	}

	// Stores the edits and applies them as the Model constructor does
	void okButt_actionPerformed(ActionEvent e) {
		// Every field is written back regardless of the selected login mode or proxy box, so the
		// values of inactive options are kept as well.
		Configuration cfg = model.cfg;
		cfg.setUseCertAuth(certAuthRB.isSelected());
		cfg.setAuthUser(authUserTF.getText());
		cfg.setAuthPassword(new String(authPasswordPF.getPassword()));
		cfg.setPkcs12Filename(pkcs12FileTF.getText());
		cfg.setPkcs12Password(new String(pkcs12PasswordPF.getPassword()));
		cfg.setTrustStoreFilename(trustStoreFileTF.getText());
		cfg.setUseProxy(useProxyCHB.isSelected());
		cfg.setProxyServer(proxyServerTF.getText());
		cfg.setProxyPort(proxyPortTF.getText());
		cfg.setUseAuthProxy(useAuthProxyCHB.isSelected());
		cfg.setProxyUser(proxyUserTF.getText());
		cfg.setProxyPassword(new String(proxyPasswordPF.getPassword()));
		// The dialog is hidden before setup, so any error message below appears after it has
		// closed.
		setVisible(false);

		// Network and crypto setup are tried separately. A network failure, such as port text abc,
		// still lets the trust store be loaded, and each failure is reported through
		// GuiUtils.error under its own message key.
		try {
			NetUtils.setup(model.netModel);
		} catch (Exception ex) {
			GuiUtils.error(ex, I18n.getMessages().getString("MSG_initNetError"));
		}
		try {
			model.crypto.init(cfg.getTrustStoreFilename());
		} catch (Exception ex) {
			GuiUtils.error(ex, I18n.getMessages().getString("MSG_initCryptoError"));
		}
	}
}
