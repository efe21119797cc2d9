/*
 * Startup panel showing localized HTML welcome text with Exit and Next buttons. Exit calls the
 * parent frame's exit with code 0, and Next asks the frame to show the main panel. Each button is
 * wired through a small static adapter class that forwards the event to a package-private handler
 * on the panel. A failure while building the components is printed, and the constructor still
 * returns.
 */
package cz.i.postsignum.tsklient;

import cz.i.postsignum.tsklient.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;

/**
 * Panel "Vítejte v aplikaci ..." after app startup.
 *
 */
public class WelcomePanel extends JPanel {
  
  /** The parent JFrame instance. */
  private MainFrame parent;

  /** Constructs the panel. */
  public WelcomePanel(MainFrame parent) {
    this.parent = parent;
    try {
      // Any exception from jbInit is printed, and the panel is returned even if only part of it
      // was built.
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }


 /**
  * Nastaví jednotlivé komponenty panelu a jejich chování.   
  */
  private void jbInit() throws Exception
  {
    BorderLayout borderLayout1 = new BorderLayout();

    this.setLayout(borderLayout1);

    JButton jButton1 = new JButton();
    jButton1.setMinimumSize(new Dimension(70, 25));
    jButton1.setPreferredSize(new Dimension(105, 25));
    jButton1.setText( I18n.getMessages().getString("BT_exit") );
    jButton1.addActionListener(new WelcomePanel_jButton1_actionAdapter(this));

    JButton jButton2 = new JButton();
    jButton2.setMinimumSize(new Dimension(70, 25));
    jButton2.setPreferredSize(new Dimension(105, 25));
    jButton2.setText( I18n.getMessages().getString("BT_next") );
    jButton2.addActionListener(new WelcomePanel_jButton2_actionAdapter(this));

    JTextPane jTextPane1 = new JTextPane();

    jTextPane1.setFont(new Font("SansSerif", Font.PLAIN, 13));
    jTextPane1.setDisabledTextColor(SystemColor.control);
    jTextPane1.setEditable(false);
    // The content type is set before setText so that the message text is parsed as HTML.
    jTextPane1.setContentType("text/html");
    jTextPane1.setText( I18n.getMessages().getString("TX_invitationStandard") );
    jTextPane1.setBorder(BorderFactory.createEtchedBorder());
    // The panel asks for a fixed 86-pixel height, both minimum and preferred.
    this.setMinimumSize(new Dimension(500, 86));
    this.setPreferredSize(new Dimension(500, 86));
    this.setRequestFocusEnabled(true);

    JPanel jPanel1 = new JPanel();
    // The buttons sit in a default FlowLayout panel at the bottom, and the text pane takes the
    // remaining space.
    this.add(jPanel1, BorderLayout.SOUTH);
    jPanel1.add(jButton1, null);
    jPanel1.add(jButton2, null);
    this.add(jTextPane1, BorderLayout.CENTER);
  }

  void jButton1_actionPerformed(ActionEvent e) {
    parent.exit(0);
  }

  void jButton2_actionPerformed(ActionEvent e) {
    parent.setVisibleMainPanel();
  }


  /**
   * Holds the panel and forwards each action to its handler, so the listener carries no state of
   * its own.
   */
  private static class WelcomePanel_jButton1_actionAdapter implements ActionListener {
    private WelcomePanel adaptee;

    WelcomePanel_jButton1_actionAdapter(WelcomePanel adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.jButton1_actionPerformed(e);
    }
  }


  private static class WelcomePanel_jButton2_actionAdapter implements ActionListener {
    private WelcomePanel adaptee;

    WelcomePanel_jButton2_actionAdapter(WelcomePanel adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.jButton2_actionPerformed(e);
    }
  }
}
