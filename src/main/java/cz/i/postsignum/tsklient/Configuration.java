/*
 * Keeps the client's settings in one Properties map that is read from and written to a UTF-8
 * properties file. load first tries tryLoad. Only when the file is missing and create is true does
 * it fill in defaults with setDefaultConfiguration and write them back with store. Each typed
 * getter and setter reads or writes a single key, and booleans are kept as "true" or "false" text.
 * The two TSA URL settings are indexed, so their keys gain a ".0" or ".1" suffix. A key absent
 * from the map gives null from the string getters and false from the boolean ones.
 */
package cz.i.postsignum.tsklient;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class Configuration {

	/* config properties */
	
	/* cesty k souborum */
	private static final String LASTFILE_DIR = "lastFileDir";
	
	/* parametry z nastaveny parametru pro vyzadane nebo nevyzadane certicikatu */
	private static final String CERT_REQ = "certReq";
	
	private static final String USE_CERT_AUTH = "useCertAuth";
	
	private static final String AUTH_NAME = "authUser";
	private static final String AUTH_PASSWORD = "authPassword";
	
	private static final String PKCS12_FILENAME = "pkcs12File";
	private static final String PKCS12_PASSWORD = "pkcs12Password";
	
	private static final String TRUST_STORE_FILENAME = "trustStoreFile";

	
	/* Proxy */
	private static final String USE_PROXY = "useProxy";
	private static final String PROXY_SERVER = "proxyServer";
	private static final String PROXY_PORT = "proxyPort";
	
	private static final String USE_AUTH_PROXY = "useAuthProxy";
	private static final String PROXY_USER = "proxyUser";
	private static final String PROXY_PASSWORD = "proxyPassword";
	
	/**
	 * These are base names only. The stored keys are these plus "." and a service index, e.g.
	 * "TSAauthCertURL.0".
	 */
	private static final String TSA_URL_AUTH_NAME_PASSWORD = "TSAauthNamePasswordURL";
	private static final String TSA_URL_AUTH_CERT = "TSAauthCertURL";

	/**
	 * Single backing store for every setting. All accessors change it directly, so values set
	 * after load stay in memory only until store is called.
	 */
	private Properties cfg = new Properties();

	/**
	 * Merges the file's entries into cfg, replacing the keys it contains and keeping all others.
	 * Opening a missing file throws FileNotFoundException, which load uses to tell a missing file
	 * apart from other I/O errors.
	 */
	public void tryLoad(String fn) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		InputStreamReader reader = new InputStreamReader(new FileInputStream(fn),"utf-8");
		try {
			cfg.load(reader);
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Other IOExceptions, and a missing file when create is false, propagate to the caller. With
	 * create true, a missing file is written at once with defaults, so the next start finds it; a
	 * failure in that write also propagates.
	 */
	public void load(String fn, boolean create) throws IOException {
		try {
			tryLoad(fn);
		} catch (FileNotFoundException e) {
			if (!create)
				throw e;
			// Defaults go in before store, so the newly created file holds every key.
			setDefaultConfiguration();			
			store(fn);			
		}		
	}
	
	/**
	 * The writer is closed once Properties.store has written the file.
	 */
	public void store(String fn) throws IOException {
		if (cfg!=null) {
			// Rewrites the whole file from cfg, so any changes made to the file on disk since it
			// was loaded are overwritten.
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(fn),"utf-8");
			try {
				cfg.store(writer, "Konfigurace aplikace TS Klient");
			} finally {
				writer.close();
			}
		}
	}

	/* implicitni hodnoty vybranych hodnot */
	public void setDefaultConfiguration() {
		// Indexes 0 and 1 get the same URL for each authentication mode. The index-free getters
		// read index 0.
		setTSAUrlAuthCert(0, "https://tsatest.postsignum.cz/TSS/HttpTspServer");
		setTSAUrlAuthCert(1, "https://tsatest.postsignum.cz/TSS/HttpTspServer");
		setTSAUrlAuthNamePassword(0, "http://time.trustport.cz:8000");
		setTSAUrlAuthNamePassword(1, "http://time.trustport.cz:8000");
		
		// "." is the start directory for the file chooser until checkFilename stores the parent
		// directory of a real file.
		setLastFileDir(".");
		setUseCertAuth(false);
		setAuthUser("");
		setAuthPassword("");
		setPkcs12Filename("");
		setPkcs12Password("");
		
		/* konfigurace proxy */
		setUseProxy(false);
		setProxyServer("");
		setProxyPort("");
		
		setUseAuthProxy(false);
		setProxyUser("");
		setProxyPassword("");
		
		setTrustStoreFilename("_store/trustStore.jks");
		
		setCertReq(false);
	}
	
	public String getLastFileDir() {
		return cfg.getProperty(LASTFILE_DIR);
	}
	
	public void setLastFileDir(String dir) {
		cfg.setProperty(LASTFILE_DIR,dir);
	}	

	/**
	 * A missing key gives false, and so does any value other than "true" (case ignored).
	 */
	public boolean getCertReq() {
		if (cfg.getProperty(CERT_REQ) == null)
			return false;
		
		return Boolean.parseBoolean(cfg.getProperty(CERT_REQ));
	}

	public void setCertReq(boolean certReq) {
		cfg.setProperty(CERT_REQ,String.valueOf(certReq));
	}

	/**
	 * Example: idx 1 with TSA_URL_AUTH_CERT gives "TSAauthCertURL.1". Any int is accepted, and an
	 * index that was never set makes the getter return null.
	 */
	private String getPropertyNameIdx(int idx, String baseName) {
		return baseName +"."+idx; // postfix ordinal number of service
	}

	/* TSA URL with Basic authentication */

	public String getTSAUrlAuthNamePassword() {
		// Shortcut for index 0.
		return getTSAUrlAuthNamePassword(0);
	}

	public String getTSAUrlAuthNamePassword(int idx) {
		return cfg.getProperty(getPropertyNameIdx(idx, TSA_URL_AUTH_NAME_PASSWORD));
	}

	/**
	 * The method is private, so indexed URLs come only from setDefaultConfiguration or from a
	 * loaded file.
	 */
	private void setTSAUrlAuthNamePassword(int idx, String s) {
		cfg.setProperty(getPropertyNameIdx(idx, TSA_URL_AUTH_NAME_PASSWORD), s);
	}

	/* TSA URL with client certificate authentication */
	
	public String getTSAUrlAuthCert() {
		return getTSAUrlAuthCert(0);
	}

	public String getTSAUrlAuthCert(int idx) {
		return cfg.getProperty(getPropertyNameIdx(idx, TSA_URL_AUTH_CERT));
	}

	private void setTSAUrlAuthCert(int idx, String s) {
		cfg.setProperty(getPropertyNameIdx(idx, TSA_URL_AUTH_CERT), s);
	}

	/* Authentication with certificate */

	public boolean isUseCertAuth() {
		// parseBoolean maps a missing key (null) to false, which makes false the default.
		return Boolean.parseBoolean(cfg.getProperty(USE_CERT_AUTH));
	}

	public void setUseCertAuth(boolean b) {
		cfg.setProperty(USE_CERT_AUTH,String.valueOf(b));
	}	
	
	/* Authentication with name, password */
	
	public String getAuthUser() {
		return cfg.getProperty(AUTH_NAME);
	}

	public void setAuthUser(String s) {
		cfg.setProperty(AUTH_NAME, s);
	}

	public String getAuthPassword() {
		return cfg.getProperty(AUTH_PASSWORD);
	}

	public void setAuthPassword(String s) {
		cfg.setProperty(AUTH_PASSWORD, s);
	}	
	
	/* PKCS#12 (pfx) file with authentication certificate and private key */

	public String getPkcs12Filename() {
		return cfg.getProperty(PKCS12_FILENAME);
	}
	
	public void setPkcs12Filename(String s) {
		cfg.setProperty(PKCS12_FILENAME,s);
	}
	
	public String getPkcs12Password() {
		return cfg.getProperty(PKCS12_PASSWORD);
	}

	public void setPkcs12Password(String s) {
		cfg.setProperty(PKCS12_PASSWORD, s);
	}	
	
	/* JKS type trust store */

	public String getTrustStoreFilename() {
		return cfg.getProperty(TRUST_STORE_FILENAME);
	}
	
	public void setTrustStoreFilename(String s) {
		cfg.setProperty(TRUST_STORE_FILENAME,s);
	}
			
	public boolean isUseProxy() {
		return Boolean.parseBoolean(cfg.getProperty(USE_PROXY));
	}

	public void setUseProxy(boolean b) {
		cfg.setProperty(USE_PROXY,String.valueOf(b));
	}	

	public String getProxyServer() {
		return cfg.getProperty(PROXY_SERVER);
	}
	
	public void setProxyServer(String s) {
		cfg.setProperty(PROXY_SERVER,s);
	}
	
	/**
	 * The port is kept as text and is not checked here; its default is the empty string.
	 */
	public String getProxyPort() {
		return cfg.getProperty(PROXY_PORT);
	}

	public void setProxyPort(String s) {
		cfg.setProperty(PROXY_PORT, s);
	}	
	
	public boolean isUseAuthProxy() {
		return Boolean.parseBoolean(cfg.getProperty(USE_AUTH_PROXY));
	}
	
	public void setUseAuthProxy(boolean b) {
		cfg.setProperty(USE_AUTH_PROXY,String.valueOf(b));
	}
		
	public String getProxyUser() {
		return cfg.getProperty(PROXY_USER);
	}
	
	public void setProxyUser(String s) {
		cfg.setProperty(PROXY_USER,s);
	}
	
	public String getProxyPassword() {
		return cfg.getProperty(PROXY_PASSWORD);
	}

	public void setProxyPassword(String s) {
		cfg.setProperty(PROXY_PASSWORD, s);
	}	
	
}
