/*
 * Adapts the application's Configuration to the NetModel interface used by the network layer. Each
 * getter reads the Model's cfg at call time, so configuration changes take effect on the next call
 * without rebuilding this object. Passwords are returned as char arrays, and the authenticator is
 * kept on the Model itself.
 */
package cz.i.postsignum.tsklient;

import cz.i.postsignum.tsklient.net.AppAuthenticator;
import cz.i.postsignum.tsklient.net.NetModel;

/**
 * Implementace rozhraní NetModel nad konfigurací aplikace.
 *
 */
public class TSNetModel implements NetModel{
    
  private Model app;
  
  /**
   * Vytvoří novou instanci.
   *
   * @param app model aplikace
   */
  public TSNetModel(Model app) {
    this.app = app;
  }    

    
  public char[] getAuthPassword() {
    // String.toCharArray returns a new array on every call.
    return this.app.cfg.getAuthPassword().toCharArray();
  }

  
  public String getAuthUser() {
    return this.app.cfg.getAuthUser();
  }

  
  public AppAuthenticator getAuthenticator() {
    return this.app.authenticator;
  }

  public String getPkcs12Filename() {
    return this.app.cfg.getPkcs12Filename();
  }

  public char[] getPkcs12Password() {
    return this.app.cfg.getPkcs12Password().toCharArray();
  }

  public char[] getProxyPassword() {
    return this.app.cfg.getProxyPassword().toCharArray();
  }

  public String getProxyPort() {
    return this.app.cfg.getProxyPort();
  }

  public String getProxyServer() {
    return this.app.cfg.getProxyServer();
  }

  public String getProxyUser() {
    return this.app.cfg.getProxyUser();
  }

  /**
   * No CA certificate file is supplied; the server trust store comes through getServerCAKSFilename
   * instead.
   */
  public String getServerCACertFilename() {
    return null;
  }

  public String getServerCAKSFilename() {
    return this.app.cfg.getTrustStoreFilename();
  }
  
  public boolean isUseCertAuth () {
    return this.app.cfg.isUseCertAuth();
  }
  
  public boolean isUseProxy () {
    return this.app.cfg.isUseProxy();
  }
  
  public boolean isUseAuthProxy () {
    return this.app.cfg.isUseAuthProxy();
  }

  public void setAuthenticator(AppAuthenticator authenticator) {
    this.app.authenticator = authenticator;
  }
}
