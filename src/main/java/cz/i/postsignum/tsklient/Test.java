/*
 * Manual check of the error dialog. On the Swing event thread it sets the system look and feel,
 * builds a Model and MainFrame, provokes a NumberFormatException, shows it through GuiUtils.error,
 * and then disposes the frame.
 */
package cz.i.postsignum.tsklient;

import cz.i.postsignum.tsklient.util.GuiUtils;
import cz.i.postsignum.tsklient.util.I18n;

import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.UIManager;

public class Test {

  
      
    private static void errorDlgTest() {
      JFrame f = new MainFrame("Okno",new Model());
      try {
        // Parsing non-numeric text throws, which gives a real exception to display.
        Integer.parseInt("eweds32");
      }
      catch (NumberFormatException e) {
        GuiUtils.error(e, I18n.getMessages().getString("MSG_ERRMSGDLG_CANTCOPY"));
      }
      f.dispose();
    }
    
    
    public static void main(String args[]) {
	   	EventQueue.invokeLater(new Runnable() {
                public void run() {
                    try {
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    } 
                    catch (Exception e) { 
                      GuiUtils.error(e,I18n.getMessages().getString("error"));
                    }  
                    
                    errorDlgTest();
                    
                    System.out.println("end of tests");

                } //run
            }); //invokeLater    	 
    } 
}
