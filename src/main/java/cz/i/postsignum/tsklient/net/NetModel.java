/*
 * Read-only view of the network settings (proxy, server trust files, client PKCS12 certificate and
 * both credential pairs), plus a slot for the shared authenticator.
 */
package cz.i.postsignum.tsklient.net;

public interface NetModel {
  void setAuthenticator(AppAuthenticator a);
  AppAuthenticator getAuthenticator();
  String getServerCAKSFilename();
  String getServerCACertFilename();
  boolean isUseCertAuth();
  String getPkcs12Filename();
  char[] getPkcs12Password();
  String getAuthUser();
  char[] getAuthPassword();
  boolean isUseProxy();
  String getProxyServer();
  String getProxyPort();
  boolean isUseAuthProxy();
  String getProxyUser();
  char[] getProxyPassword();
}
