/*
 * Static helpers for the client's windows: error reporting, centering, Escape handling for dialogs
 * and localized file chooser texts. errorParentWindow is the one shared state; until
 * setParentWindowForErrorMessages gives it a window, error only writes to standard error. With a
 * parent set, error shows a short option dialog and, on request, an ErrorMessageDlg, which itself
 * calls centerOnScreen and addESCButtonEvent while it is built.
 */
package cz.i.postsignum.tsklient.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Trida zajistuje spolecne metody pro GUI.
 */

public class GuiUtils {

   /**
    * One value for the whole application; the last window passed in is the one used, and null
    * turns error back to console output.
    */
   private static Window errorParentWindow = null;

   /**
    * Nastaveni okna, ktere bude okno "rodic" pro chybove zpravy.
    */
   public static void setParentWindowForErrorMessages(Window frame) {
      errorParentWindow = frame;
   }  

   /**
    * Metoda pro zobrazeni chybovych zprav.
    */
   public static void error(Throwable ex, String localizedMessage) {
      // Without a parent window nothing is shown: the message and the stack trace go to standard
      // error.
      if (errorParentWindow == null) {
         System.err.println(localizedMessage);
         ex.printStackTrace();
         return;
      }
      
      // The html prefix makes JOptionPane render the message as HTML, so localizedMessage is
      // inserted unescaped and may carry markup.
      String message = "<html><font face=\"sans-serif\">"+localizedMessage+"</font></html>";
      Object[] options = {
         I18n.getMessages().getString("BT_OK"),
         I18n.getMessages().getString("BT_ERR_DETAILS")
      };
      
      // The options array supplies the buttons instead of the ones YES_NO_OPTION would give, with
      // OK as the default; the result is the chosen index, 0 for OK and 1 for details, or
      // JOptionPane.CLOSED_OPTION (-1) when the window is closed.
      int retVal = JOptionPane.showOptionDialog(errorParentWindow,
         message,
         I18n.getMessages().getString("WT_ERROR"),
         JOptionPane.YES_NO_OPTION,
         JOptionPane.ERROR_MESSAGE,
         null,
         options,
         options[0]);
      
      // Only the details button opens the full dialog; OK and closing the window return here
      // without it.
      if (retVal == 1) {
         //Open ErrorMessageDlg, that shows detail info
         ErrorMessageDlg dlg = null;
         // ErrorMessageDlg has owner constructors for JFrame and JDialog only, so any parent that
         // is not a JFrame is cast to JDialog.
         if (errorParentWindow instanceof JFrame) {
            dlg = new ErrorMessageDlg((JFrame)errorParentWindow, localizedMessage, ex);
         } else {
            dlg = new ErrorMessageDlg((JDialog)errorParentWindow, localizedMessage, ex);
         }
         // The dialog is modal, so this call returns only after the user closes it.
         dlg.setVisible(true);
      }
   }

   /**
    * Metoda pro vycentrovani komponenty na obrazovku.
    */
   public static void centerOnScreen(Component comp) {
      // Integer division of the free space: a 1280x1024 screen and a 700x450 window give (290,
      // 287). A component larger than the screen gets negative coordinates, and one still sized
      // 0x0 gets its corner at the screen center.
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension s = comp.getSize();
      comp.setLocation((d.width-s.width)/2, (d.height-s.height)/2);
   }

   /**
    * Zaregistruje klavesovou udalost na Escape do dialogoveho okna.
    */
   public final static void addESCButtonEvent(JDialog dial) {
      // The listener goes on every component inside the dialog at this moment, not on the dialog
      // itself, so components added later are not covered.
      registerAllKeysListener(dial, new ESCKeyListener(dial));
   }
   
   /**
    * Pomocna metoda pro doregistrovani klavesovych udalosti do vsech komponent.
    */
   private final static void registerAllKeysListener(Container cont, KeyListener keyListener) {
      try {
         // isAssignableFrom on the runtime class acts as an instanceof Container test; every Swing
         // component is a Container, so the walk descends into all of them.
         Class containerClass = Container.class;
         Component[] comps = cont.getComponents();
         for (int i=0; i < comps.length; i++) {
            if (containerClass.isAssignableFrom(comps[i].getClass())) {
               Container containerComponent = (Container)comps[i];
               // Children get the listener depth-first before the component itself, and the
               // recursion stops at components with no children.
               registerAllKeysListener(containerComponent, keyListener);
            }
            comps[i].addKeyListener(keyListener);
         }
      } catch(Exception e) {}
   }

