package solvoTra;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  A panel that draws an image of the Mandelbrot set.
 *  The image is produced in a BufferedImage, which is generated, in a separate
 *  thread, by an object of type MandComp.
 *  The first time this panel is displayed, it sets up the OSI and launches the
 *  thread that computes the image.  Orbits of points under z = z*z + c can be
 *  drawn on top of the image by clicking or dragging on the panel.
 *
 *  The canvas should have an associated control panel, obtained from the
 *  getControlPanel() method.  This panel contains GUI components
 *  that the user can use to control the orbit that is displayed.
 */
public class MandelbrotCanvas
      extends JPanel
      implements ActionListener, ChangeListener {


// ------------------------------------------------------------------------------------

    // The following group of private instance variables define properties of the
    //    applet or application.

    private BufferedImage OSI; // Storage for the image to be displayed.

    /**
     * These can differ from the panel's actual size. paintComponent resets them when the panel is
     * resized.
     */
    int imageWidth;  // These indicate the size of the image actually in use!!
    int imageHeight;

    private MandComp comp;  // The object that is responsible for the actual
                                // computation of the fractal.  It runs in a separate
                                // thread, so it does not run on the AWT event thread.

    private int[] palette = new int[260]; // Array of RGB values representing the basic color
                               // palette for the image.  Note that the
                               // colors from this array only affect pixel values in
                               // the range from 0 to 249; pixel value 250 is color
                               // that indicates the points in the Mandelbrot set;
                               // pixel value 251 is white, and 252 is gray.

    double xmin, xmax, ymin, ymax;  // limits on x and y, for the current view of the plane.
                               //   These are adjusted so that the aspect ratio of the
                               //   region matches the aspect ratio of the image.

    private int maxIterations = 250; // The maximum number of iterations that will be used
                               // to compute the iteration count for each point.  This
                               // value can be affected by calls to the setMaxIterations()
                               // method.

    // -------------- Mouse dragging definitions -------------------

    private int pointsOnOrbit = 120; // number of points on each line of the orbit diagram

    private int orbitLines = 50; // number of generations shown in the orbit diagram

    boolean dragging;   // Is the mouse currently being dragged -- only true while the
                               //   user is dragging out the line for a multi-point orbit.

    int startX, startY; // the point where the user pressed the mouse.

    int endX,endY;      // the other end of the line that starts at startX, startY.

    // -------------- Definitions for orbit diagrams -------------------

    double X,Y;  // The seed for a point or line orbit: the x,y coords of
            // a point in the complex plane.

    private static final int // Allowable values for orbitType
               NO_ORBIT = 0, POINT_ORBIT = 1, LINE_ORBIT = 2, MULTI_ORBIT = 3;

    int orbitType = NO_ORBIT;  // When an orbit is added to the display, this gives the type
                         //   of the orbit.  When orbitType has this value, there is
                         //   currently no orbit being displayed.

    /**
     *  When an orbit is computed, it is stored in this vector in pixel coordinates.
     *  A point or line orbit is stored as Points, one point for each step in the orbit.
     *  A multi-orbit is stored as a vector of vectors of points, one vector for each
     *  generation.
     */
    Vector orbitData = new Vector();

    private Color[] orbitPalette;  // colors from this palette are used to draw
                              // orbit diagrams.  This array is created in the
                              // constructor.


    //  ------ Declarations for controls that appear on the control panel ----------------------

    private JTextField xInput;    // Lets the user visualize the orbit for a point
    private JTextField yInput;    //    by entering (x,y) coordinates.

    private JSlider pointCountSlider;  // Used for specifying the number of points per
                                      //  orbit line, and to change dynamically while
                                      //  the dynamics are being visualized.

    private JButton  setButton;  // When clicked, causes the canvas to be set up
                                 // for visualizing the dynamics of the point
                                 // specified by xInput and yInput.

// ------------------------------------------------------------------------------------------

    /**
     *  Create a MandelbrotCanvas with image size 800x600
     */
    public MandelbrotCanvas() {
        this(800,600);
    }


    /**
     *  Construct a MandelbrotCanvas with a given canvas size, with various properties
     *  initialized to default values.
     *  @param width         The width of the image that will be displayed.
     *  @param height        The height of the image that will be displayed.
     */
    public MandelbrotCanvas(int width, int height) {

        // ---- Set up some basic properties of the canvas ----

        imageWidth = width;
        imageHeight = height;
        setBackground(Color.lightGray);
        setPreferredSize(new Dimension(imageWidth,imageHeight));
        setOpaque(true);

        // ---- Set up default color palette ----

        for (int i = 0; i < 250; i++)  // the first 250 colors are just shades of gray
            palette[i] = new Color(125+i/2,125+i/2,125+i/2).getRGB();
        // Index 250 is what getIndexFor returns for points that reach maxIterations.
        palette[250] = 0x000000;  // black, for points that are in the Mandelbrot set
        palette[251] = 0xFFFFFF;  // not used at the moment
        // makeImage fills a new image with lightGray, which matches this entry exactly.
        palette[252] = Color.lightGray.getRGB();  // same as panel background color

        // -----------  set up orbitPalette ------------

        orbitPalette = new Color[250];
        for (int i = 0; i < 250; i++)
            orbitPalette[i] = Color.getHSBColor(0.9f*i/250,1,1);

        // ------- set up the coordinate limits for the current max area of the complex plane -----

        xmin = -2.333;    // These are the default values; they define the largest
        xmax = 1.200;     //   rectangle in the complex plane that will be displayed initially.
        ymin = -1.250;
        ymax = 1.250;
        // checkAspect only ever widens one axis. For 800x600 (aspect 1.333) the x span is 3.533
        // and the y span 2.5 (aspect 1.413), so the y span becomes 3.533 * 0.75 = 2.650, or about
        // -1.325 to 1.325.
        checkAspect();

        // ---- set up components for user control ----

        comp = new ColumnsMandComp();  // Creates the object that will produce the image.

        xInput = new JTextField(10);  // For the input of numbers.
        yInput = new JTextField(10);

        pointCountSlider = new JSlider(1,1000,pointsOnOrbit);  // Number of points on an orbit line
        pointCountSlider.addChangeListener(this);

        setButton = new JButton("Set");
        setButton.addActionListener(this);

        // ----  set up event handlers that will configure the canvas ----

        xInput.addActionListener(this);  // When the user presses return in xInput or yInput, it
        yInput.addActionListener(this);  //   is treated as if the user had clicked the set button.

        /* Handle mouse events on canvas.
         *
         *  A plain click shows the orbit of the clicked point as a sequence of dots.
         *  Clicking with the control or meta key down shows the orbit as a line.
         *  Dragging with the alt or shift key down draws a line; when the mouse is
         *  released, the orbits of points along that line are shown.
         *  Dragging after a plain or control click moves the point whose orbit is shown.
         */

        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                dragging = false;
                startX = endX = evt.getX();
                startY = endY = evt.getY();
                // Pixel 0 maps to xmin and pixel imageWidth maps to xmax. y is flipped, so pixel
                // row 0 maps to ymax.
                X = xmin + startX*(xmax - xmin)/imageWidth;
                Y = ymax - startY*(ymax - ymin)/imageHeight;
                // Control or meta is tested first, so control+shift gives a line orbit, not a
                // multi-orbit.
                if (evt.isControlDown() || evt.isMetaDown()) {
                    orbitType = LINE_ORBIT;
                    setXYInputs(startX,startY);
                }
                else if (evt.isAltDown() || evt.isShiftDown()) {
                    orbitType = MULTI_ORBIT;
                    dragging = true;
                }
                else {
                    orbitType = POINT_ORBIT;
                    setXYInputs(startX,startY);
                }
                // An empty orbitData makes drawOrbits recompute the orbit on the next paint.
                orbitData.setSize(0);
                repaint();
            } // end mousePressed()
            public void mouseReleased(MouseEvent evt) {
                if (dragging == false)
                    return;
                dragging = false;
                endX = evt.getX();
                endY = evt.getY();
                // A release within 1 pixel of the press in both directions counts as a click, and
                // no multi-orbit is drawn.
                if (Math.abs(startX - endX) < 2 && Math.abs(startY - endY) < 2) {
                       // For very short lines, no orbit is shown
                    orbitType = NO_ORBIT;
                }
                repaint();
            } // end mouseReleased()
        }); // end MouseListener


        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                if (dragging) {
                    endX = evt.getX();
                    endY = evt.getY();
                    if (Math.abs(startX - endX) < 2 && Math.abs(startY - endY) < 2) {
                           // For very short lines, no orbit is shown
                        orbitType = NO_ORBIT;
                    }
                    repaint();
                }
                else if (orbitType == POINT_ORBIT || orbitType == LINE_ORBIT) {
                        // Move the seed point of the orbit along with the mouse
                    startX = endX = evt.getX();
                    startY = endY = evt.getY();
                    X = xmin + startX*(xmax - xmin)/imageWidth;
                    Y = ymax - startY*(ymax - ymin)/imageHeight;
                    orbitData.setSize(0);
                    setXYInputs(startX,startY);
                    repaint();
                }
            } // end mouseDragged()
        }); // end MouseMotionListener

    }  // end constructor
    // --------------- end constructors -------------------------------------------


    /**
     *  Event listener for the canvas: Responds when the user tries to set
     *  the x and y values for an orbit diagram and to draw the orbit diagram
     *  by clicking set or pressing return in one of the text input boxes.
     */
    public void actionPerformed(ActionEvent evt) {

        double x,y;
        try {
            x =  Double.parseDouble(xInput.getText());
        }
        catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this,"The value specifed for x is not a legal real number.");
            return;
        }
        try {
            y =  Double.parseDouble(yInput.getText());
        }
        catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this,"The value specifed for y is not a legal real number.");
            return;
        }
        // The seed is limited to -5..5, the same bound at which a point or line orbit stops adding
        // points.
        if (x < -5 || x > 5)  {
            JOptionPane.showMessageDialog(this,"The value specified for x must be in the range -5 to 5.");
            return;
        }
        if (y < -5 || y > 5)  {
            JOptionPane.showMessageDialog(this,"The value specified for y must be in the range -5 to 5.");
            return;
        }
        // A typed seed has no dragged line, so a multi-orbit, or no orbit, becomes a line orbit. A
        // point orbit stays a point orbit.
        if (orbitType == NO_ORBIT || orbitType == MULTI_ORBIT)
            orbitType = LINE_ORBIT;
        orbitData.setSize(0);
        X = x;
        Y = y;
        repaint();

    } // end actionPerformed()


    /**
     *  Event handler for the slider that controls the number of points on an orbit:
     *  when its value changes, the orbit data and the canvas are redrawn.
     */
    public void stateChanged(ChangeEvent evt) {
        // The value is always kept, so the next orbit uses it; only a shown orbit is redrawn.
        pointsOnOrbit = pointCountSlider.getValue();
        if (orbitType != NO_ORBIT) {
            orbitData.setSize(0);
            repaint();
        }
    }


    /**
     *  This method places the coordinates of a point in the complex plane
     *  into the x and y TextFields of the control panel.  The point is given
     *  as a pixel on the canvas.
     *  @param px The x-coordinate of the point, as a pixel in the image.
     *  @param py The y-coordinate of the point, as a pixel in the image.
     */
    final void setXYInputs(int px, int py) {
        double x0 = xmin + px*(xmax - xmin)/imageWidth;
        double y0 = ymax - py*(ymax - ymin)/imageHeight;
        // String concatenation uses Double.toString, which Double.parseDouble in actionPerformed
        // reads back.
        xInput.setText("" + x0);
        yInput.setText("" + y0);
    }


    /**
     *  This method returns a panel containing GUI components that the user can use
     *  to control the canvas.  The controls include input boxes for the x and y
     *  coordinates of an orbit's seed point, a slider for the number of points
     *  on the orbit, and a button for showing the orbit of the entered point.
     */
    public JPanel getControlPanel() {

        JPanel panel = new JPanel(); // Create the main panel that will be returned.
        panel.setLayout(new GridLayout(1,3,5,5));

        JPanel pt1 = new JPanel();
        pt1.setLayout(new BorderLayout(5,5));
        JPanel pt2 = new JPanel();
        pt2.setLayout(new BorderLayout(5,5)); 

        panel.add(pt1);
        panel.add(pt2);
        panel.add(pointCountSlider);

        pt1.add(xInput, BorderLayout.CENTER);
        pt1.add(new JLabel(" x = "), BorderLayout.WEST);
        pt2.add(yInput, BorderLayout.CENTER);
        pt2.add(new JLabel(" y = "), BorderLayout.WEST);

        JPanel bottom = new JPanel();
        bottom.setLayout(new BorderLayout(5,5));
        bottom.add(panel, BorderLayout.CENTER);
        bottom.add(setButton, BorderLayout.WEST);
        
        return bottom;

    } // end getControlPanel();


    // ---------------- Drawing methods ----------------------------------------------------

    /**
     *  Stop the generator if it is currently running, by canceling it.
     *  The thread might still be busy for a little while after this time,
     *  stopping itself and cleaning up.  The caller should avoid messing with
     *  the drawing surface while this is happening.
     *  This method waits for up to 2 seconds for the generator to stop before returning.
     */
    private void forceStopDraw() {
        // cancel() itself waits up to 500 ms. This loop then polls every 100 ms, 20 times, so it
        // waits about 2 more seconds at most.
        if (comp.isRunning()) {
            comp.cancel();
            try {
                int count = 0;
                while (count < 20 && comp.isRunning() == true) {
                    Thread.sleep(100);
                    count++;
                }
            }
            catch (InterruptedException e) {
            }
        }
    } // end forceStopDraw()


    /**
     *  Sets the width and height of the image to be shown on the canvas.  If the
     *  canvas is already running, it is stopped and the image size is changed only
     *  after this is done.  Then, doDraw() is called to start it computing.
     *  @param width  The new width
     *  @param height The new height.    (The imageWidth and imageHeight variables will be changed to these values.)
     */
    public void setCanvasSize(int width, int height) {
        // An unchanged size returns at once, so the current drawing is not restarted.
        if (width == imageWidth && height == imageHeight)
            return;
        forceStopDraw();
        OSI = null;
        imageHeight = height;
        imageWidth = width;
        checkAspect();
        setPreferredSize(new Dimension(width,height));
        // makeImage may leave OSI null if memory runs out. doDraw and paintComponent check for
        // that.
        makeImage();  // create an OSI with the given imageWidth and imageHeight.
        doDraw();
    } // end setCanvasSize()


    private void checkAspect()
      // If the area belonging to the canvas has a different
      // aspect ratio than the defined range in the complex plane,
      // then expand the range in the complex plane to match
      // the aspect ratio of the canvas.
      {
         // Widening rather than shrinking keeps the whole previous region visible. Equal aspects
         // leave the range unchanged.
         double set_aspect = (xmax - xmin)/(ymax-ymin);
         double pic_aspect = (double)imageWidth / imageHeight;
         if ( set_aspect < pic_aspect ) {
                 // in this case, the range is expanded in the x direction
            double center = (xmin+xmax)/2;
            double newsize = (xmax-xmin)*(pic_aspect/set_aspect);
            xmin = center - newsize/2;
            xmax = center + newsize/2;
         }
         else if ( pic_aspect < set_aspect ) {
                 // in this case, the range is expanded in the y direction
            double center = (ymin+ymax)/2;
            double newsize2 = (ymax-ymin)*(set_aspect/pic_aspect);
            ymin = center - newsize2/2;
            ymax = center + newsize2/2;
         }
     } // end checkAspect()


    /**
     *  This can be called by the run() method of a MandComp object that is
     *  computing an image to be displayed on this canvas.  The method tells
     *  the canvas that the subimage whose upper left corner is given by (x,y)
     *  and whose width and height are given by width and height should be redrawn
     *  on the screen.
     */
    public void newData(int x, int y, int width, int height) {
        // repaint only queues a request for the event thread, so it can be called from the work
        // thread.
        repaint(x,y,width,height);
    }


    /**
    *  Get the OSI for this canvas.
    *  @return This canvas's OSI
    */
    public BufferedImage getImage() {
        return OSI;
    }


    /**
     *  Get the current value of the instance variable xmax.
     *  @return xmax
     */
    public double getXmax() {
        return xmax;
    }


    /**
     *  Get the current value of the instance variable xmin.
     *  @return xmin
     */
    public double getXmin() {
        return xmin;
    }


    /**
     *  Get the current value of the instance variable ymax.
     *  @return ymax
     */
    public double getYmax() {
        return ymax;
    }


    /**
     *  Get the current value of the instance variable ymin.
     *  @return ymin
     */
    public double getYmin() {
        return ymin;
    }


    /**
     * Appends to orbitData, so callers clear it first (setSize(0)). Coordinates are stored in
     * pixels, so they are only valid for the current view and image size.
     */
    private void makeOrbitData() {
           // Fill the orbitData vector with pixel data for the current orbit.
           // For point and line orbits, the seed is (X,Y); for multi-point
           // orbits, the seeds lie on the line from (startX,startY) to (endX,endY).

        if (orbitType != MULTI_ORBIT) {  // Single point or line orbit.
            // The seed itself is always the first element, so a line orbit has at least one point.
            orbitData.addElement( makePoint(X,Y) );
            double zi,zr,znewr;
            zr = X;
            zi = Y;
            for (int i = 1; i < pointsOnOrbit; i++) {
                    znewr = zr*zr - zi*zi + X;  // Iterate z = z*z + c.
                    zi = 2*zr*zi + Y;
                    zr = znewr;  
                    orbitData.addElement( makePoint(zr,zi) );
                    // The diverging point is still added before the loop stops. For a point or
                    // line orbit the bound is 5, while the multi-orbit check below uses 100.
                    if (Math.abs(zr) > 5 || Math.abs(zi) > 5)
                               // Value has diverged; no more points are added.
                       break;
            }
        }
        else {  // Multi-point orbits.  The orbits of pointsOnOrbit points are drawn.
                //  There are orbitLines generations computed, where the first line
                //  shows the seed values for all points and each later line shows the
                //  next generation of the set of points.  A point whose value has gone
                //  out of bounds is stored as a marker with x equal to 0xFFFFFF.
            double x1 = xmin + startX/(double)imageWidth*(xmax - xmin);
            double y1 = ymax - startY/(double)imageHeight*(ymax - ymin);
            double x2 = xmin + endX/(double)imageWidth*(xmax - xmin);
            double y2 = ymax - endY/(double)imageHeight*(ymax - ymin);
            // pointsOnOrbit - 1 intervals put the first seed at (x1,y1) and the last at (x2,y2).
            double dx = (x2-x1)/(pointsOnOrbit-1);
            double dy = (y2-y1)/(pointsOnOrbit-1);
            // These local arrays hide the startX and startY fields for the rest of this block.
            // They hold the fixed c values of each orbit.
            double[] startX = new double[pointsOnOrbit];
            double[] startY = new double[pointsOnOrbit];
            for (int i = 0; i < pointsOnOrbit; i++) {
                startX[i] = x1 + i*dx;
                startY[i] = y1 + i*dy;
            }
            // Copies are taken so the seeds stay unchanged while z is iterated.
            double[] zrList = startX.clone();
            double[] ziList = startY.clone();
            for (int line = 0; line < orbitLines; line++) {
                Vector linePoints = new Vector();
                orbitData.addElement(linePoints);
                for (int point = 0; point < pointsOnOrbit; point++) {
                    if (Math.abs(zrList[point]) < 100 && Math.abs(ziList[point]) < 100)
                        linePoints.addElement(makePoint(zrList[point],ziList[point]));
                    else
                        linePoints.addElement(new Point(0xFFFFFF,0));
                }
                // The last generation is stored but not iterated, since its successor would never
                // be used.
                if (line < orbitLines - 1) {
                    for (int point = 0; point < pointsOnOrbit; point++)  {
                           // Do the iteration for a point.
                        double zrnew = zrList[point]*zrList[point] - ziList[point]*ziList[point] + startX[point];
                        ziList[point] = 2*zrList[point]*ziList[point] + startY[point];
                        zrList[point] = zrnew;
                    }
                }
            } // end for line
        } // end else for multi-point orbit data
    } // end makeOrbitData


    private Point makePoint(double x, double y) {
            // Convert actual coordinates (x,y) to pixel coordinates (px,py) that
            // can be displayed on the canvas.  Return a point with those coordinates.
        int px = (int)( (x-xmin)/(xmax-xmin)*imageWidth + 0.5);
        int py = (int)( (ymax-y)/(ymax-ymin)*imageHeight + 0.5);
        return new Point(px,py);
    }


    private void drawOrbits(Graphics g)
        {
               // Draws the orbit diagram that is described by orbitData, if any.
               // If dragging is true, draws a red line indicating the range of points
               // for a multi-point orbit.
        if (orbitType == NO_ORBIT)
            return;
        // While a multi-orbit line is being dragged, only the red guide line is drawn and no orbit
        // is computed.
        if (dragging) {
            g.setColor(Color.red);
            g.drawLine(startX,startY,endX,endY);
            return;
        }
        // Orbit data is computed lazily here, after any change that cleared it.
        if (orbitData.size() == 0)
            makeOrbitData();
        if (orbitType == POINT_ORBIT) {
            for (int i = 0; i < orbitData.size(); i++) {
                Point pix = (Point)orbitData.elementAt(i);
                // Since i < size, the index stays below 250. With 120 points, i = 119 gives 247.
                int color = (int)(250*i/(double)orbitData.size());
                g.setColor(orbitPalette[color]);
                g.fillOval(pix.x-2,pix.y-2,4,4);
            }
        }
        else if (orbitType == LINE_ORBIT) {
            // makeOrbitData always adds the seed first, so element 0 exists.
            Point previous = (Point)orbitData.elementAt(0);
            for (int i = 1; i < orbitData.size(); i++) {
                Point next = (Point)orbitData.elementAt(i);
                int color = (int)(250*i/(double)orbitData.size());
                g.setColor(orbitPalette[color]);
                g.drawLine(previous.x,previous.y,next.x,next.y);
                previous = next;
            }
        }
        else if (orbitType == MULTI_ORBIT) {
            for (int line = 0; line < orbitData.size(); line++) {
                Vector linePoints = (Vector)orbitData.elementAt(line);
                // Each generation gets one color, from first to last, and the whole generation is
                // joined as a polyline.
                int color = (int)(250*line/(double)orbitData.size());
                g.setColor(orbitPalette[color]);
                Point previous = (Point)linePoints.elementAt(0);
                for (int i = 1; i < linePoints.size(); i++) {
                    Point next = (Point)linePoints.elementAt(i);
                    if (previous.x != 0xFFFFFF && next.x != 0xFFFFFF)
                        g.drawLine(previous.x,previous.y,next.x,next.y);
                    previous = next;
                }
            }
        }
    } // end drawOrbits()


    public void paintComponent(Graphics g) {
        super.paintComponent(g);  // fills with background color.
        // The panel was resized by its layout, so the image is rebuilt at the panel's size, the
        // view is reset to the defaults, and the orbit is dropped because its pixel coordinates no
        // longer fit.
        if (OSI != null && (imageHeight != getHeight() || imageWidth != getWidth())) {
            comp.cancel();
            imageHeight = getHeight();
            imageWidth = getWidth();
            orbitType = NO_ORBIT;
            orbitData.setSize(0);
            makeImage();
            xmin = -2.333;
            xmax = 1.200;
            ymin = -1.250;
            ymax = 1.250;
            checkAspect();
            if (OSI != null)
                comp.install(this,500);
        }
        else if (OSI == null) {
            makeImage();
            if (OSI != null)
                comp.install(this,500);
        }
        if (OSI == null) {
            g.setColor(Color.gray);
            g.fillRect(0,0,getWidth(),getHeight());
            g.setColor(new Color(255,200,200));
            g.drawString("OUT OF MEMORY.  Try a smaller image??",20,20);
        }
        else {
            g.setColor(Color.gray);
            // Any part of the panel not covered by the image is filled with gray.
            if (imageWidth < getWidth())
               g.fillRect(imageWidth,0,getWidth()-imageWidth,getHeight());
            if (imageHeight < getHeight())
               g.fillRect(0,imageHeight,imageWidth,getHeight()-imageHeight);
            g.drawImage(OSI,0,0,this);
            drawOrbits(g);
        }
    } // end paintComponent();


    // ------------------- Additional methods to deal with display image and palette -----------------

    private void makeImage() {
        OSI = null;
        try {
            // 8 bits per pixel and 253 colors taken from palette[0..252], with no alpha and no
            // transparent index (-1).
            IndexColorModel cm = new IndexColorModel(8,253,palette,0,false,-1,DataBuffer.TYPE_BYTE);
            OSI = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_BYTE_INDEXED, cm);
        }
        catch (OutOfMemoryError e) {
            OSI = null;
            return;
        }
        Graphics gr = OSI.getGraphics();
        gr.setColor(Color.lightGray);
        gr.fillRect(0,0,imageWidth,imageHeight);
        gr.dispose();
    }


    /**
     * Synchronized on the canvas, and it can block the caller for about 2.5 s while a previous
     * drawing stops.
     */
    synchronized public void doDraw() {
        forceStopDraw();  // Make sure the thread has really stopped before continuing
        if (OSI == null)
            makeImage();
        else {
            Graphics g = OSI.getGraphics();
            g.setColor(getBackground());
            g.fillRect(0,0,imageWidth,imageHeight);
            g.dispose();
        }
        repaint();
        // install() also resets the region and iteration limit from this canvas, so changes made
        // since the last draw take effect here.
        if (OSI != null)
            comp.install(this);
    }


    synchronized public void stopDrawing() {
        comp.cancel();
    }


    public int getMaxIterations() {
        return maxIterations;
    }


    /**
     * MandComp copies this value at install(), so a change only affects the next drawing.
     */
    public void setMaxIterations(int iterations) {
        maxIterations = iterations;
    }
    

    public boolean isRunning() {
        return comp.isRunning();
    }


    public void startedRunning() {
        // Called by the generator when it is installed.  Does nothing here.
    }


    public void doneRunning() {
        // Called by the generator when its work thread ends.  Does nothing here.
    }

} // end class MandelbrotCanvas
