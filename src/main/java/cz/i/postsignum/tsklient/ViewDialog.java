/*
 * Non-modal dialog that shows read-only monospaced text, such as the token details from
 * verifyTimestamp. A checkbox toggles line wrapping and an OK button hides the dialog. Closing
 * also only hides it, so one instance can be reused through setMessage.
 */
package cz.i.postsignum.tsklient;

import cz.i.postsignum.tsklient.util.GuiUtils;
import cz.i.postsignum.tsklient.util.I18n;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ViewDialog
  extends JDialog
{

  private JTextArea ta;
  
  private JCheckBox lineWrapCHB;
  
  public ViewDialog(Window w)
  {
  	super(w, I18n.getMessages().getString("WT_viewDialog"));
  	// Non-modal, so callers carry on while it is open; verifyTimestamp shows its result message
  	// with the details still visible.
  	this.setModal(false);
  	this.setDefaultCloseOperation(HIDE_ON_CLOSE);
  	
    JPanel c = new JPanel(new BorderLayout());
    
    lineWrapCHB = new JCheckBox(I18n.getMessages().getString("TX_lineWrap"),false);
    lineWrapCHB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The checkbox toggles wrapping live, and its initial state is also applied below.
        ta.setLineWrap(lineWrapCHB.isSelected());
      }});    
    
    ta = new JTextArea();
    ta.setFont(new Font("Monospaced",Font.PLAIN,12));
    ta.setEditable(false);
    ta.setText("");
    ta.setLineWrap(lineWrapCHB.isSelected());
    // When wrapping is on, lines break at word boundaries.
    ta.setWrapStyleWord(true);
    ta.setTabSize(8);
    ta.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    JScrollPane sp = new JScrollPane(ta);
    
    c.add(sp,BorderLayout.CENTER);
    
    JPanel pBot = new JPanel(new BorderLayout());
    pBot.setBorder(BorderFactory.createEmptyBorder(10,5,5,30));
    pBot.add(lineWrapCHB,BorderLayout.WEST);
    
    JButton b = new JButton(I18n.getMessages().getString("BT_OK"));
    b.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
    		setVisible(false);
    	}    	
    });
    pBot.add(b,BorderLayout.EAST);
    // The blank label fills the centre, which pushes the checkbox and the button to opposite
    // edges.
    pBot.add(new JLabel(" "),BorderLayout.CENTER);
    
    c.add(pBot,BorderLayout.SOUTH);
    
    this.setContentPane(c);
    GuiUtils.addESCButtonEvent(this);
    this.setSize(800,700);
    this.setLocationRelativeTo(w);
  }
  
  /**
   * Replaces the text, moves the caret to 0 so the view scrolls to the top, and shows the dialog.
   * Calling it again while the dialog is visible just updates the text.
   */
  public void setMessage(String msg) {
  	ta.setText(msg);
    ta.setCaretPosition(0);
    this.setVisible(true);
  }
}
