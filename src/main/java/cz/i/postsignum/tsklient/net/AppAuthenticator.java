/*
 * Supplies user names and passwords when a connection is challenged, answering proxy challenges
 * with the proxy pair and server challenges with the web pair. Credentials come from a NetModel at
 * construction or through the setters, and can be swapped later on the same instance, so one
 * authenticator installed as the default can follow changed settings.
 */
package cz.i.postsignum.tsklient.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * zde je nastavena aplikace jako defaultni AppAuthenticator
 */
public class AppAuthenticator extends Authenticator {
  
  private boolean useAuthProxy; 
  private String proxyUser;
  private char[] proxyPassword;
  /**
   * Holds the inverse of the model's certificate-auth flag, so true means server challenges get
   * the user and password.
   */
  private boolean notUseCertAuth; 
  private String user;
  private char[] password;
  
  public AppAuthenticator() {
    // Both modes off with empty names and passwords, so every challenge is answered with an empty
    // user and password.
    this(false, "", "".toCharArray(), false, "", "".toCharArray());
  }
  
  public AppAuthenticator(NetModel nm) {
    this(nm.isUseAuthProxy(), nm.getProxyUser(), nm.getProxyPassword(), !nm.isUseCertAuth(), nm.getAuthUser(), nm.getAuthPassword());
  }
  
  public AppAuthenticator(boolean useAuthProxy, String proxyUser, char[] proxyPassword, boolean notUseCertAuth, String user, char[] password) {
    super();
    this.useAuthProxy = useAuthProxy;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
    this.notUseCertAuth = notUseCertAuth;
    this.user = user;
    this.password = password;
  }
  
  public void setCredentials(NetModel nm) {
    setProxyCredentials(nm.isUseAuthProxy(), nm.getProxyUser(), nm.getProxyPassword());
    setWWWCredentials(!nm.isUseCertAuth(), nm.getAuthUser(), nm.getAuthPassword());
  }
  
  public void setProxyCredentials(boolean useAuthProxy, String proxyUser, char[] proxyPassword) {
    this.useAuthProxy = useAuthProxy;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
  }
  
  public void setWWWCredentials(boolean notUseCertAuth, String user, char[] password) {
    this.notUseCertAuth = notUseCertAuth;
    this.user = user;
    this.password = password;
  }
 
  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    PasswordAuthentication pa = null;
    // When the matching flag is off, the answer is an empty pair rather than null, and a null
    // password becomes an empty array; a request kind other than PROXY or SERVER throws
    // IllegalStateException.
    if(getRequestorType() == RequestorType.PROXY) {
      if(useAuthProxy) {
        pa = new PasswordAuthentication(proxyUser, proxyPassword != null ? proxyPassword : "".toCharArray());
      }
      else {
        pa = new PasswordAuthentication("", "".toCharArray());
      }
    }
    else if(getRequestorType() == RequestorType.SERVER) {
      if(notUseCertAuth) {
        pa = new PasswordAuthentication(user, password != null ? password : "".toCharArray());
      }
      else {
        pa = new PasswordAuthentication("", "".toCharArray());
      }
    }
    else {
      throw new IllegalStateException("unknown getRequestorType(): " + getRequestorType());
    }
    return pa;
  }
}
