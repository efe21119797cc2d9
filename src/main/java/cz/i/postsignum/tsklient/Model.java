/*
 * Holds the application-wide state that controllers and panels share: the configuration, main
 * frame, authenticator, network model and crypto object. The constructor's order matters.
 * readAppDir first reads appDir from config.properties in the working directory, then
 * tryMoveConfFile settles which configuration file to use, and only then is the configuration
 * loaded. After loading, the network layer and the crypto object are initialised, and the crypto
 * object gets the configured trust store. A configuration load failure ends the process, while
 * network or crypto init failures are only reported. setVisiblePanel keeps one panel shown at a
 * time by hiding the previous one.
 */
package cz.i.postsignum.tsklient;

import cz.i.postsignum.tsklient.crypto.TSCrypto;
import cz.i.postsignum.tsklient.net.AppAuthenticator;
import cz.i.postsignum.tsklient.net.NetModel;
import cz.i.postsignum.tsklient.net.NetUtils;
import cz.i.postsignum.tsklient.util.GuiUtils;
import cz.i.postsignum.tsklient.util.I18n;
import cz.i.postsignum.tsklient.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Model celé aplikace.
 *  
 */
public class Model {

  public static final String VERSION = " 0.97";
 
  public static final String TSQ_FILE_EXT = ".tsq";
  public static final String TSR_FILE_EXT = ".tsr";
  
    /* JPanel, který je zrovna viditelný */
  private JPanel visiblePanel = null;
  
    /* konfigurace aplikace */
  public Configuration cfg;
    
    /* hlavní okno aplikace  - MainFrame */
  public MainFrame mainFrame;
    
  /**
   * TSNetModel.setAuthenticator writes this field and TSNetModel.getAuthenticator reads it.
   */
  public AppAuthenticator authenticator;
  
    /* implementace rozhraní NetModel */
  public NetModel netModel;
  
  /** Kryptografické operace s časovými razítky. */
  TSCrypto crypto;

  /** Adresář, ve kterém aplikace umísťuje konfigurační soubor. */
  private String appDir;
  
  /** Název konfiguračního souboru. */
  private String cfgFilename = CFG_FILENAME;
  /** Název konfiguračního souboru konstanta. */
  public static final String CFG_FILENAME = "tsklient.properties";
    
  
  

  /**
   * Konstruktor konfiguruje aplikaci
   *
   */
  public Model() {
    // cfg exists before the try so that tryMoveConfFile can fill it from the working-directory
    // file or from defaults before load runs.
    cfg = new Configuration();
    try {
      readAppDir();  
      tryMoveConfFile();
      cfg.load(this.cfgFilename,true);
    }
    catch(Exception e) {
      GuiUtils.error(e,I18n.getMessages().getString("MSG_cfgLoadError"));
      // Exits with status 1 after the error dialog, so the network and crypto setup below is never
      // reached without a configuration.
      System.exit(1);
    }    

    // TSNetModel reads settings through this Model, so it is built only after cfg has been loaded.
    netModel = new TSNetModel(this);
    try {
      NetUtils.init(this.netModel);
    }
    catch (Exception e) {
      GuiUtils.error(e, I18n.getMessages().getString("MSG_initNetError"));
    }
    
    crypto = new TSCrypto();
    try {
      // The trust store path may already have been made absolute by tryMoveConfFile.
      crypto.init(cfg.getTrustStoreFilename());
    }
    catch (Exception e) {
      GuiUtils.error(e, I18n.getMessages().getString("MSG_initCryptoError"));
    }

  }
  
  
  /**
   * Set currently visible panel instance. 
   *
   */
  public void setVisiblePanel(JPanel newPanel) {
    // On the first call there is no previous panel to hide. newPanel must not be null, because it
    // is shown and validated unconditionally.
    if (this.visiblePanel != null)
      this.visiblePanel.setVisible(false);
    this.visiblePanel = newPanel;
    this.visiblePanel.setVisible(true);
    this.visiblePanel.validate();
  }
  
 
  
    /**
     * Uloží aktuální konfiguraci. 
     * 
     *
     */
  public void storeCfg() throws IOException {
    // Writes to cfgFilename. That is the absolute path in the app directory, or the bare name in
    // the working directory if appDir was empty or writing there failed.
    this.cfg.store(this.cfgFilename);
  }
 
  
  
