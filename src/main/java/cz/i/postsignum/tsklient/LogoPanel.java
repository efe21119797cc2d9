/*
 * Builds a blue, bevelled panel with a single GIF logo centred at the top, loaded from this
 * class's package on the classpath. If jbInit fails, the constructor only prints the stack trace,
 * which can leave the panel partly built.
 */
package cz.i.postsignum.tsklient;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LogoPanel extends JPanel {

	public LogoPanel() {

		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	void jbInit() throws Exception {

		this.setLayout(new FlowLayout(FlowLayout.CENTER));
		this.setBackground(new Color(60, 140, 228));
		this.setBorder(BorderFactory.createLoweredBevelBorder());

		JLabel iconLabel = new JLabel();

		ImageIcon logoIcon = new ImageIcon(this.getClass().getResource("pic-logo-cp.gif"));
		iconLabel.setIcon(logoIcon);
		iconLabel.setVerticalAlignment(JLabel.TOP);

		this.add(iconLabel);

	}

}
