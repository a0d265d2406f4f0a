package solvoTra;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 *  A window that shows a MandelbrotCanvas together with its control panel.
 *  The fromApplet constructor parameter tells whether closing the window
 *  should leave the program running.
 */
public class MandelbrotOrbits extends JFrame {

    MandelbrotCanvas canvas;   // The panel that displays the Mandelbrot set and its orbits

    public static void main(String[] args) {

        MandelbrotOrbits displayWindow = new MandelbrotOrbits("Mandelbrot Orbits");
        displayWindow.show();

    }


    public MandelbrotOrbits(String title) {
        this(title,false);
    }

    public MandelbrotOrbits(String title, final boolean fromApplet) {

        super(title);
        // DISPOSE_ON_CLOSE makes windowClosed fire, and the listener below then stops the
        // computation.
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addWindowListener( new WindowAdapter() {
               // Add a windowListener so that the program will end when the window is closed.
            public void windowClosed(WindowEvent evt) {
                // The work thread is canceled even when the program keeps running after the window
                // closes.
                canvas.stopDrawing();  // Make sure all threads from the canvas have really ended.
                // System.exit is skipped when fromApplet is true, so closing the window leaves the
                // program running.
                if (fromApplet == false)
                    System.exit(0);    // Stop the program.
            }
        });

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize(); // Figure out how big to make the canvas
        // A null screen size, or a screen larger than 900x700, gets the default 800x600 canvas.
        if (screen != null && (screen.width <= 900 || screen.height <= 700)) {
            if (screen.width > 700 && screen.height > 600) // (note -- picture is made big enough for border and control panel)
                canvas = new MandelbrotCanvas(640,480);
            else
                canvas = new MandelbrotCanvas(512,384);  //   STANDARD PICTURE SIZE, suitable for 4:3 aspect ratio.
        }
        else  // screen size is large
            canvas = new MandelbrotCanvas();   // this produces an image of size 800x600

        getContentPane().setLayout(new BorderLayout(5,5));
        getContentPane().add(canvas, BorderLayout.CENTER);
        getContentPane().add(canvas.getControlPanel(), BorderLayout.SOUTH);
        // pack() sizes the frame from the canvas's preferred size, which the canvas constructor
        // set to the image size.
        pack();  // sets size of window according to preferred size of components
        setLocation(50,50);

        this.show();  // open the window!!

    }  // end constructor

} // end class MandelbrotOrbits
