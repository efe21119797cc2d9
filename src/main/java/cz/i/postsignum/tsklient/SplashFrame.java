package cz.i.postsignum.tsklient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Úvodní okno bez rámu s obrázkem splash.png, které se po zadané době samo zavře.
 */
public class SplashFrame extends JFrame {

	public SplashFrame(int millis) {
		setUndecorated(true);
		// The image is resolved relative to this class's package.
		getContentPane().add(new JLabel(new ImageIcon(getClass().getResource("splash.png"))));
		pack();
		setLocationRelativeTo(null);

		Timer timer = new Timer(millis, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		// The timer is one-shot and fires on the event thread, so the frame closes itself once
		// after millis.
		timer.setRepeats(false);
		timer.start();
	}
}
