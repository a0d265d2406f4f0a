/*
 * Drives the Mandelbrot Orbits window end to end through real Swing components. Each test gets a
 * fresh MandelbrotOrbits frame from open(), then feeds it synthetic mouse events, typed text,
 * slider moves and button clicks on the event dispatch thread. It checks the canvas fields, the
 * palette indices of the canvas image, or the pixels of an offscreen paint. The helpers share the
 * frame and canvas fields, and shot() has to follow the input events, because painting is what
 * fills orbitData. One test calls the escape count and palette mapping directly, and another runs
 * the applet launcher.
 */
package solvoTra;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 *  Tests of the jobs of Mandelbrot Orbits, run in real windows (under Xvfb with a 1280x1024 screen).
 */
public class MandelbrotOrbitsTest {

    MandelbrotOrbits frame;
    MandelbrotCanvas canvas;

    @Before
    public void open() throws Exception {
        frame = new MandelbrotOrbits("Mandelbrot Orbits", true);
        canvas = frame.canvas;
        // Waits for the whole first drawing at width 800, so no test starts against a half-filled
        // image or a work thread that is still running.
        waitFor(() -> drawn(canvas, 800));
    }

    @After
    public void close() throws Exception {
        // invokeAndWait makes the dispose finish before the next test's open() builds another
        // frame.
        onEdt(() -> frame.dispose());
    }

