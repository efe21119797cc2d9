/*
 * Holds network settings in plain mutable fields, which NetUtils and the other utilities read
 * through NetModel. Each setter stores its argument as given, including password arrays, so later
 * changes to an array passed in show through the getters. Nothing is validated, and every field
 * stays null or false until set.
 */
package cz.i.postsignum.tsklient.net;

/**
 * simple model
 */
public class SimpleNetModel implements NetModel 
{
  /**
   * Null until NetUtils.init stores one; NetUtils.setup reads it, so calling setup on a fresh
   * model throws NullPointerException.
   */
  private AppAuthenticator authenticator;

  private String serverCACertFilename;
  private String serverCAKSFilename;
  /**
   * True selects the client PKCS12 certificate, and AppAuthenticator then answers server
   * challenges with an empty pair instead of authUser and authPassword.
   */
  private boolean useCertAuth;
  private String pkcs12Filename;
  private char[] pkcs12Password;
  private String authUser;
  private char[] authPassword;
  /**
   * Controls both the proxy system properties and whether ProxyUtils.openConnection goes through
   * the stored Proxy object.
   */
  private boolean useProxy;
  private String proxyServer;
  /**
   * Kept as text: ProxyUtils copies it unchanged into the port properties and parses it to an int
   * only when it builds the Proxy object.
   */
  private String proxyPort;
  /**
   * Matters only for proxy challenges; when false, AppAuthenticator answers them with an empty
   * user and password.
   */
  private boolean useAuthProxy;
  private String proxyUser;
  private char[] proxyPassword;
  
  public void setAuthPassword(char[] authPassword) {
    this.authPassword = authPassword;
  }
  public void setAuthUser(String authUser) {
    this.authUser = authUser;
  }
  public void setPkcs12Filename(String pkcs12Filename) {
    this.pkcs12Filename = pkcs12Filename;
  }
  public void setPkcs12Password(char[] pkcs12Password) {
    this.pkcs12Password = pkcs12Password;
  }
  public void setProxyPassword(char[] proxyPassword) {
    this.proxyPassword = proxyPassword;
  }
  public void setProxyPort(String proxyPort) {
    this.proxyPort = proxyPort;
  }
  public void setProxyServer(String proxyServer) {
    this.proxyServer = proxyServer;
  }
  public void setProxyUser(String proxyUser) {
    this.proxyUser = proxyUser;
  }
  public void setServerCACertFilename(String serverCACertFilename) {
    this.serverCACertFilename = serverCACertFilename;
  }
  public void setServerCAKSFilename(String serverCAKSFilename) {
    this.serverCAKSFilename = serverCAKSFilename;
  }
  public void setUseCertAuth(boolean useCertAuth) {
    this.useCertAuth = useCertAuth;
  }
  public void setUseProxy(boolean useProxy) {
    this.useProxy = useProxy;
  }
  public void setUseAuthProxy(boolean useAuthProxy) {
    this.useAuthProxy = useAuthProxy;
  }
  public char[] getAuthPassword() {
    return authPassword;
  }
  public String getAuthUser() {
    return authUser;
  }
  @Override
  public AppAuthenticator getAuthenticator() {
    return authenticator;
  }
  public String getPkcs12Filename() {
    return pkcs12Filename;
  }
  public char[] getPkcs12Password() {
    return pkcs12Password;
  }
  public char[] getProxyPassword() {
    return proxyPassword;
  }
  public String getProxyPort() {
    return proxyPort;
  }
  public String getProxyServer() {
    return proxyServer;
  }
  public String getProxyUser() {
    return proxyUser;
  }
  public String getServerCACertFilename() {
    return serverCACertFilename;
  }
  public String getServerCAKSFilename() {
    return serverCAKSFilename;
  }
  public boolean isUseCertAuth() {
    return useCertAuth;
  }
  public boolean isUseProxy() {
    return useProxy;
  }
  public boolean isUseAuthProxy() {
    return useAuthProxy;
  }
  
  public void setAuthenticator(AppAuthenticator a) {
    this.authenticator = a;
  }
}