   /**
    * Puts bundle texts for the file chooser's labels, tooltips and titles into the UIManager
    * defaults; the look and feel reads them when a chooser's UI is installed, so this belongs
    * before file choosers are created.
    */
   public final static void localizeSwingControls() {
      UIManager.put("FileChooser.lookInLabelText",I18n.getMessages().getString("TX_GUI_LOOKIN"));
      UIManager.put("FileChooser.fileNameLabelText",I18n.getMessages().getString("TX_GUI_FILENAME"));
      UIManager.put("FileChooser.filesOfTypeLabelText",I18n.getMessages().getString("TX_GUI_FILESOFTYPE"));
      UIManager.put("FileChooser.upFolderToolTipText",I18n.getMessages().getString("TX_GUI_UPFOLDER"));
      UIManager.put("FileChooser.upFolderAccessibleName",I18n.getMessages().getString("TX_GUI_UPFOLDERACCESSIBLE"));
      UIManager.put("FileChooser.homeFolderToolTipText",I18n.getMessages().getString("TX_GUI_HOMEFOLDER"));
      UIManager.put("FileChooser.homeFolderAccessibleName",I18n.getMessages().getString("TX_GUI_HOMEFOLDERACCESSIBLE"));
      UIManager.put("FileChooser.newFolderToolTipText",I18n.getMessages().getString("TX_GUI_NEWFOLDER"));
      UIManager.put("FileChooser.newFolderAccessibleName",I18n.getMessages().getString("TX_GUI_NEWFOLDERACCESSIBLE"));
      UIManager.put("FileChooser.listViewButtonToolTipText",I18n.getMessages().getString("TX_GUI_LISTVIEW"));
      UIManager.put("FileChooser.listViewButtonAccessibleName",I18n.getMessages().getString("TX_GUI_LISTVIEWACCESSIBLE"));
      UIManager.put("FileChooser.detailsViewButtonToolTipText",I18n.getMessages().getString("TX_GUI_DETAILVIEW"));
      UIManager.put("FileChooser.detailsViewButtonAccessibleName",I18n.getMessages().getString("TX_GUI_DETAILVIEWACCESSIBLE"));
      UIManager.put("FileChooser.fileDescriptionText",I18n.getMessages().getString("TX_GUI_FILEDESCRIPTTEXT"));
      UIManager.put("FileChooser.directoryDescriptionText",I18n.getMessages().getString("TX_GUI_DIRECTORYDESCRIPT"));
      UIManager.put("FileChooser.newFolderErrorText",I18n.getMessages().getString("TX_GUI_CANTCREATENEWFOLDER"));
      // The separator between the error text and its reason is a fixed string, not taken from the
      // bundle.
      UIManager.put("FileChooser.newFolderErrorSeparator", " : ");
      UIManager.put("FileChooser.acceptAllFileFilterText",I18n.getMessages().getString("TX_GUI_ALLFILESFILTER"));
      UIManager.put("FileChooser.cancelButtonText",I18n.getMessages().getString("TX_GUI_CANCELBUTT"));
      UIManager.put("FileChooser.saveButtonText",I18n.getMessages().getString("TX_GUI_SAVEBUTT"));
      UIManager.put("FileChooser.openButtonText",I18n.getMessages().getString("TX_GUI_OPENBUTT"));
      UIManager.put("FileChooser.saveDialogTitleText",I18n.getMessages().getString("TX_GUI_SAVETITLE"));
      UIManager.put("FileChooser.openDialogTitleText",I18n.getMessages().getString("TX_GUI_OPENTITLE"));
      UIManager.put("FileChooser.updateButtonText",I18n.getMessages().getString("TX_GUI_UPDATEBUTT"));
      UIManager.put("FileChooser.helpButtonText",I18n.getMessages().getString("TX_GUI_HELPBUTT"));
      UIManager.put("FileChooser.win32.newFolder", I18n.getMessages().getString("TX_GUI_NEWFOLDERNAME"));
      UIManager.put("FileChooser.win32.newFolder.subsequent", I18n.getMessages().getString("TX_GUI_NEWFOLDERNAMESUBSEQ"));
      UIManager.put("FileChooser.other.newFolder", I18n.getMessages().getString("TX_GUI_NEWFOLDEROTHER"));
      UIManager.put("FileChooser.other.newFolder.subsequent", I18n.getMessages().getString("TX_GUI_NEWFOLDEROTHERSEQ"));
      UIManager.put("FileChooser.cancelButtonToolTipText",I18n.getMessages().getString("TX_GUI_CLOSEFILEDLG_TIP"));
      UIManager.put("FileChooser.saveButtonToolTipText",I18n.getMessages().getString("TX_GUI_SAVEBUTT_TIP"));
      UIManager.put("FileChooser.openButtonToolTipText",I18n.getMessages().getString("TX_GUI_OPENBUTT_TIP"));
      UIManager.put("FileChooser.updateButtonToolTipText",I18n.getMessages().getString("TX_GUI_UPDAT_TIP"));
      UIManager.put("FileChooser.helpButtonToolTipText",I18n.getMessages().getString("TX_GUI_HELPBUTT_TIP"));
      UIManager.put("FileChooser.pathLabelText",I18n.getMessages().getString("TX_GUI_PATHLABEL"));
      UIManager.put("FileChooser.filterLabelText",I18n.getMessages().getString("TX_GUI_FILTERLABEL"));
      UIManager.put("FileChooser.foldersLabelText",I18n.getMessages().getString("TX_GUI_FOLDERSLABEL"));
      UIManager.put("FileChooser.filesLabelText",I18n.getMessages().getString("TX_GUI_FILESLABEL"));
      UIManager.put("FileChooser.enterFileNameLabelText",I18n.getMessages().getString("TX_GUI_ENTERFILENAME"));
   }
   
}
