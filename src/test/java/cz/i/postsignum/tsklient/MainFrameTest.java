/*
 * JUnit tests that drive the real main window through the Gui helpers: startup from main, the
 * welcome and main panels, the three exit paths, the options dialog, the about dialog and error
 * details. Each test first points user.home at a fresh temporary directory, builds Model on the
 * event thread, and checks the stored tsklient.properties under .tsklient there through loadCfg.
 * Anything that opens a modal window is started with Gui.later and then waited for, because a
 * synchronous click would block the test thread. tearDown disposes every window so that tests do
 * not see each other's frames.
 */
package cz.i.postsignum.tsklient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.i.postsignum.tsklient.util.ErrorMessageDlg;
import cz.i.postsignum.tsklient.util.I18n;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Permission;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

/**
 * Úlohy hlavního okna: start, uvítací panel a konec, hlavní panel, nastavení, O aplikaci, chyby.
 */
public class MainFrameTest {

	@After
	public void tearDown() throws Exception {
		Gui.disposeAll();
	}

	private static String text(String key) {
		return I18n.getMessages().getString(key);
	}

	/**
	 * Reads the stored configuration as UTF-8 from .tsklient/tsklient.properties under the given
	 * home. The file must exist, so it is read only after a step that stores it.
	 */
	private static Properties loadCfg(File home) throws Exception {
		Properties p = new Properties();
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(home, ".tsklient/tsklient.properties")), "utf-8")) {
			p.load(r);
		}
		return p;
	}

	@Test
	public void startShowsSplashAndWelcomeAndWritesConfiguration() throws Exception {
		File home = Gui.newHome();
		MainFrame.main(new String[0]);
		SplashFrame splash = Gui.waitForWindow(SplashFrame.class);
		MainFrame frame = Gui.waitForWindow(MainFrame.class);

		JMenuBar bar = frame.getJMenuBar();
		// There are three menus, found by index: menu 0 item 0 is used as exit, menu 1 item 0
		// opens the options, and menu 2 item 0 opens the about dialog.
		assertEquals(3, bar.getMenuCount());
		assertEquals(text("MN_file"), bar.getMenu(0).getText());
		assertEquals(text("MN_tools"), bar.getMenu(1).getText());
		assertEquals(text("MN_help"), bar.getMenu(2).getText());
		assertTrue(Gui.find(frame, WelcomePanel.class, p -> true).isVisible());
		assertFalse(Gui.find(frame, MainPanel.class, p -> true).isVisible());
		assertTrue(Gui.find(frame, LogoPanel.class, p -> true).isVisible());

		// the trust store path is made absolute against the working directory
		assertEquals(new File("_store/trustStore.jks").getAbsolutePath(), loadCfg(home).getProperty("trustStoreFile"));
		// Waits for the splash timer; isDisplayable turns false only after dispose, not merely
		// when a window is hidden.
		Gui.waitUntil(() -> !splash.isDisplayable());
	}

	@Test
	public void firstStartKeepsAbsoluteStorePathsOfWorkingDirectoryConfiguration() throws Exception {
		File home = Gui.newHome();
		// Absolute paths under the temporary home, which the test expects Model to carry over
		// unchanged rather than resolve again.
		File trust = new File(home, "trustStore.jks").getAbsoluteFile();
		File client = new File(home, "client.p12").getAbsoluteFile();
		Configuration cfg = new Configuration();
		cfg.tryLoad("stubs/tsklient.properties");
		cfg.setTrustStoreFilename(trust.getPath());
		cfg.setPkcs12Filename(client.getPath());
		// the working directory's tsklient.properties, kept if the developer has one there
		File cwdCfg = new File(Model.CFG_FILENAME);
		// The configuration file in the working directory is read on first start. Any existing
		// copy is kept as bytes and written back afterwards; otherwise the file written here is
		// deleted.
		byte[] own = cwdCfg.exists() ? Files.readAllBytes(cwdCfg.toPath()) : null;
		try {
			cfg.store(Model.CFG_FILENAME);
			Gui.onEdt(Model::new);
		} finally {
			if (own != null)
				Files.write(cwdCfg.toPath(), own);
			else
				cwdCfg.delete();
		}
		// The copy written into the new home must hold the same absolute store paths.
		Properties stored = loadCfg(home);
		assertEquals(trust.getPath(), stored.getProperty("trustStoreFile"));
		assertEquals(client.getPath(), stored.getProperty("pkcs12File"));
	}

	/** Replaces System.exit with an exception, so the test can see the exit. */
	private static class NoExit extends SecurityManager {
		/**
		 * Every other permission is allowed, so installing this manager changes nothing except
		 * exit.
		 */
		public void checkPermission(Permission perm) {
		}

		/**
		 * Turns System.exit(status) into an exception whose message carries the status, for
		 * example exit 0.
		 */
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	/**
	 * Gui.onEdt rethrows whatever the action throws, so the SecurityException from NoExit reaches
	 * this method, and its status must be 0. A normal return means no exit was attempted.
	 */
	private static void assertExits(Runnable action) throws Exception {
		try {
			Gui.onEdt(() -> {
				action.run();
				return null;
			});
			fail("the program did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
	}

	@Test
	public void nextShowsMainPanelAndEachExitStoresConfiguration() throws Exception {
		File home = Gui.newHome();
		Model model = Gui.onEdt(Model::new);
		MainFrame frame = Gui.startFrame(model);
		Gui.onEdt(() -> {
			Gui.button(frame, "BT_next").doClick();
			return null;
		});
		assertTrue(Gui.find(frame, MainPanel.class, p -> true).isVisible());
		assertFalse(Gui.find(frame, WelcomePanel.class, p -> true).isVisible());

		// The first check box in the frame is taken as the certReq box. Each click flips the
		// stored value, so the expected file contents alternate.
		JCheckBox certReq = Gui.find(frame, JCheckBox.class, c -> true);
		// first is the value after one click and second the value after two. For example, starting
		// from false, the three exits store true, false, true.
		String first = String.valueOf(!model.cfg.getCertReq());
		String second = String.valueOf(model.cfg.getCertReq());
		// The previous manager is restored in finally so that later code can exit normally again.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new NoExit());
		try {
			certReq.doClick();
			// Each exit path (the menu item, closing the window, and the exit button) must store
			// the configuration before exiting, which the test checks by rereading the file.
			assertExits(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
			assertEquals(first, loadCfg(home).getProperty("certReq"));

			certReq.doClick();
			assertExits(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			assertEquals(second, loadCfg(home).getProperty("certReq"));

			certReq.doClick();
			assertExits(() -> Gui.button(frame, "BT_exit").doClick());
			assertEquals(first, loadCfg(home).getProperty("certReq"));
		} finally {
			System.setSecurityManager(old);
		}
	}

	private static void assertButtons(MainFrame frame, boolean send, boolean save, boolean verify) {
		assertEquals(send, Gui.button(frame, "BT_sendRequest").isEnabled());
		assertEquals(save, Gui.button(frame, "BT_saveRequest").isEnabled());
		assertEquals(verify, Gui.button(frame, "BT_verifyTimestamp").isEnabled());
	}

	@Test
	public void typedPathEnablesButtonsForExistingFileAndStamp() throws Exception {
		File home = Gui.newHome();
		Model model = Gui.onEdt(Model::new);
		MainFrame frame = Gui.startFrame(model);
		File data = new File(home, "data.bin");
		Files.write(data.toPath(), new byte[] {1, 2, 3});

		// Gui.type fires a key release so the frame reacts as if the path were typed. The
		// directory of the last file is taken from that path.
		Gui.type(frame, data.getPath());
		assertButtons(frame, true, true, false);
		assertEquals(home.getAbsolutePath(), model.cfg.getLastFileDir());

		// A sibling file with the .tsr suffix is enough to enable Verify; its content is not read
		// here.
		Files.write(new File(home, "data.bin.tsr").toPath(), new byte[] {0});
		Gui.type(frame, data.getPath());
		assertButtons(frame, true, true, true);

		// A missing file or an empty path disables all three buttons.
		Gui.type(frame, new File(home, "missing.bin").getPath());
		assertButtons(frame, false, false, false);
		Gui.type(frame, "");
		assertButtons(frame, false, false, false);
	}

	private static ConfigDialog openOptions(MainFrame frame) throws Exception {
		// Clicked later because the modal options dialog would otherwise block the event-thread
		// call until it closes.
		Gui.later(() -> frame.getJMenuBar().getMenu(1).getItem(0).doClick());
		return Gui.waitForWindow(ConfigDialog.class);
	}

	@Test
	public void optionsShowConfigurationAndOkAppliesIt() throws Exception {
		File home = Gui.newHome();
		Model model = Gui.onEdt(Model::new);
		MainFrame frame = Gui.startFrame(model);
		File trust = new File(home, "trust.jks");
		// An empty JKS keystore written to disk, so that crypto initialisation after OK has a real
		// trust store file to load.
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		try (OutputStream out = new FileOutputStream(trust)) {
			ks.store(out, "changeit".toCharArray());
		}
		model.cfg.setAuthUser("jan");

		ConfigDialog dlg = openOptions(frame);
		// The dialog shows values set on the model just before opening, because setVisible reloads
		// the fields.
		assertEquals("jan", dlg.authUserTF.getText());
		assertEquals(model.cfg.getTrustStoreFilename(), dlg.trustStoreFileTF.getText());
		Gui.onEdt(() -> {
			dlg.trustStoreFileTF.setText(trust.getPath());
			dlg.useProxyCHB.setSelected(true);
			dlg.proxyServerTF.setText("localhost");
			dlg.proxyPortTF.setText("3128");
			return null;
		});
		Gui.click(Gui.button(dlg, "BT_OK"));
		assertFalse(dlg.isShowing());
		assertEquals(trust.getPath(), model.cfg.getTrustStoreFilename());
		// The test expects OK to publish the proxy as system properties for both http and https.
		assertEquals("localhost", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("https.proxyPort"));

		// The same dialog instance is reopened because it is only ever hidden, so the dlg
		// reference stays valid.
		openOptions(frame);
		Gui.onEdt(() -> {
			dlg.authUserTF.setText("eva");
			return null;
		});
		Gui.click(Gui.button(dlg, "BT_CANCEL"));
		assertEquals("jan", model.cfg.getAuthUser());

		openOptions(frame);
		// The proxy setting stored by the first OK is shown again.
		assertTrue(dlg.useProxyCHB.isSelected());
		Gui.onEdt(() -> {
			dlg.proxyPortTF.setText("abc");
			return null;
		});
		// OK is clicked later because the error message it raises is modal. A non-numeric port
		// must produce the network error message.
		Gui.later(() -> Gui.button(dlg, "BT_OK").doClick());
		JOptionPane error = Gui.waitForOptionPane();
		assertEquals(text("MSG_initNetError"), Gui.message(error));
		Gui.answer(error, 0);

		openOptions(frame);
		Gui.onEdt(() -> {
			dlg.useProxyCHB.setSelected(false);
			return null;
		});
		Gui.click(Gui.button(dlg, "BT_OK"));
		// Turning the proxy off must clear the host properties for both schemes.
		assertNull(System.getProperty("http.proxyHost"));
		assertNull(System.getProperty("https.proxyHost"));
	}

	@Test
	public void aboutShowsThreeTabsAndEscapeHidesIt() throws Exception {
		Gui.newHome();
		MainFrame frame = Gui.startFrame(Gui.onEdt(Model::new));
		Gui.later(() -> frame.getJMenuBar().getMenu(2).getItem(0).doClick());
		AboutDialog about = Gui.waitForWindow(AboutDialog.class);

		JTabbedPane tabs = Gui.find(about, JTabbedPane.class, t -> true);
		assertEquals(3, tabs.getTabCount());
		assertEquals(text("TX_aboutDialog_license"), tabs.getTitleAt(2));
		// Row 0, column 1 of the about table holds the running Java version.
		assertEquals(System.getProperty("java.version"), Gui.find(about, JTable.class, t -> true).getValueAt(0, 1));
		assertEquals(text("TX_copyright"), Gui.find(about, JTextArea.class, t -> true).getText());

		AbstractButton back = Gui.button(about, "BT_back");
		Gui.onEdt(() -> {
			// Escape, sent as a key press to the back button, must hide the about dialog.
			back.dispatchEvent(new KeyEvent(back, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		Gui.waitUntil(() -> !about.isShowing());
	}

	@Test
	public void errorDetailsShowMessageAndTraceAndDeveloperMainsRun() throws Exception {
		Gui.newHome();
		// Test.main shows an error through GuiUtils.error over its own MainFrame
		cz.i.postsignum.tsklient.Test.main(new String[0]);
		JOptionPane error = Gui.waitForOptionPane();
		assertEquals(text("MSG_ERRMSGDLG_CANTCOPY"), Gui.message(error));
		// Choosing option 1 on the error message opens the details window with the message and
		// stack trace.
		Gui.answer(error, 1);

		ErrorMessageDlg details = Gui.waitForWindow(ErrorMessageDlg.class);
		JEditorPane pane = Gui.find(details, JEditorPane.class, p -> true);
		String detail = pane.getDocument().getText(0, pane.getDocument().getLength());
		assertTrue(detail, detail.contains(text("MSG_ERRMSGDLG_CANTCOPY")));
		assertTrue(detail, detail.contains("NumberFormatException"));
		assertTrue(detail, detail.contains("Test.errorDlgTest"));
		Gui.click(Gui.button(details, "BT_CANCEL"));
		// errorDlgTest disposes its frame once the error is closed
		Gui.waitUntil(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof MainFrame && w.isDisplayable())
					return false;
			return true;
		});

		Gui.newHome();
		// MainPanel.main must show a frame whose content pane is a MainPanel.
		MainPanel.main(new String[0]);
		Gui.waitUntil(() -> {
			for (java.awt.Frame f : java.awt.Frame.getFrames())
				if (f.isShowing() && f instanceof JFrame && ((JFrame) f).getContentPane() instanceof MainPanel)
					return true;
			return false;
		});
	}
}
