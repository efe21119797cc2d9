package cz.i.postsignum.tsklient.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * hostname verifier
 * zde je ověření hostnamu z certifikátu předáno výchozímu verifikátoru platformy
 */
public class AppHostnameVerifier implements HostnameVerifier {
  
  /**
   * Captured once when the class loads, before NetUtils.init installs this class as the default,
   * so verification is delegated to the platform verifier rather than to itself.
   */
  private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
  
  @Override
  public boolean verify(String urlHostName, SSLSession session) {
    return PLATFORM_VERIFIER.verify(urlHostName, session);
  }
}
