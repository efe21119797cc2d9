/*
 * Applies the proxy settings in two forms: as the standard http and https proxy system properties,
 * and as a stored Proxy object used by openConnection. The stored proxy is static and shared, so
 * init must run after each settings change before connections are opened; NetUtils.setup calls
 * both in turn.
 */
package cz.i.postsignum.tsklient.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/**
 * proxy utility
 */
public class ProxyUtils {

  private static Proxy proxy;
  
  /**
   * inicializuje system property s parametry proxy
   */
  public static void initSystemProperties(NetModel nm) {
    if(nm.isUseProxy()) {
      System.setProperty("http.proxyHost", nm.getProxyServer());
      System.setProperty("http.proxyPort", nm.getProxyPort());
    }
    else {
      // With no proxy, the properties are removed rather than emptied, so values from an earlier
      // call are cleared.
      System.getProperties().remove("http.proxyHost");
      System.getProperties().remove("http.proxyPort");
    }
    if(nm.isUseProxy()) {
      System.setProperty("https.proxyHost", nm.getProxyServer());
      System.setProperty("https.proxyPort", nm.getProxyPort());
    }
    else {
      System.getProperties().remove("https.proxyHost");
      System.getProperties().remove("https.proxyPort");
    }
  }

  /**
   * zde je nastavena aplikace plna pro konkretniho proxy serveru
   */
  public static void init(NetModel nm) throws NumberFormatException
  {
    proxy = null;
    if(nm.isUseProxy()) {
      // The port string must be a decimal integer, for example "8080"; anything else throws
      // NumberFormatException after proxy has already been reset to null.
      int port = Integer.parseInt(nm.getProxyPort());
      InetSocketAddress sockAddr = new InetSocketAddress(nm.getProxyServer(), port);
      proxy = new Proxy(Proxy.Type.HTTP, sockAddr);
    }
  }
  
  public static Proxy getProxy() {
    return proxy;
  }

  /**
   * vraci URLConnection
   */
  public static URLConnection openConnection(NetModel nm, String url) throws IOException {
    URL u = new URL(url);
    return openConnection(nm, u);
  }
  /**
   * vraci URLConnection
   */
  public static URLConnection openConnection(NetModel nm, URL url) throws IOException {
    URLConnection c = null;
    // The model's flag decides here, not the stored proxy, so if init has not run since the flag
    // was turned on, a null proxy is passed and URL.openConnection throws
    // IllegalArgumentException.
    if(nm.isUseProxy()) {
      c = url.openConnection(proxy);
    }
    else {
      c = url.openConnection();
    }
    return c;
  }
}
