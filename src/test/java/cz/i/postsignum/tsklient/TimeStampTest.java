/*
 * End-to-end tests that request, save and verify time stamps through the main panel's buttons
 * against a local TsaStub server started once for the class, plus a run of TSCrypto.main as a
 * separate process. Before each test, startProgram writes a configuration into a fresh home with
 * this run's server ports and store files, builds Model and MainFrame, and types the data file's
 * path so that the buttons are enabled. Buttons are pressed through Gui.later because they open
 * modal messages, and expect checks the message text and closes it.
 */
package cz.i.postsignum.tsklient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.i.postsignum.tsklient.net.NetUtils;
import cz.i.postsignum.tsklient.util.I18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import tsa.TsaStub;

/**
 * Send, Save and Verify from the main panel against the stand-in TSA, and TSCrypto.main.
 */
public class TimeStampTest {

	private static File store;
	private static TsaStub tsa;

	private Model model;
	private MainFrame frame;
	private File data;
	private File tsq;
	private File tsr;

	/**
	 * Port 0 lets the server pick a free port, and the HTTPS port is always chosen that way here.
	 * Without a user, the server asks for no login.
	 */
	private static Properties tsaArgs(File dir, String httpPort, String user) {
		Properties args = new Properties();
		args.setProperty("store", dir.getPath());
		args.setProperty("http", httpPort);
		args.setProperty("https", "0");
		if (user != null) {
			args.setProperty("user", user);
			args.setProperty("password", "heslo");
		}
		return args;
	}

	@BeforeClass
	public static void startTsa() throws Exception {
		store = Files.createTempDirectory("tsa-store").toFile();
		// The shared server requires name-and-password login.
		tsa = new TsaStub(tsaArgs(store, "0", "klient"));
	}

	@AfterClass
	public static void stopTsa() {
		tsa.stop();
	}

