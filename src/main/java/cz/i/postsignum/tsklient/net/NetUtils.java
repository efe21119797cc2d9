/*
 * Turns the network settings into process-wide defaults: init installs a new authenticator and the
 * hostname verifier, then setup pushes credentials, proxy and SSL settings.
 */
package cz.i.postsignum.tsklient.net;

import java.io.IOException;
import java.net.Authenticator;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * net utils
 */
public class NetUtils {
  
  /**
   * full init
   */
  public static void init(NetModel nm) throws GeneralSecurityException, IOException 
  {
    // login a heslo
    AppAuthenticator authenticator = new AppAuthenticator(nm);
    nm.setAuthenticator(authenticator);
    Authenticator.setDefault(authenticator);
    
    // hostname verifier
    final HostnameVerifier hv = new AppHostnameVerifier();
    HttpsURLConnection.setDefaultHostnameVerifier(hv);

    // proxy, ssl
    setup(nm);
  }
  
  /**
   * partial init
   */
  public static void setup(NetModel nm) throws GeneralSecurityException, IOException {
    // setup can be called alone again after settings change, but only after init has stored an
    // authenticator in the model.
    nm.getAuthenticator().setCredentials(nm);
    ProxyUtils.initSystemProperties(nm);
    ProxyUtils.init(nm);
    SSLUtils.initSystemProperties(nm);
    SSLUtils.init(nm);
  }
}
