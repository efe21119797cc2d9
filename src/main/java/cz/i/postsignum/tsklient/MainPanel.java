/*
 * Main work panel with three parts: a filename row, a digest-algorithm choice next to a
 * request-certificate checkbox, and three action buttons. Typing or choosing a file runs
 * checkFilename. It enables send and save only for an existing regular file, and verify only when
 * the TSR file named by Utils.getTSRFilename also exists. The buttons pass the trimmed filename to
 * the MainPanelController reached through model.mainFrame; send and save also pass the chosen
 * DigestAlgEnum. The last directory and certReq are written straight into model.cfg.
 */
package cz.i.postsignum.tsklient;

import cz.i.postsignum.tsklient.crypto.DigestAlgEnum;
import cz.i.postsignum.tsklient.util.GuiUtils;
import cz.i.postsignum.tsklient.util.I18n;
import cz.i.postsignum.tsklient.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class MainPanel extends JPanel {
	
	private Model model;
	
	private JButton verifyB;
	private JButton saveB;
	private JButton sendB;
	
	private JTextField filenameTF;
	
	/**
	 * Holds the two radio buttons. Their action commands are DigestAlgEnum names, which the send
	 * and save listeners map back with getByName.
	 */
	private ButtonGroup digestAlgG;
	
	public MainPanel(Model model) {
		this.model = model;
	    try {
	      jbInit();
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	}		
	
    private void jbInit() throws Exception {
    	
    	this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    	
    	add(Box.createVerticalStrut(40));
    	add(createFilenamePanel());
    	add(Box.createVerticalStrut(20));
    	JPanel panel = createDigestAlgPanel();
    	add(panel);
    	
       	// The strut and the checkbox go into the digest panel's FlowLayout, so the checkbox sits
       	// to the right of the algorithm box.
       	panel.add(Box.createHorizontalStrut(60));
       	
       	// The initial state comes from the loaded configuration. Each click writes the new state
       	// to model.cfg at once, but it reaches the file only when the configuration is stored.
       	final JCheckBox certReq = new JCheckBox(I18n.getMessages().getString("certReq"), model.cfg.getCertReq());
       	certReq.addActionListener(new ActionListener() {          
    	   public void actionPerformed(ActionEvent actionEvent) {
    	      AbstractButton abstractButton = (AbstractButton) actionEvent.getSource();
    	      boolean selected = abstractButton.getModel().isSelected();
    	      model.cfg.setCertReq(selected);
    	   }
       	}); 
       	       	
       	panel.add(certReq);

    	add(Box.createVerticalStrut(40));    	
    	// The buttons are created last. checkFilename uses all three, so it must not run before
    	// jbInit has finished. They start enabled until refreshComponents sets their real state.
    	add(createButtonsPanel());    	
    }
    
    private JPanel createFilenamePanel()
    {
    	JPanel panel = new JPanel();
    	
    	panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    	panel.add(Box.createHorizontalStrut(10));
    	panel.add(new JLabel(I18n.getMessages().getString("TX_filename")));
    	panel.add(Box.createHorizontalStrut(5));
    	
    	filenameTF = new JTextField();    	
    	filenameTF.addKeyListener(new FilenameKeyListener());
    	panel.add(filenameTF);
    	
    	panel.add(Box.createHorizontalStrut(10));
    	JButton filenameB = new JButton(I18n.getMessages().getString("BT_selectFilename"));
    	
    	filenameB.addActionListener(new FilenameActionListener());    	
    	panel.add(filenameB);
    	
    	panel.add(Box.createHorizontalStrut(10));
    	
    	// Keeps the preferred height but allows unlimited width, so BoxLayout stretches the row
    	// sideways without making it taller.
    	Dimension d = panel.getPreferredSize();
    	d.width = Short.MAX_VALUE;
    	panel.setMaximumSize(d);
    	
    	return panel;
    }
    
    private class FilenameActionListener implements ActionListener
    {
    	public void actionPerformed(ActionEvent e) {
    		// The chooser starts in the directory last stored in the configuration, and the dialog
    		// is parented on model.mainFrame.
    		JFileChooser fc = new JFileChooser(model.cfg.getLastFileDir());
    		fc.setDialogTitle(I18n.getMessages().getString("WT_fileChooser"));    		
    		fc.setApproveButtonText(I18n.getMessages().getString("BT_fileChooserApprove"));
    		
    		int ret = fc.showOpenDialog(model.mainFrame);
    		if (ret==JFileChooser.APPROVE_OPTION)
    		{
    			// setText does not fire the key listener, so checkFilename is called directly.
    			String fn = fc.getSelectedFile().getAbsolutePath();
    			filenameTF.setText(fn);
    			checkFilename(fn);
    		}
		}    	
    }
    
    private class FilenameKeyListener extends KeyAdapter
    {
		@Override
		public void keyReleased(KeyEvent e)
		{
			// Runs after every key release, so the button states follow the typed path as it
			// changes.
			checkFilename(filenameTF.getText().trim());
		}    	
    }
	
    /**
     * Example: for an existing regular file, send and save are enabled, its parent directory
     * becomes lastFileDir, and verify depends on whether the derived TSR path is a file. An empty
     * or nonexistent path disables all three buttons.
     */
    public void checkFilename(String fn)
    {
		File f = new File(fn);
		if (f.exists() && f.isFile())
		{
			sendB.setEnabled(true);
			saveB.setEnabled(true);	
			
			String dir = f.getAbsoluteFile().getParent();
			// If the path has no parent, lastFileDir is left unchanged.
			if (dir != null)
				model.cfg.setLastFileDir(dir);			
			
			File ftsr = new File(Utils.getTSRFilename(f.getAbsolutePath()));
			if (ftsr.exists() && ftsr.isFile())			
				verifyB.setEnabled(true);
			else
				verifyB.setEnabled(false);
		}
		else
		{
			sendB.setEnabled(false);
			saveB.setEnabled(false);				
			verifyB.setEnabled(false);
		}
    }
    
    private JPanel createDigestAlgPanel()
    {
    	digestAlgG = new ButtonGroup();
    	JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    	
    	JPanel radioPanel = new JPanel();
    	radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.Y_AXIS));
    	radioPanel.setBorder(BorderFactory.createTitledBorder(I18n.getMessages().getString("TX_digestPanelTitle")));
    	
    	String name;
    	JRadioButton rB;
		
    	name = DigestAlgEnum.SHA_1.getName();
		rB =  new JRadioButton(name);
		rB.setActionCommand(name);
		digestAlgG.add(rB);
		radioPanel.add(rB);

    	name = DigestAlgEnum.SHA256.getName();
		rB =  new JRadioButton(name);
		rB.setActionCommand(name);
		// SHA-256 is preselected, so getSelection has a choice from the start. A ButtonGroup does
		// not let a click deselect the selected button.
		rB.setSelected(true);
		digestAlgG.add(rB);
		radioPanel.add(rB);
    	    	
    	// Sets the preferred width to the computed width plus 50 px.
    	Dimension d = radioPanel.getPreferredSize();
    	d.width += 50;
    	radioPanel.setPreferredSize(d);    	
    	panel.add(radioPanel);
    	
    	return panel; 	
    }
    
    private JPanel createButtonsPanel()
    {
    	JPanel panel = new JPanel(new BorderLayout());
    	
    	JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));   	
    	
    	sendB = new JButton(I18n.getMessages().getString("BT_sendRequest"));
    	sendB.setToolTipText(I18n.getMessages().getString("TIP_sendRequest"));
     	sendB.addActionListener(new SendRequestActionListener());     	
    	buttonPanel.add(sendB);
    	
    	saveB = new JButton(I18n.getMessages().getString("BT_saveRequest"));
    	saveB.setToolTipText(I18n.getMessages().getString("TIP_saveRequest"));
    	saveB.addActionListener(new SaveRequestActionListener());
    	buttonPanel.add(saveB);

    	verifyB = new JButton(I18n.getMessages().getString("BT_verifyTimestamp"));
    	verifyB.setToolTipText(I18n.getMessages().getString("TIP_verifyTimestamp"));
    	verifyB.addActionListener(new VerifyTimestampActionListener());
    	buttonPanel.add(verifyB);    	
    	
    	// In NORTH, the button row keeps its preferred height inside the BorderLayout.
    	panel.add(buttonPanel, BorderLayout.NORTH);
    	
    	return panel;
    }
    
    private class SendRequestActionListener implements ActionListener
    {
		public void actionPerformed(ActionEvent e) {
			// The action command is the DigestAlgEnum name set in createDigestAlgPanel, and
			// getByName turns it back into the enum.
			String cmd = digestAlgG.getSelection().getActionCommand();
			DigestAlgEnum da = DigestAlgEnum.getByName(cmd);
			model.mainFrame.getMainPanelController().sendRequest(filenameTF.getText().trim(), da);
		}    	
    }
    
    private class SaveRequestActionListener implements ActionListener
    {
		public void actionPerformed(ActionEvent e) {
			String cmd = digestAlgG.getSelection().getActionCommand();
			DigestAlgEnum da = DigestAlgEnum.getByName(cmd);
			model.mainFrame.getMainPanelController().saveRequest(filenameTF.getText().trim(), da);			
		}    	
    }
    
    private class VerifyTimestampActionListener implements ActionListener
    {
		public void actionPerformed(ActionEvent e) {
			// Verifying takes only the filename; no digest algorithm is passed.
			model.mainFrame.getMainPanelController().verifyTimestamp(filenameTF.getText().trim());			
		}    	
    }
    
    /**
     * Called from MainFrame.setVisibleMainPanel. It checks the current text again and puts focus
     * on the filename field.
     */
    public void refreshComponents()
    {
    	checkFilename(filenameTF.getText().trim());
    	filenameTF.requestFocus();
    }
    
	/**
	 * Standalone preview. A MainFrame is built but never shown, so that model.mainFrame is set for
	 * the panel's listeners. The panel itself is placed in a plain 640x480 frame.
	 */
	public static void main(String[] args) 
	{
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) {
					GuiUtils.error(e, I18n.getMessages().getString("error"));
				}				
							
				JFrame f = new JFrame();
				f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				f.setSize(640, 480);
				
				Model model = new Model();
				// registers itself as model.mainFrame
				new MainFrame("", model);
								
				f.setContentPane(new MainPanel(model));
				f.setLocationRelativeTo(null);
				f.setVisible(true);
			}
		});
	}    
}
