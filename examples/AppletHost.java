// Stands in for an applet host: creates the MandelbrotOrbitsLauncher applet, puts it in a frame and shows it.
import javax.swing.JFrame;

import solvoTra.MandelbrotOrbitsLauncher;

public class AppletHost {

    public static void main(String[] args) {
        JFrame host = new JFrame("MandelbrotOrbitsLauncher");
        host.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        host.getContentPane().add(new MandelbrotOrbitsLauncher());
        host.setSize(300,100);
        host.setVisible(true);
    }

}
