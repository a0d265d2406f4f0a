/*
 * An applet whose only content is a button that toggles a MandelbrotOrbits window. A press
 * disables the button, then either creates the frame or disposes the existing one. Window
 * listeners re-enable and relabel the button, and clear the reference when the frame closes.
 */
package solvoTra;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JApplet;
import javax.swing.JButton;

/**
 * Main applet class the user activates
 */
public class MandelbrotOrbitsLauncher extends JApplet implements ActionListener {
	private JButton	launchButton = new JButton("Launch MandelbrotOrbits");
	private MandelbrotOrbits mandelFrame = null;

	public  MandelbrotOrbitsLauncher() {
		super();
		this.launchButton.addActionListener(this);
		this.setContentPane(launchButton);
	}
	
	public synchronized void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.launchButton) {
			// Re-enabled only by doOpened or doClosed, so a quick second press cannot create or
			// dispose the frame twice.
			this.launchButton.setEnabled(false);
			if (this.mandelFrame == null) {
				this.mandelFrame = new MandelbrotOrbits("MandelbrotOrbits", true);
				this.mandelFrame.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {doClosed();}
					public void windowOpened(WindowEvent e) {doOpened();}
					});
			}
			else this.mandelFrame.dispose();
		}
	}
	
	final synchronized void doOpened() {
		this.launchButton.setText("Close MandelbrotOrbits");
		this.launchButton.setEnabled(true);
	}
	final synchronized void doClosed() {
		this.launchButton.setText("Launch MandelbrotOrbits");
		this.launchButton.setEnabled(true);
		// Clearing this makes the next press build a new frame instead of disposing.
		this.mandelFrame = null;
	}
}
