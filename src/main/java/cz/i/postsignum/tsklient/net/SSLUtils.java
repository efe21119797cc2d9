/*
 * Sets up HTTPS trust and client certificates. initSystemProperties records the truststore and the
 * PKCS12 keystore in the standard javax.net.ssl system properties, while init builds an SSLContext
 * from the same files and makes its socket factory the default for HttpsURLConnection. When a
 * server CA certificate file is named, both methods first import it into the truststore file under
 * a fixed alias, so calling both rewrites the truststore twice with the same entry.
 */
package cz.i.postsignum.tsklient.net;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * ssl utility
 */
public class SSLUtils {

  private static final boolean SSL_DEBUG = false;

  /**
   * alias serverova CA certifikatu
   */
  public static final String SERVER_CERTCA_ALIAS = "serverCAnu1-crt";
  /**
   * heslo truststore keystore
   */
  public static final String TRUSTSTORE_PSW = "changeit";
  
  /**
   * first setup: save server CA certificate into truststore and set system properties 
   */
  public static void initSystemProperties(NetModel nm) throws GeneralSecurityException, IOException {
    // server certificate
    String crtfn = nm.getServerCACertFilename();
    String tsfn  = nm.getServerCAKSFilename();
    // A null or blank certificate name skips the import; then a non-blank truststore name is used
    // as it stands, and with neither the property is removed, so the platform's default trust
    // applies.
    if (crtfn != null && crtfn.trim().length() != 0) {
      KeyStoreUtils.addCertToKeyStoreJKS(tsfn, TRUSTSTORE_PSW.toCharArray(), SERVER_CERTCA_ALIAS, crtfn);
      System.setProperty("javax.net.ssl.trustStore", tsfn);
    }
    else if (tsfn != null && tsfn.trim().length() != 0) {
      System.setProperty("javax.net.ssl.trustStore", tsfn);
    }
    else {
      System.getProperties().remove("javax.net.ssl.trustStore");
    }
    // client pkcs12 certificate
    if (nm.isUseCertAuth()) {
      System.setProperty("javax.net.ssl.keyStore", nm.getPkcs12Filename());
      // String.valueOf on a char array gives its characters as a string; a null password array
      // throws NullPointerException here.
      System.setProperty("javax.net.ssl.keyStorePassword", String.valueOf(nm.getPkcs12Password()));
      System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
    }
    else {
      System.getProperties().remove("javax.net.ssl.keyStore");
      System.getProperties().remove("javax.net.ssl.keyStorePassword");
      System.getProperties().remove("javax.net.ssl.keyStoreType");
    }
  }
  
  /**
   * SSL setup
   * setup https client parameters
   */
  public static void init(NetModel nm) throws GeneralSecurityException, IOException {
    // server certificate
    String crtfn = nm.getServerCACertFilename();
    String tsfn  = nm.getServerCAKSFilename();
    String tsfnResult = null;
    if (crtfn != null && crtfn.trim().length() != 0) {
      KeyStoreUtils.addCertToKeyStoreJKS(tsfn, TRUSTSTORE_PSW.toCharArray(), SERVER_CERTCA_ALIAS, crtfn);
      tsfnResult = tsfn;
    }
    else if (tsfn != null && tsfn.trim().length() != 0) {
      tsfnResult = tsfn;
    }
    // user pkcs12 certificate
    String ksfn = null;
    if (nm.isUseCertAuth()) {
      ksfn = nm.getPkcs12Filename();
    }
    // The truststore is read as JKS and the client file as PKCS12; with certificate auth off, ksfn
    // stays null and no key managers are built, although the password is still passed.
    setupSSLContext(tsfnResult, "jks", ksfn, "pkcs12", nm.getPkcs12Password());
  }
  
  /**
   * SSLContext truststore configuration
   */
  public static void setupSSLContext(String caKS, String caKSType) throws GeneralSecurityException, IOException {
    setupSSLContext(caKS, caKSType, null, null, null);
  }
  
  public static void setupSSLContext(String caKS, String caKSType, String userKS, String userKSType, char[] userKSPassword) throws GeneralSecurityException, IOException {
    // server certificates
    KeyStore ts = null;
    // A null or blank name leaves the store null, which later leaves the matching manager array
    // null.
    if (caKS != null && caKS.trim().length() != 0) {
      ts = KeyStoreUtils.loadKeyStore(caKS, caKSType);
    }
    // client certificate
    KeyStore ks = null;
    if (userKS != null && userKS.trim().length() != 0) {
      ks = KeyStoreUtils.loadKeyStore(userKS, userKSType, userKSPassword);
    }
    // ssl
    setupSSLContext(ts, ks, userKSPassword);
  }
  
  public static void setupSSLContext(KeyStore trust, KeyStore key, char[] keyPassword) throws GeneralSecurityException {
    TrustManager[] tm = null;
    // Null manager arrays make SSLContext.init use the installed providers' default factories for
    // that side.
    if (trust != null) {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trust);
      tm = tmf.getTrustManagers();
    }
    // user pkcs12 certificate
    KeyManager[] km = null;
    if (key != null) {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The same password that opened the store now recovers its private keys, so the PKCS12 key
      // and store passwords must match.
      kmf.init(key, keyPassword);
      km = kmf.getKeyManagers();
    }

    SSLContext sc = SSLContext.getInstance("SSL");
    sc.init(km, tm, new SecureRandom());
    // Only HttpsURLConnection objects created after this call take the new factory; connections
    // that already exist keep the one they had.
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
  }
}
