/*
 * Drives the main panel's three actions by calling the crypto object on the shared Model and
 * reporting each outcome in a dialog over the model's main frame. The three actions are sending a
 * timestamp request to a server, saving a request without sending it, and verifying an existing
 * stamp. sendRequest tries server URLs one index at a time, and getURL picks each one from the
 * certificate list or the name/password list, depending on the configuration. When a stamp
 * succeeds or an old stamp is deleted, the panel is told to re-examine the file. Errors go through
 * GuiUtils.error with a localized message.
 */
package cz.i.postsignum.tsklient;

import cz.i.postsignum.tsklient.crypto.DigestAlgEnum;
import cz.i.postsignum.tsklient.crypto.TSCrypto;
import cz.i.postsignum.tsklient.util.GuiUtils;
import cz.i.postsignum.tsklient.util.I18n;
import cz.i.postsignum.tsklient.util.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

public class MainPanelController {

  private Model model;
  private MainPanel mainPanel;

  /**
   * Kontroler hlavního panelu. <br>
   */
  public MainPanelController(Model model, MainPanel mainPanel) {
    this.model = model;
    this.mainPanel = mainPanel;
  }


  /**
   * Returns the entry at idx from the URL list that the configuration's certificate-auth flag
   * selects. A null from the configuration means idx is past the last entry, and that ends
   * sendRequest's loop. A malformed entry throws MalformedURLException, which sendRequest catches
   * like a failed send before moving to the next index.
   */
  private URL getURL( int idx )
    throws MalformedURLException
  {
    String url = null;
    if (model.cfg.isUseCertAuth()) {
      url = model.cfg.getTSAUrlAuthCert(idx);
    }
    else {
      url = model.cfg.getTSAUrlAuthNamePassword(idx);
    }

    if (url == null) {
      return null;
    }
    else {
      return new URL(url);
    }
  }


  /**
   * Pošle žádost na časové razítko. Při chybě zkouší postupně další nakonfigurované URL.
   *
   */
  public void sendRequest(String fn, DigestAlgEnum digestAlg) {
    
    // eOld keeps the latest failure so that, when the URLs run out, the user sees its cause. It
    // stays null only if index 0 has no URL at all, and then the "no URL" message is shown
    // instead.
    Exception eOld = null;
    int idx = 0;

    // The loop is left only by return: after a stamp call completes, or when getURL returns null.
    // Example with two URLs where the first throws: idx 0 fails, idx 1 succeeds and the OK dialog
    // appears. If both fail, idx 2 gives null and the second failure is shown.
    while (true) {
      try {
        URL url = getURL(idx);
        if (url == null) {
          if (eOld != null) {
            GuiUtils.error(eOld, I18n.getMessages().getString("MSG_sendStampError"));
          }
          else {
            Exception e = new Exception(I18n.getMessages().getString("MSG_sendStampURLError"));
            GuiUtils.error(e, I18n.getMessages().getString("MSG_sendStampError"));          
          }
          return;
        }
        System.out.println("Trying connect to URL: " + url);
        model.crypto.stamp(fn, digestAlg, url, model);
        // jestli tu došlo, tak je všechno ok
        String message = I18n.getMessages().getString("TX_sendStampOK");
        String title = I18n.getMessages().getString("WT_sendStamp");
        
        JOptionPane.showMessageDialog(
            this.model.mainFrame,
            message, title, JOptionPane.INFORMATION_MESSAGE);
        // Lets the main panel re-examine fn now that the stamp call has returned without an
        // exception.
        mainPanel.checkFilename(fn);
        return;
      }
      catch (Exception e) {
        eOld = e;
      }
      idx++;
    }
  }


  public void saveRequest(String fn, DigestAlgEnum digestAlg) {
    try {
      // A null URL makes stamp only prepare the request without sending it. The code treats a
      // return of STAMP_REQ_CREATED as the case where an older stamp may sit beside the file.
      int res = model.crypto.stamp(
          fn, digestAlg, null,
          model);
      String msg = I18n.getMessages().getString("TX_saveStampReqOK");
      String tit = I18n.getMessages().getString("WT_saveStampReq");
      JOptionPane.showMessageDialog(
          this.model.mainFrame,
          msg, tit, JOptionPane.INFORMATION_MESSAGE);
      
      if (res == TSCrypto.STAMP_REQ_CREATED) {
        // The older stamp is looked for under the response file name that Utils derives from fn.
        File f = new File(Utils.getTSRFilename(fn));
        if (f.exists()) {
          // dotaz, zda chce smazat
          Object[] options = {I18n.getMessages().getString("BT_YES"), I18n.getMessages().getString("BT_NO")};
          String message = I18n.getMessages().getString("TX_saveStampReqDeleteOldStamp");
          String title = I18n.getMessages().getString("WT_saveStampReqDeleteOldStamp");
          // showOptionDialog returns the index of the chosen button, so 0 means the first option,
          // "yes". Closing the dialog returns a negative value, and "no" is the default, so the
          // old file is kept unless "yes" is chosen.
          int retVal = JOptionPane.showOptionDialog(
              this.model.mainFrame,
              message,
              title,
              JOptionPane.DEFAULT_OPTION,
              JOptionPane.QUESTION_MESSAGE,
              null,     // no custom icon
              options,  // String[] - the possible choices
              options[1]); // the default choice
          if (retVal == 0) {
            f.delete();
            // Refreshes the panel's view of fn after the old stamp file is removed.
            mainPanel.checkFilename(fn);
          }
        }
      }
    }
    catch (Exception e) {
      GuiUtils.error(e, I18n.getMessages().getString("MSG_saveStampReqError"));
    }    
  }


  public void verifyTimestamp(String fn) {
    try {
      boolean res = model.crypto.verify(fn, false);
      // The token detail goes into the shared view dialog, which setMessage also makes visible,
      // whether or not verification passed. The result message then appears on top.
      String detail = model.crypto.tokenString();
      model.mainFrame.viewDialog.setMessage(detail);

      String title = I18n.getMessages().getString("WT_verifyStamp");
      if (res) {
        String message = I18n.getMessages().getString("TX_verifyStampOK");
        JOptionPane.showMessageDialog(
            this.model.mainFrame,
            message, title, JOptionPane.INFORMATION_MESSAGE);
      }
      else {
        // On failure, crypto supplies the resource-bundle key of the reason, and the displayed
        // text is looked up from that key.
        String message = I18n.getMessages().getString(model.crypto.getErrorMsgRBKey());
        JOptionPane.showMessageDialog(
            this.model.mainFrame,
            message, title, JOptionPane.ERROR_MESSAGE);        
      }
    }
    catch (Exception e) {
      GuiUtils.error(e, I18n.getMessages().getString("MSG_verifyStampError"));  
    }
  }
}
