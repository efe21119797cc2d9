/*
 * Shows a modal dialog with an error message and, when a Throwable is given, its message and stack
 * trace as HTML, plus buttons to close it or to copy the same content as plain text to the system
 * clipboard. The constructors store the inputs, then jbInit lays out the components and jbInitRest
 * sizes and centers the dialog and ends in initHTMLPane. That method fills two buffers side by
 * side: HTML for the read-only pane and plain text kept in errMessageForCopy for the copy button.
 */
package cz.i.postsignum.tsklient.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Trida zajistuje okno pro chybove zpravy.
 */

public class ErrorMessageDlg extends JDialog {

   /**
    * Default ClipboardOwner
    */
   static final ClipboardOwner defaultClipboardOwner = new ClipboardObserver();

   JPanel panel1 = new JPanel();
   JPanel jPanel2 = new JPanel();
   JButton cancelButt = new JButton();
   BorderLayout borderLayout1 = new BorderLayout();
   JScrollPane jScrollPane1 = new JScrollPane();
   JEditorPane errorPane = new JEditorPane();
   JButton copyButt = new JButton();
   
   /**
    * Both may be null: initHTMLPane puts a localized unknown-error text in place of a null message
    * and skips the exception parts for a null Throwable.
    */
   String errMessage = null;
   Throwable exception = null;
   
   /**
    * Stack trace to copy to clipboard.
    */
   String errMessageForCopy = null;

   public ErrorMessageDlg(JFrame parentFrm, String errMessage, Throwable exception) {
      // The last argument makes the dialog modal, so setVisible(true) blocks the caller until it
      // closes. The fields are assigned before jbInit and jbInitRest because initHTMLPane reads
      // them.
      super(parentFrm, I18n.getMessages().getString("WT_ERROR_MESSAGE_DLG"), true);
      this.errMessage = errMessage;
      this.exception = exception;
      
      try {
         jbInit();
         jbInitRest();
      } catch(Exception ex) {
         // A failure while building is only printed, so a partly built dialog can still be
         // returned.
         ex.printStackTrace();
      }
   }

   public ErrorMessageDlg(JDialog parentDlg, String errMessage, Throwable exception) {
      super(parentDlg, I18n.getMessages().getString("WT_ERROR_MESSAGE_DLG"), true);
      this.errMessage = errMessage;
      this.exception = exception;
      
      try {
         jbInit();
         jbInitRest();
      } catch(Exception ex) {
         ex.printStackTrace();
      }
   }

   void jbInitRest() throws Exception {
      // The size must be set before centerOnScreen, which works from the current size: on a
      // 1920x1080 screen the 700x450 dialog goes to (610, 315).
      setSize(700,450);
      setResizable(true);
      GuiUtils.centerOnScreen(this);
      // Runs after jbInit because the Escape listener is attached only to components that already
      // exist.
      GuiUtils.addESCButtonEvent(this);
      initHTMLPane();
   }

   void jbInit() throws Exception {
      panel1.setLayout(borderLayout1);
      jPanel2.setBorder(BorderFactory.createEtchedBorder());
      jPanel2.setPreferredSize(new Dimension(10, 40));
      cancelButt.setText(I18n.getMessages().getString("BT_CANCEL"));
      cancelButt.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            cancelButt_actionPerformed(e);
         }
      });
      copyButt.setText(I18n.getMessages().getString("BT_ERRMSGDLG_COPY"));
      copyButt.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            copyButt_actionPerformed(e);
         }
      });
      jPanel2.add(cancelButt, null);
      jPanel2.add(copyButt, null);
      panel1.add(jPanel2, BorderLayout.SOUTH);
      panel1.add(jScrollPane1, BorderLayout.CENTER);
      jScrollPane1.getViewport().add(errorPane, null);
      getContentPane().add(panel1, BorderLayout.CENTER);
   }

   void cancelButt_actionPerformed(ActionEvent e) {
      setVisible(false);
      dispose();
   }
   
   private void initHTMLPane() {
      errorPane.setEditable(false);
      // The content type is set before setText so the text is parsed as HTML rather than shown as
      // source.
      errorPane.setContentType("text/html");

      // buff holds the HTML for the pane and buff2 the plain text for the clipboard; the detail
      // label comes from a different bundle key in each.
      StringBuffer buff = new StringBuffer();
      StringBuffer buff2 = new StringBuffer();
      
      buff.append("<html><head></head>")
         .append("<body color=red bgcolor=#BACEEA>")
         .append("<h2><font color=red face=\"sans-serif\">");
      
      if (errMessage == null) {
         String UNKNOWN_ERR = I18n.getMessages().getString("BT_ERRMSGDLG_UNKNOWERR");
         buff.append(UNKNOWN_ERR);
         buff2.append(UNKNOWN_ERR);
      } else {
         // errMessage enters the HTML unescaped, so markup in it is rendered, while the exception
         // text below goes through escapeHTML.
         buff.append(errMessage);
         buff2.append(errMessage);
      }
      buff.append("</font></h2><hr><font color=black face=\"sans-serif\">");
      buff.append(I18n.getMessages().getString("TX_ERRMSGDLG_DETAIL"));
      buff2.append(I18n.getMessages().getString("TX_ERRMSGDLG_DETAIL2"));
      if (exception != null && exception.getMessage() != null) {
         buff.append(escapeHTML(exception.getMessage()));
         buff2.append(exception.getMessage()).append("\n");
      }
      
      buff.append("</font>");
      if (exception != null) {
         buff.append("<p><font color=green face=\"sans-serif\">");
         try {
            // Closing the PrintWriter flushes the trace, causes included, into the StringWriter
            // before its buffer is read.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            pw.close();
            
            BufferedReader br = new BufferedReader(new StringReader(sw.getBuffer().toString()));
            String line = null;
            
            // Each trace line ends in <br> in the HTML, which would otherwise collapse the line
            // breaks, and in a newline in the plain text.
            while ( (line = br.readLine()) != null) {
               buff.append(escapeHTML(line)).append("<br>");
               buff2.append(line).append("\n");
            }
            
            buff.append("</font>");
            br.close();
         } catch(IOException e) {
         }
      }
      buff.append("</body></html>");
      
      errorPane.setText(buff.toString());
      errMessageForCopy = buff2.toString();
   }
   
   /**
    * Text of the exception and its trace (such as "<init>" frames) is shown as text, not markup.
    */
   private static String escapeHTML(String text) {
      // Ampersands go first: otherwise "a<b" would become "a&lt;b" and then "a&amp;lt;b", showing
      // the entity instead of the character.
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

   /**
    * Put stack trace to SystemClipboard, so text can be pasted to other apps.
    */
   private void copyToClipboard() {
      try {
         // Getting the system clipboard can throw, for example in a headless environment; any
         // exception is reported through GuiUtils.error with a localized text.
         Clipboard clipboard = getToolkit().getSystemClipboard();
         StringSelection contents = new StringSelection(errMessageForCopy);
         clipboard.setContents(contents, defaultClipboardOwner);
      } catch(Exception e) {
         GuiUtils.error(e, I18n.getMessages().getString("MSG_ERRMSGDLG_CANTCOPY"));
      }
   }
   
   void copyButt_actionPerformed(ActionEvent e) {
      copyToClipboard();
   }
   
   /**
    * Shared by all dialogs through the static field; nothing here depends on still owning the
    * clipboard, so losing it needs no action.
    */
   static class ClipboardObserver implements ClipboardOwner {
      public void lostOwnership(Clipboard clipboard, Transferable contents) {
      }
   }   
}
