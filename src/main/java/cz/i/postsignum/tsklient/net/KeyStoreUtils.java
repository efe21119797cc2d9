/*
 * Loads keystores from files and adds single trusted certificates to them. A missing file is not
 * an error: loading gives an empty keystore, and adding creates the file. The adding overloads
 * chain from a file name to a File, then from a certificate file to a parsed X.509 certificate,
 * and the last one loads, changes and writes the keystore back in place.
 */
package cz.i.postsignum.tsklient.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class KeyStoreUtils {

  public static KeyStore loadKeyStore(String fn, String type) throws GeneralSecurityException, IOException {
    // A null password makes KeyStore.load skip the integrity check, so the store is read without
    // knowing its password.
    return loadKeyStore(fn, type, null);
  }

  /**
   * zde je nactne vstupující keystore
   */
  public static KeyStore loadKeyStore(String fn, String type, char[] password) throws GeneralSecurityException, IOException {
    KeyStore keystore = KeyStore.getInstance(type);
    File keystoreFile = new File(fn);
    // A missing file gives an empty keystore through load(null, password) instead of a
    // FileNotFoundException; the stream is closed in finally even when load throws, for example on
    // a wrong password.
    if (keystoreFile.exists()) {
      InputStream in = null;
      try {
        in = new BufferedInputStream(new FileInputStream(keystoreFile));
        keystore.load(in, password);
      } finally {
        if (in != null) {
          in.close();
        }
      }
    } else {
      keystore.load(null, password);
    }
    return keystore;
  }

  public static void addCertToKeyStoreJKS(String keystoreFilename, char[] keystorePassword, String alias, String certFilename) throws GeneralSecurityException, IOException {
    File ksf = new File(keystoreFilename);
    addCertToKeyStoreJKS(ksf, keystorePassword, alias, certFilename);
  }

  /**
   * pridani certifikatu do keystore
   * 
   * @param keystoreFile
   *          keystore soubor
   * @param keystorePassword
   *          his password
   * @param alias
   *          certifikatu
   * @param certFilename
   *          prikladame certifikat
   */
  public static void addCertToKeyStoreJKS(File keystoreFile, char[] keystorePassword, String alias, String certFilename) throws GeneralSecurityException, IOException {
    X509Certificate cert = null;
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(certFilename));
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      // Only the first certificate in the file is read; content that is not an X.509 certificate
      // makes generateCertificate throw CertificateException.
      cert = (X509Certificate) cf.generateCertificate(in);
    } finally {
      if (in != null) {
        in.close();
      }
    }
    addCertToKeyStoreJKS(keystoreFile, keystorePassword, alias, cert);
  }

  /**
   * pridani X509Certificate do keystore
   * 
   * @param keystoreFile
   *          keystore soubor
   * @param keystorePassword
   *          his password
   * @param alias
   *          certifikatu
   * @param cert
   *          prikladame certifikat
   */
  public static void addCertToKeyStoreJKS(File keystoreFile, char[] keystorePassword, String alias, Certificate cert) throws GeneralSecurityException, IOException {
    // Uses the platform default keystore type, both for reading an existing file and for writing
    // it back.
    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
    if (keystoreFile.exists()) {
      InputStream in = null;
      try {
        in = new BufferedInputStream(new FileInputStream(keystoreFile));
        keystore.load(in, keystorePassword);
      } finally {
        if (in != null) {
          in.close();
        }
      }
    } else {
      keystore.load(null, keystorePassword);
    }
    // keystore plneny
    keystore.setCertificateEntry(alias, cert);
    OutputStream out = null;
    try {
      // The file is opened for writing only after loading and setting the entry succeed, so a
      // failure before this point leaves it unchanged; it is rewritten whole with the same
      // password.
      out = new BufferedOutputStream(new FileOutputStream(keystoreFile));
      keystore.store(out, keystorePassword);
    } finally {
      if (out != null) {
        out.close();
      }
    }
  }
}