	/** stubs/tsklient.properties with this run's ports, in appDir, where Model finds it. */
	@Before
	public void startProgram() throws Exception {
		File home = Gui.newHome();
		Properties cfg = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream("stubs/tsklient.properties"), "utf-8")) {
			cfg.load(r);
		}
		int deadPort;
		// Binds a free loopback port and closes it again, giving a URL that refuses connections.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			deadPort = s.getLocalPort();
		}
		// Index 0 is the closed port and index 1 the live server, so a successful send shows that
		// the next URL is tried.
		cfg.setProperty("TSAauthNamePasswordURL.0", "http://127.0.0.1:" + deadPort + "/");
		cfg.setProperty("TSAauthNamePasswordURL.1", "http://127.0.0.1:" + tsa.getHttpPort() + "/");
		cfg.setProperty("TSAauthCertURL.0", "https://localhost:" + tsa.getHttpsPort() + "/");
		// The client certificate and trust store come from the server's own store directory, so
		// HTTPS login and verification accept this server.
		cfg.setProperty("pkcs12File", new File(store, "client.p12").getPath());
		cfg.setProperty("trustStoreFile", new File(store, "trustStore.jks").getPath());
		File appDir = new File(home, ".tsklient");
		appDir.mkdirs();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(appDir, "tsklient.properties")), "utf-8")) {
			cfg.store(w, null);
		}

		model = Gui.onEdt(Model::new);
		frame = Gui.startFrame(model);
		data = new File(home, "data.bin");
		Files.write(data.toPath(), "obsah souboru".getBytes("utf-8"));
		tsq = new File(data.getPath() + ".tsq");
		tsr = new File(data.getPath() + ".tsr");
		Gui.type(frame, data.getPath());
	}

	@After
	public void tearDown() throws Exception {
		Gui.disposeAll();
	}

	/** Presses a main panel button and returns the message that it shows. */
	private JOptionPane press(String buttonKey) throws Exception {
		// Clicked later because the message it opens is modal; the test thread then waits for it.
		Gui.later(() -> Gui.button(frame, buttonKey).doClick());
		return Gui.waitForOptionPane();
	}

	private static void expect(JOptionPane pane, String key) throws Exception {
		assertEquals(I18n.getMessages().getString(key), Gui.message(pane));
		Gui.answer(pane, 0);
	}

	private boolean verifyEnabled() {
		return Gui.button(frame, "BT_verifyTimestamp").isEnabled();
	}

	@Test
	public void sendWithNameAndPasswordFailsOverAndRefusesWrongPassword() throws Exception {
		// index 0 is dead, so the stamp comes from index 1
		expect(press("BT_sendRequest"), "TX_sendStampOK");
		assertTrue(tsq.isFile());
		assertTrue(tsr.isFile());
		Gui.waitUntil(this::verifyEnabled);

		// A changed password takes effect only after NetUtils.setup is run again, as OK in the
		// options dialog does. The send must then fail without writing a .tsr file.
		model.cfg.setAuthPassword("spatne");
		NetUtils.setup(model.netModel);
		assertTrue(tsr.delete());
		expect(press("BT_sendRequest"), "MSG_sendStampError");
		assertFalse(tsr.exists());
	}

	@Test
	public void sendWithClientCertificateOverHttps() throws Exception {
		// Switching to certificate login also needs a new network setup before the send, which
		// then goes over HTTPS.
		model.cfg.setUseCertAuth(true);
		NetUtils.setup(model.netModel);
		expect(press("BT_sendRequest"), "TX_sendStampOK");
		assertTrue(tsr.isFile());
	}

	@Test
	public void saveWritesRequestAndAsksBeforeDeletingOldStamp() throws Exception {
		expect(press("BT_saveRequest"), "TX_saveStampReqOK");
		assertTrue(tsq.isFile());
		assertFalse(tsr.exists());

		expect(press("BT_sendRequest"), "TX_sendStampOK");
		expect(press("BT_saveRequest"), "TX_saveStampReqOK");
		// Once a stamp exists, saving a request also asks whether to delete it. Option 1 keeps the
		// stamp, and option 0 below deletes it and disables Verify.
		JOptionPane question = Gui.waitForOptionPane();
		assertEquals(I18n.getMessages().getString("TX_saveStampReqDeleteOldStamp"), Gui.message(question));
		Gui.answer(question, 1);
		assertTrue(tsr.isFile());

		expect(press("BT_saveRequest"), "TX_saveStampReqOK");
		Gui.answer(Gui.waitForOptionPane(), 0);
		Gui.waitUntil(() -> !tsr.exists() && !verifyEnabled());
	}

	@Test
	public void verifyShowsDetailAndFailsOnChangedFileOrMissingCertificate() throws Exception {
		expect(press("BT_sendRequest"), "TX_sendStampOK");
		Gui.waitUntil(this::verifyEnabled);
		JOptionPane result = press("BT_verifyTimestamp");
		// The details are read from the frame's view dialog, which stays shown after the result
		// message is closed.
		String detail = Gui.find(frame.viewDialog, JTextArea.class, t -> true).getText();
		expect(result, "TX_verifyStampOK");
		assertTrue(frame.viewDialog.isShowing());
		assertTrue(detail, detail.contains("TSA: CN=Stand-in TSA"));
		assertTrue(detail, detail.contains("Attribute certificate holder:"));
		assertTrue(detail, detail.contains("Timing Metrics:  NTP Time:"));
		assertTrue(detail, detail.contains("Timing Policy:  maxOffset: 1000.0 ms  maxDelay: 1000.0 ms"));
		assertTrue(detail, detail.contains("Signing certificates: 1"));

		// Changing the data file after stamping must make verification fail on the digest.
		Files.write(data.toPath(), "jiný obsah".getBytes("utf-8"));
		expect(press("BT_verifyTimestamp"), "TX_verifyStampDigestError");

		// without certReq the token holds no signer certificate
		Gui.click(Gui.find(frame, JCheckBox.class, c -> true));
		assertFalse(model.cfg.getCertReq());
		expect(press("BT_sendRequest"), "TX_sendStampOK");
		expect(press("BT_verifyTimestamp"), "TX_verifyStampError");
	}

	@Test
	public void developerMainStampsVerifiesAndWritesOfflineRequest() throws Exception {
		File work = Files.createTempDirectory("tscrypto-main").toFile();
		File dataDir = new File(work, "_data");
		dataDir.mkdirs();
		// TSCrypto.main uses fixed relative paths, so its input files are copied into a temporary
		// working directory.
		Files.copy(new File("_data/abc.bin").toPath(), new File(dataDir, "abc.bin").toPath());
		Files.copy(new File("_data/abc2.bin").toPath(), new File(dataDir, "abc2.bin").toPath());
		// the hard-coded TSA port, no authentication, its trust store as _store/cacerts.new
		File storeDir = new File(work, "_store");
		TsaStub open = new TsaStub(tsaArgs(storeDir, "8000", null));
		try {
			Files.copy(new File(storeDir, "trustStore.jks").toPath(), new File(storeDir, "cacerts.new").toPath());
			// jdk.net.hosts.file makes the child JVM resolve host names from stubs/hosts instead
			// of DNS.
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath(),
					"-cp", System.getProperty("java.class.path"), "cz.i.postsignum.tsklient.crypto.TSCrypto")
					.directory(work).redirectErrorStream(true).start();
			// All output is read before waitFor, so the child cannot block on a full pipe.
			String out = new String(p.getInputStream().readAllBytes());
			assertEquals(out, 0, p.waitFor());
			// The output is checked for a stamp with status 0, failed verification, the printed
			// TSTInfo, a later 999 status, and the offline request file.
			assertTrue(out, out.contains("Stamper: 0\nVerifier: false\n"));
			assertTrue(out, out.contains("TSTInfo"));
			assertTrue(out, out.contains("Stamper: 999"));
			assertTrue(new File(dataDir, "abc2.bin.tsq").isFile());
		} finally {
			open.stop();
		}
	}
}
