/*
 * Hosts the main window. main shows a splash screen, then queues GUI creation on the Swing event
 * thread. There the look and feel is set and the frame is built. The constructor links itself into
 * the shared Model, puts the logo in the left grid column and stacks the two content panels in one
 * cell on the right, then creates the dialogs that the menu opens. Closing the window and the Exit
 * menu item both go through exit, which saves the configuration before the JVM stops.
 * componentResized keeps the window from shrinking below its minimum size.
 */
package cz.i.postsignum.tsklient;

import cz.i.postsignum.tsklient.util.GuiUtils;
import cz.i.postsignum.tsklient.util.I18n;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

public class MainFrame extends JFrame implements ComponentListener {

	private static final int MIN_HEIGHT = 400;
	private static final int MIN_WIDTH = 710;

	private Model model;

	private MainPanelController mainPanelController;
	
	private LogoPanel logoPanel;
	private WelcomePanel welcomePanel;
	private MainPanel mainPanel;

	private AboutDialog aboutDialog;
	private ConfigDialog cfgDialog;
	public ViewDialog viewDialog;
	
	private static void createAndShowGUI(Model model) {

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// If switching the look and feel fails, the error is reported but startup goes on with
			// the default look and feel.
			GuiUtils.error(e, I18n.getMessages().getString("error"));
		}
        
        // This must run before the frame is constructed, because it only affects frames created
        // afterwards.
        JFrame.setDefaultLookAndFeelDecorated(true);
        
		GuiUtils.localizeSwingControls();

		MainFrame mainFrame = new MainFrame(I18n.getMessages().getString("WT_frameTitleStandard"), model);
		mainFrame.setVisible(true);
	}

	public MainFrame(String title, Model model) {
		super(title);		
		this.model = model;
		// Other components find this frame and its controller through model.mainFrame, e.g.
		// MainPanel's button listeners.
		model.mainFrame = this;
		
		GuiUtils.setParentWindowForErrorMessages(this);

		// Closing is left to the listener below so that exit can save the settings; otherwise the
		// default close operation would only hide the window.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit(0);
			}
		});

		ImageIcon icon16x16 = new ImageIcon(getClass().getResource("post16x16.gif"));
		this.setIconImage(icon16x16.getImage());

		addComponentListener(this);

		// menubar
		this.setJMenuBar(createMenu());
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints constr = new GridBagConstraints();
		logoPanel = new LogoPanel();
		welcomePanel = new WelcomePanel(this);
		mainPanel = new MainPanel(model);
		
		mainPanelController = new MainPanelController(model, mainPanel);

		constr.gridx = 0;
		constr.gridy = 0;
		constr.ipadx = 0;
		// Logo column: weightx 0 keeps it at its own width, and it stretches only vertically.
		constr.fill = GridBagConstraints.VERTICAL;
		constr.anchor = GridBagConstraints.NORTHWEST;
		constr.weightx = 0;
		constr.weighty = 1.0;
		constr.insets = new Insets(5, 5, 5, 5);

		getContentPane().add(logoPanel, constr);

		// The content column takes all extra width and height.
		constr.gridx = 1;
		constr.gridy = 0;
		constr.ipadx = 5;
		constr.fill = GridBagConstraints.BOTH;
		constr.anchor = GridBagConstraints.NORTHWEST;
		constr.weightx = 1.0;
		constr.weighty = 1.0;

		// Both panels share cell (1,0). The main panel starts hidden so that only the welcome
		// panel shows.
		mainPanel.setVisible(false);

		getContentPane().add(mainPanel, constr); // musíme je přidat všechny
		getContentPane().add(welcomePanel, constr); // naplníme jako poslední,
													// aby byl videt

		model.setVisiblePanel(welcomePanel); // nastavim viditelny panel		
		// The minimum size, so the first resize check does not fire.
		this.setSize(MIN_WIDTH, MIN_HEIGHT);
		this.setLocationRelativeTo(null);

		// The menu built above already refers to these fields, which is why its handlers check
		// them for null.
		aboutDialog = new AboutDialog(model);
		cfgDialog = new ConfigDialog(model);
		viewDialog = new ViewDialog(this);
	}

	private JMenuBar createMenu() {

		JMenuBar menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu(I18n.getMessages().getString("MN_file"));
		fileMenu.setMnemonic('A');
		final JMenu toolsMenu = new JMenu(I18n.getMessages().getString("MN_tools"));
		toolsMenu.setMnemonic('N');
		JMenu aboutMenu = new JMenu(I18n.getMessages().getString("MN_help"));
		aboutMenu.setMnemonic('I');

		JMenuItem exitMenuItem = new JMenuItem(I18n.getMessages().getString("MI_exit"));
		exitMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit(0);
			}
		});		

		JMenuItem cfgMenuItem = new JMenuItem(I18n.getMessages().getString("MI_options"));
		cfgMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (cfgDialog != null)
					cfgDialog.setVisible(true);
			}
		});

		JMenuItem aboutMenuItem = new JMenuItem(I18n.getMessages().getString("MI_about"));
		aboutMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (aboutDialog != null)
					aboutDialog.setVisible(true);
			}
		});

		fileMenu.add(exitMenuItem);

		toolsMenu.add(cfgMenuItem);

		aboutMenu.add(aboutMenuItem);

		menuBar.add(fileMenu);
		menuBar.add(toolsMenu);
		menuBar.add(aboutMenu);

		return menuBar;
	}

	/**
	 * The window is hidden and disposed before the configuration is saved. A save error is shown
	 * through GuiUtils.error but does not stop System.exit from ending the JVM with the given
	 * status.
	 */
	public void exit(int status) {
		setVisible(false);
		dispose();
		try {
			model.storeCfg();
		} catch (IOException e) {
			GuiUtils.error(e, I18n.getMessages().getString("MSG_cfgStoreError"));
		}
		System.out.println("exit...");
		System.exit(status);
	}

	public MainPanelController getMainPanelController() {
		return mainPanelController;
	}

	/**
	 * Snaps the window back up to MIN_WIDTH x MIN_HEIGHT whenever the user shrinks it below either
	 * bound; larger sizes pass unchanged.
	 */
	public void componentResized(ComponentEvent e) {

		// Example: dragging the window to 600x500 gives width 710 and height 500, then one call to
		// setSize(710, 500). A size of 800x450 changes nothing.
		int width = getWidth(), height = getHeight();
		boolean resize = false;

		if (width < MIN_WIDTH) {
			resize = true;
			width = MIN_WIDTH;
		}

		if (height < MIN_HEIGHT) {
			resize = true;
			height = MIN_HEIGHT;
		}

		// setSize fires componentResized again, and that second call finds both bounds met and
		// stops.
		if (resize)
			this.setSize(width, height);
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}

	/**
	 * Switches the visible panel to the main panel and runs its filename check again, so the
	 * button states match the current text field.
	 */
	public void setVisibleMainPanel() {
		model.setVisiblePanel(mainPanel);
		mainPanel.refreshComponents();		
	}
	
	public static void main(String[] args) throws Exception {			
		// The splash is shown from the main thread before all frame construction is queued on the
		// event thread.
		SplashFrame splash = new SplashFrame(2000);
		splash.setVisible(true);

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI(new Model());
			}
		});		
	}

}
