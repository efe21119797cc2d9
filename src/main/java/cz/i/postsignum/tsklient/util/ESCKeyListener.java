/*
 * Key listener that hides, without disposing, the dialog it holds whenever Escape is pressed in a
 * component it is registered on.
 */
package cz.i.postsignum.tsklient.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;

/**
 * Klávesa Escape skryje dialogové okno.
 */
public class ESCKeyListener extends KeyAdapter {

   private JDialog dialog;

   public ESCKeyListener(JDialog dialog) {
      this.dialog = dialog;
   }

   public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
         dialog.setVisible(false);
   }
}