    /**
     * Pokud konfigurační soubor ještě není v adresáři "appDir", vytvoří ho tam
     * (z konfigurace v pracovním adresáři nebo z výchozí konfigurace)
     * a dále se používá ten.
     *
     */
    private void tryMoveConfFile() {
        // With no appDir, cfgFilename keeps the bare name, so the configuration is read relative
        // to the working directory.
        if (Utils.nullOrEmpty(this.appDir)) {
            showConfFileError(I18n.getMessages().getString("MSG_appDirNullOrEmpty"));
            return;
        }

        final File appDirFile = createAppDirFile(this.appDir);
        final File cfgFile = new File(appDirFile, CFG_FILENAME);

        // An existing configuration in the app directory wins, and nothing is copied into it.
        if (cfgFile.exists() && cfgFile.isFile()) {
            this.cfgFilename = cfgFile.getAbsolutePath();
            return;
        }

        if (appDirFile.exists() && ! appDirFile.isDirectory()) {
            showConfFileError(String.format(I18n.getMessages().getString("MSG_appDirExistsNotDir"), appDirFile.getAbsolutePath()));
            return;
        }

        if (! appDirFile.exists()) {
            final boolean created = appDirFile.mkdir();
            
            if (!created) {
                showConfFileError(String.format(I18n.getMessages().getString("MSG_cannotCreateAppDir"), appDirFile.getAbsolutePath()));
                return;
            }
        }

        if (cfgFile.exists() && ! cfgFile.isFile()) {
            showConfFileError(String.format(I18n.getMessages().getString("MSG_confFileExistsNotFile"), cfgFile.getAbsolutePath()));
            return;
        }

        // Starts from the working-directory configuration if it can be read, otherwise from the
        // built-in defaults.
        try {
            this.cfg.tryLoad(CFG_FILENAME);
        }
        catch (IOException e) {
            this.cfg.setDefaultConfiguration();
        }

        // Relative key-store paths were relative to the working directory, so they are rewritten
        // against it before the configuration moves. Example: keys.p12 with cwd /opt/app becomes
        // /opt/app/keys.p12.
        final String cwd = System.getProperty("user.dir");
        final String pkcs12Filename = this.cfg.getPkcs12Filename();

        if (!Utils.nullOrEmpty(pkcs12Filename) && !new File(pkcs12Filename).isAbsolute()) {
            this.cfg.setPkcs12Filename(new File(cwd, pkcs12Filename).getAbsolutePath());
        }

        final String trustStoreFilename = this.cfg.getTrustStoreFilename();

        if (!Utils.nullOrEmpty(trustStoreFilename) && !new File(trustStoreFilename).isAbsolute()) {
            this.cfg.setTrustStoreFilename(new File(cwd, trustStoreFilename).getAbsolutePath());
        }

        this.cfgFilename = cfgFile.getAbsolutePath();

        try {
            this.cfg.store(this.cfgFilename);
        } catch (IOException e) {
            showConfFileError(String.format("Nelze psát do %s.", this.cfgFilename));
            // If the new file cannot be written, the bare name is kept, so the working-directory
            // file stays in use.
            this.cfgFilename = CFG_FILENAME;
        }
    }

    
    /**
     * Example: appDir .tsk with home /home/u gives /home/u/.tsk, while an absolute appDir is
     * returned unchanged.
     */
    private File createAppDirFile(final String appDir) {
        /* pokud je formou absolutní cesty, využijeme ji, jinak ji vztáhneme k domovskému adresáři. */
        File file = new File(appDir);
        final boolean isAbsPath = file.isAbsolute();
        if (isAbsPath)
            return file;

        final String userHome = System.getProperty("user.home");
        return new File(userHome, appDir);
    }
    
    
    /**
     * A missing config.properties throws IOException, which the constructor treats as a load
     * failure and exits on. A missing appDir key leaves appDir null, which tryMoveConfFile's empty
     * check handles. The stream is closed in finally on both paths.
     */
    private void readAppDir() 
      throws IOException
    {
      Properties properties = new Properties();
      InputStream is = null;
      try {
          is = new FileInputStream("config.properties");
          properties.load(is);
          this.appDir = (String)properties.get("appDir");
      } finally {
          if (is!=null)
              is.close();
      }
  }
   
   
    /**
     * The dialog gets a new JFrame as its owner instead of mainFrame, which the constructor path
     * does not assign.
     */
    private static void showConfFileError(final String message) {
        JOptionPane.showMessageDialog(new JFrame(),
                message, "Nelze přesunout",
                JOptionPane.ERROR_MESSAGE);
    }   
    
}
