/*
 * Checks what AppAuthenticator answers to proxy and server challenges, taken from a
 * SimpleNetModel. It checks that KeyStoreUtils.loadKeyStore gives an empty store for a missing
 * file without creating that file. It also checks that SSLUtils copies a server CA certificate
 * file into the configured trust store and points javax.net.ssl.trustStore at it. That last test
 * starts TsaStub only to get a CA certificate from the trustStore.jks it writes.
 */
package cz.i.postsignum.tsklient.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;

import org.junit.Test;

import tsa.TsaStub;

/**
 * The authenticator's answers, and the key and trust stores that SSLUtils sets up.
 */
public class NetSetupTest {

	/**
	 * Goes through Authenticator.requestPasswordAuthenticationInstance, which fills in the request
	 * fields and calls the subclass's getPasswordAuthentication; only the requestor type changes
	 * between calls.
	 */
	private static PasswordAuthentication ask(AppAuthenticator a, RequestorType type) {
		return a.requestPasswordAuthenticationInstance("localhost", null, 80, "http", "TSA", "basic", null, type);
	}

	private static void assertAnswer(String user, String password, PasswordAuthentication pa) {
		assertEquals(user, pa.getUserName());
		assertArrayEquals(password.toCharArray(), pa.getPassword());
	}

	@Test
	public void authenticatorAnswersProxyAndServerChallengesSeparately() {
		SimpleNetModel nm = new SimpleNetModel();
		nm.setUseAuthProxy(true);
		nm.setProxyUser("proxy");
		nm.setProxyPassword("tajne".toCharArray());
		nm.setUseCertAuth(false);
		nm.setAuthUser("klient");
		AppAuthenticator a = new AppAuthenticator(nm);
		assertAnswer("proxy", "tajne", ask(a, RequestorType.PROXY));
		// a missing password is sent as an empty one
		assertAnswer("klient", "", ask(a, RequestorType.SERVER));

		nm.setUseAuthProxy(false);
		nm.setUseCertAuth(true);
		a.setCredentials(nm);
		// The user "klient" is still in the model, yet with certificate authentication on both
		// answers are an empty user and password.
		assertAnswer("", "", ask(a, RequestorType.PROXY));
		assertAnswer("", "", ask(a, RequestorType.SERVER));
	}

	@Test
	public void missingKeyStoreFileLoadsEmpty() throws Exception {
		File missing = new File(Files.createTempDirectory("ks").toFile(), "none.jks");
		assertEquals(0, KeyStoreUtils.loadKeyStore(missing.getPath(), "JKS").size());
		// Loading must not create the missing file as a side effect.
		assertFalse(missing.exists());
	}

	@Test
	public void serverCaCertificateFileIsAddedToTrustStore() throws Exception {
		File dir = Files.createTempDirectory("ssl").toFile();
		Properties args = new Properties();
		args.setProperty("store", dir.getPath());
		// Port 0 makes the stub pick free ports, so the test cannot clash with a running server.
		args.setProperty("http", "0");
		args.setProperty("https", "0");
		// Only the files its constructor writes into dir are needed, so the servers are stopped at
		// once.
		new TsaStub(args).stop();
		KeyStore stubTrust = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(new File(dir, "trustStore.jks"))) {
			// A null password loads the JKS store without checking its integrity.
			stubTrust.load(in, null);
		}
		File caFile = new File(dir, "ca.cer");
		// ca.cer holds the DER encoding of the CA certificate that the stub stored under the alias
		// "ca".
		Files.write(caFile.toPath(), stubTrust.getCertificate("ca").getEncoded());

		SimpleNetModel nm = new SimpleNetModel();
		nm.setServerCACertFilename(caFile.getPath());
		File trust = new File(dir, "server-trust.jks");
		nm.setServerCAKSFilename(trust.getPath());
		SSLUtils.initSystemProperties(nm);
		SSLUtils.init(nm);

		assertEquals(trust.getPath(), System.getProperty("javax.net.ssl.trustStore"));
		// The trust store must open with SSLUtils.TRUSTSTORE_PSW and hold the same CA certificate
		// under SERVER_CERTCA_ALIAS.
		KeyStore ks = KeyStoreUtils.loadKeyStore(trust.getPath(), "JKS", SSLUtils.TRUSTSTORE_PSW.toCharArray());
		assertTrue(ks.isCertificateEntry(SSLUtils.SERVER_CERTCA_ALIAS));
		assertEquals(stubTrust.getCertificate("ca"), ks.getCertificate(SSLUtils.SERVER_CERTCA_ALIAS));
		// Clearing the JVM-wide property keeps the temporary trust store from leaking into later
		// tests.
		System.clearProperty("javax.net.ssl.trustStore");
	}
}