    @Test
    public void mainShowsTheSet() throws Exception {
        MandelbrotOrbits.main(new String[0]);
        // main builds its own window, which window() tells apart from the fixture's frame.
        MandelbrotOrbits shown = window("Mandelbrot Orbits");
        MandelbrotCanvas c = shown.canvas;
        assertEquals(800, c.getWidth());
        assertEquals(600, c.getHeight());
        Component south = ((BorderLayout) shown.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
        // The south region must hold exactly one slider and lie below the 600-pixel canvas.
        assertTrue(all((Container) south, JSlider.class).size() == 1 && south.getY() > c.getY() + 600);
        waitFor(() -> drawn(c, 800));
        assertEquals(250, index(c, 0, 0));   // in the set: black
        assertEquals(4, index(c, 1, 0));     // 1, 2, 5, 26, 677: escapes after 4 steps, gray
        onEdt(() -> shown.setVisible(false));   // disposing it would end the JVM
    }

    @Test
    public void escapeCountAndPaletteIndex() {
        ColumnsMandComp comp = new ColumnsMandComp();
        comp.maxIterations = 1000;
        assertEquals(1000, comp.countIterations(0, 0));
        // A point that never escapes uses all 1000 iterations and gets index 250, the in-set
        // colour.
        assertEquals(250, comp.getIndexFor(1000));
        assertEquals(4, comp.countIterations(1, 0));
        assertEquals(3, comp.countIterations(0, 2.5));
        assertEquals(4, comp.getIndexFor(4));
        // Counts past 250 come back around the palette, so 260 gives 10.
        assertEquals(10, comp.getIndexFor(260));
    }

    @Test
    public void clickShowsPointOrbit() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, 550, 250, 0);
        mouse(MouseEvent.MOUSE_RELEASED, 550, 250, 0);
        // Pixels map linearly onto the view: x = xmin + 550 * (xmax - xmin) / 800. y is flipped
        // because pixel rows grow downward.
        assertEquals("" + (canvas.xmin + 550 * (canvas.xmax - canvas.xmin) / 800), field(0).getText());
        assertEquals("" + (canvas.ymax - 250 * (canvas.ymax - canvas.ymin) / 600), field(1).getText());
        BufferedImage shot = shot();
        // A press and release gives an orbit of 120 points, the length used before the slider is
        // moved.
        assertEquals(120, canvas.orbitData.size());
        assertEquals(new Point(550, 250), canvas.orbitData.elementAt(0));
        // The first orbit point is the clicked pixel itself.
        assertEquals(0xFF0000, shot.getRGB(550, 250) & 0xFFFFFF);  // dot in orbitPalette[0]
    }

    @Test
    public void ctrlClickShowsLineOrbit() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, 550, 250, InputEvent.CTRL_DOWN_MASK);
        BufferedImage shot = shot();
        assertEquals(120, canvas.orbitData.size());
        // The press alone, with Ctrl held, starts a line orbit. Its seed pixel carries orbit
        // palette entry 2, built as hue 0.9 * 2 / 250.
        assertEquals(Color.getHSBColor(0.9f * 2 / 250, 1, 1).getRGB(), shot.getRGB(550, 250));  // line in orbitPalette[2]
    }

    @Test
    public void shiftDragShowsMultiOrbit() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, 200, 300, InputEvent.SHIFT_DOWN_MASK);
        mouse(MouseEvent.MOUSE_DRAGGED, 400, 300, InputEvent.SHIFT_DOWN_MASK);
        // During a shift-drag only a guide line from the press point to the current point is
        // drawn, so its midpoint (300, 300) is red and no orbit exists yet.
        assertEquals(0xFF0000, shot().getRGB(300, 300) & 0xFFFFFF);  // red guide line
        assertEquals(0, canvas.orbitData.size());
        mouse(MouseEvent.MOUSE_RELEASED, 400, 300, InputEvent.SHIFT_DOWN_MASK);
        shot();
        // After the release, orbitData holds 50 vectors, one per step. Vector 0 holds the 120
        // seeds spaced along the guide line, from (200, 300) at index 0 to (400, 300) at index
        // 119.
        assertEquals(50, canvas.orbitData.size());
        Vector seeds = (Vector) canvas.orbitData.elementAt(0);
        assertEquals(120, seeds.size());
        assertEquals(new Point(200, 300), seeds.elementAt(0));
        assertEquals(new Point(400, 300), seeds.elementAt(119));
        // Pixel 200 stands for c = -1.45, and one step gives 2.1025 - 1.45 = 0.6525, which lands
        // on pixel 676.
        assertEquals(new Point(676, 300), ((Vector) canvas.orbitData.elementAt(1)).elementAt(0));   // c*c + c, c = -1.45

        // A press and release with Alt held clears whatever orbit is shown.
        mouse(MouseEvent.MOUSE_PRESSED, 200, 300, InputEvent.ALT_DOWN_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, 201, 301, InputEvent.ALT_DOWN_MASK);
        shot();
        assertEquals(0, canvas.orbitType);
        assertEquals(0, canvas.orbitData.size());
    }

    @Test
    public void dragMovesTheSeed() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, 550, 250, 0);
        mouse(MouseEvent.MOUSE_DRAGGED, 560, 270, 0);
        // A plain drag moves the seed: the fields follow the drag, and the next paint starts the
        // orbit at the new pixel.
        assertEquals("" + (canvas.ymax - 270 * (canvas.ymax - canvas.ymin) / 600), field(1).getText());
        shot();
        assertEquals(new Point(560, 270), canvas.orbitData.elementAt(0));
    }

    @Test
    public void typedSeedShowsOrbit() throws Exception {
        type("0.1", "0.2");
        onEdt(() -> button().doClick());
        shot();
        assertEquals(2, canvas.orbitType);   // a line orbit, since none was shown
        assertEquals(new Point(551, 255), canvas.orbitData.elementAt(0));

        mouse(MouseEvent.MOUSE_PRESSED, 550, 250, 0);
        type("-1", "0");
        onEdt(() -> field(1).postActionEvent());   // Enter
        shot();
        assertEquals(1, canvas.orbitType);   // the point orbit stays a point orbit
        // The typed seed -1 + 0i is drawn from pixel (302, 300).
        assertEquals(new Point(302, 300), canvas.orbitData.elementAt(0));
    }

    @Test
    public void badTypedSeedLeavesOrbit() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, 550, 250, 0);
        shot();
        Object seed = canvas.orbitData.elementAt(0);
        type("abc", "0");
        // invokeLater is used instead of invokeAndWait because the error dialog is modal, and the
        // call would not return until the dialog closed. dismissMessage closes it from this
        // thread.
        SwingUtilities.invokeLater(() -> button().doClick());
        assertEquals("The value specifed for x is not a legal real number.", dismissMessage());
        type("0.1", "7");
        SwingUtilities.invokeLater(() -> field(0).postActionEvent());
        // A y value of 7 lies outside the accepted range of -5 to 5.
        assertEquals("The value specified for y must be in the range -5 to 5.", dismissMessage());
        shot();
        assertEquals(1, canvas.orbitType);
        // After both rejected inputs, the point orbit and its seed are unchanged.
        assertEquals(seed, canvas.orbitData.elementAt(0));
    }

    @Test
    public void sliderSetsPointsPerOrbit() throws Exception {
        JSlider slider = all(frame.getContentPane(), JSlider.class).get(0);
        onEdt(() -> slider.setValue(50));   // no orbit shown: kept for the next one
        mouse(MouseEvent.MOUSE_PRESSED, 550, 250, 0);
        shot();
        assertEquals(50, canvas.orbitData.size());
        // Moving the slider while an orbit is shown recomputes it with the new length at the next
        // paint.
        onEdt(() -> slider.setValue(300));
        shot();
        assertEquals(300, canvas.orbitData.size());
    }

    @Test
    public void resizeRebuildsImage() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, 550, 250, 0);
        onEdt(() -> {
            // Growing the frame by 100 by 80 grows the canvas to 900 by 680 pixels.
            frame.setSize(frame.getWidth() + 100, frame.getHeight() + 80);
            frame.validate();
        });
        waitFor(() -> drawn(canvas, 900));
        assertEquals(680, canvas.getImage().getHeight());
        // The view is widened or narrowed so its x/y span ratio matches the new pixel ratio, 900 /
        // 680. The shown orbit is cleared, and the origin is still black.
        assertEquals(900 / 680.0, (canvas.xmax - canvas.xmin) / (canvas.ymax - canvas.ymin), 1e-9);
        assertEquals(0, canvas.orbitType);
        assertEquals(250, index(canvas, 0, 0));
    }

    @Test
    public void closeStopsWorkThread() throws Exception {
        canvas.setMaxIterations(1000000);   // long enough to be still running when closed
        canvas.doDraw();
        waitFor(() -> canvas.isRunning());
        // Sends the same event as the user closing the window. The test expects this to stop the
        // work thread and dispose the frame.
        onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        waitFor(() -> !canvas.isRunning());
        assertFalse(frame.isDisplayable());
    }

    @Test
    public void callerRedrawsWithNewSizeAndLimit() throws Exception {
        // A canvas with no frame around it. setCanvasSize alone starts a drawing at the new size,
        // since doDraw is not called before the wait.
        MandelbrotCanvas c = new MandelbrotCanvas(200, 150);
        c.setCanvasSize(160, 120);
        waitFor(() -> drawn(c, 160));
        int inSet = count250(c);
        // With only 5 iterations, fewer points escape in time, so more pixels get index 250.
        c.setMaxIterations(5);
        c.doDraw();
        waitFor(() -> drawn(c, 160));
        assertTrue(count250(c) > inSet);

        // A second draw at once cancels the first work thread, so no two threads share one
        // drawing and none of them dies with an exception.
        List<Throwable> crashes = new Vector<Throwable>();
        // Any exception that ends a work thread reaches this handler. An empty list prints as
        // "[]".
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            for (int i = 0; i < 3; i++) {
                c.doDraw();
                c.doDraw();
                waitFor(() -> drawn(c, 160));
            }
            // Gives a thread that fails late time to report before the check.
            Thread.sleep(200);
            assertEquals("[]", crashes.toString());
        }
        finally {
            // Restores the default handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void appletLaunchesAndClosesWindow() throws Exception {
        MandelbrotOrbitsLauncher applet = new MandelbrotOrbitsLauncher();
        // The applet's content pane is the launch button itself.
        JButton launch = (JButton) applet.getContentPane();
        // Round 0 closes the window with a second click on the button, and round 1 closes it
        // through the window. Both must put the button back to its launch text and enable it.
        for (int round = 0; round < 2; round++) {
            onEdt(() -> launch.doClick());
            waitFor(() -> launch.getText().equals("Close MandelbrotOrbits"));
            MandelbrotOrbits w = window("MandelbrotOrbits");
            if (round == 0)
                onEdt(() -> launch.doClick());   // a second click closes it
            else
                onEdt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
            waitFor(() -> launch.getText().equals("Launch MandelbrotOrbits") && launch.isEnabled());
            assertFalse(w.isDisplayable());
        }
    }

    // ----------------------------- helpers -----------------------------

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 100 ms and fails after 300 tries, about 30 seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 300);
            Thread.sleep(100);
        }
    }

    static boolean drawn(MandelbrotCanvas c, int width) {
        // A new or cleared image is light gray; the last pixel computed, near 1.2 - 1.3i, escapes
        // after 4 steps and is darker.
        BufferedImage img = c.getImage();
        return img != null && img.getWidth() == width && img.getRGB(img.getWidth() - 1, img.getHeight() - 1) != Color.lightGray.getRGB()
                && !c.isRunning();
    }

    static int index(MandelbrotCanvas c, double x, double y) {
        // Palette index of the pixel that shows the point x + y*i.
        BufferedImage img = c.getImage();
        // Inverts the pixel mapping, flipping y, and rounds to the nearest pixel.
        int px = (int) Math.round((x - c.xmin) / (c.xmax - c.xmin) * img.getWidth());
        int py = (int) Math.round((c.ymax - y) / (c.ymax - c.ymin) * img.getHeight());
        // Reads band 0 of the raster, which the tests compare with palette indices.
        return img.getRaster().getSample(px, py, 0);
    }

    static int count250(MandelbrotCanvas c) {
        BufferedImage img = c.getImage();
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                if (img.getRaster().getSample(x, y, 0) == 250)
                    n++;
        return n;
    }

    /**
     * Searches depth first through nested containers in component order, so field(0) and button()
     * return the first match in that order.
     */
    static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                found.add(type.cast(k));
            if (k instanceof Container)
                found.addAll(all((Container) k, type));
        }
        return found;
    }

    MandelbrotOrbits window(String title) {
        // The showing window with this title, other than the one that open() made.
        for (Frame f : Frame.getFrames())
            if (f instanceof MandelbrotOrbits && f != frame && f.isShowing() && f.getTitle().equals(title))
                return (MandelbrotOrbits) f;
        return null;
    }

    JTextField field(int n) {
        return all(frame.getContentPane(), JTextField.class).get(n);
    }

    JButton button() {
        return all(frame.getContentPane(), JButton.class).get(0);
    }

    void type(String x, String y) throws Exception {
        onEdt(() -> {
            field(0).setText(x);
            field(1).setText(y);
        });
    }

    void mouse(int id, int x, int y, int modifiers) throws Exception {
        // Dispatches a button-1 event with click count 1 directly to the canvas. invokeAndWait
        // means its handling has finished when this method returns.
        onEdt(() -> canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    BufferedImage shot() throws Exception {
        // Paints the canvas as the screen would; this also computes the orbit data.
        BufferedImage img = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> {
            Graphics g = img.getGraphics();
            canvas.paint(g);
            g.dispose();
        });
        return img;
    }

    String dismissMessage() throws Exception {
        // A one-element array lets the lambda hand the message back.
        String[] message = new String[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) {
                    message[0] = (String) all(w, JOptionPane.class).get(0).getMessage();
                    // The dialog is disposed on the event dispatch thread, because this code runs
                    // on the test thread.
                    SwingUtilities.invokeLater(() -> w.dispose());
                    return true;
                }
            return false;
        });
        // An empty invokeAndWait waits until the queued dispose and any work queued before it have
        // run.
        onEdt(() -> {});
        return message[0];
    }
}
