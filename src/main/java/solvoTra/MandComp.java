package solvoTra;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 *  This class contains code for computing the Mandelbrot set.  This
 *  class operates in a separate thread to avoid tying up the user
 *  interface while the computation is running.  An object of this type
 *  works together with a MandelbrotCanvas object, its owner.  The
 *  generator creates an image in the OSI variable of its owner and
 *  draws that image onto the screen periodically while it is creating
 *  it.  Depending on how the computation is implemented, it might
 *  draws one pixel at a time, or one line at a time, or one block at
 *  a time, or the image all at once.
 */
abstract public class MandComp   {

    // ----------------------  Properties and instance variables ----------------------------------------

    // The following variables are copied from the owner when this object is installed.

    protected MandelbrotCanvas owner; // The object that is responsible for drawing the image
                 // produced by this object.  This is the object to which new data
                 // should be reported as it is produced.
    protected WritableRaster raster;  // Used for storing pixel information in owner's image.
    protected int imageWidth;         // Width of the image stored in the owner.
    protected int imageHeight;         // Height of the image.
    protected double xmin, xmax, ymin, ymax;  // The region of the complex plane that is to be
                                           // computed.  These need not be same as the
                                           // values in the owner -- because they might
                                           // change while the generator is running.
    protected int maxIterations;   // Maximum number of iterations that will be used.
    protected boolean stretchPalette;  // Used for controlling how iteration counts are translated
                                       // into color table indices.

    private Thread runner; // The thread in which this object computes.

    /**
     * Volatile so the work thread sees a false written by cancel() on another thread without
     * having to take the lock.
     */
    protected volatile boolean running;  // This is set to true when the MandComp is installed
                          // and starts a new thread.  It is set to false
                          // when the MandComp is canceled, or when its run()
                          // method return.

    protected static volatile int drawCount;  // This variable is incremented each time a new request to draw a picture
                                  // is made, to provide a way of stopping an earlier draw request
                                  // that has not yet finished.  The MandComp that is running
                                  // will do a drawing operation only when the value of this variable
                                  // is equal to the value it had when the work thread was started.

    /**
     *  Sets up this MandComp object to compute stuff and install its results into data associated
     *  with the given MandelbrotCanvas, starting without a delay.  This procedure is synchronized;
     *  if a computation is already running, it will be canceled.
     *  @param owner The MandelbrotCanvas for which this MandComp object is working.
     */
    synchronized public void install(MandelbrotCanvas owner) {
        install(owner,0);
    }

    /**
     *  Set up this MandComp object to compute, and launches the thread that does the work.  While the
     *  work is being done, it will output partial results into an image that is owned by the object
     *  specified by owner.
     *  @param owner The MandelbrotCanvas for which this MandComp object is working.
     *  @param delay Time in milliseconds that the thread should wait before it begins executing.  This
     *     is mostly useful to ensure that the thread gets a chance to clean up properly if its work
     *     is canceled.
     */
    synchronized public void install(MandelbrotCanvas owner, final int delay) {
        // A running thread is stopped first, so that only one generation is meant to draw into the
        // owner's image.
        if (running)  // if a previous work thread is running, shut it down.
            cancel();
        // drawCount is static, so it is shared by every MandComp. Bumping it before the new thread
        // starts makes any older thread see a value that differs from its own id, and it stops
        // drawing.
        drawCount++;  // (The owner might not change, but the original thread could still be running.)
        this.owner = owner;
        // drawCount has already been bumped at this point, so a null owner still stops any older
        // generation from drawing.
        if (this.owner == null)
            return;  // Not valid!  The owner must be non-null.

        // Copy properties from the owner, since the properties may change later, 
        //just they get off to a consistent start.
        this.owner.startedRunning();
        // The owner's image must be non-null here. The canvas only installs after checking that
        // its OSI is non-null.
        BufferedImage image = this.owner.getImage();
        imageWidth = image.getWidth();          
        imageHeight = image.getHeight();
        raster = image.getRaster();
        xmin = this.owner.getXmin();
        xmax = this.owner.getXmax();
        ymin = this.owner.getYmin();
        ymax = this.owner.getYmax();
        maxIterations = this.owner.getMaxIterations();
        stretchPalette = false;
        // The id and running are set here, under the lock, so that an install() that comes before
        // the new thread has started still cancels it. run() receives the id and must stop once
        // drawCount no longer equals it.
        final int id = drawCount;
        running = true;
        runner = new Thread() {
            public void run() {
                if (delay > 0) {
                    try {
                        // wait() needs this object's lock. cancel() calls notify() on the same
                        // object, which ends the delay early; running is false by then, so run()
                        // is skipped. A cancel() that came before the wait skips it.
                        synchronized(MandComp.this) {
                             if (running)
                                 MandComp.this.wait(delay);
                        }
                    }
                    catch (InterruptedException e) {}
                }
                else
                    Thread.yield(); // Give the thread that started this one a chance to finish
                                  //  what it is doing.
                try {
                    // Checked after the delay because the generator may have been canceled or
                    // reinstalled during it.
                    if (running && drawCount == id)
                        MandComp.this.run(id);  // Do the actual work!!
                }
                catch (Exception e) {
                }
                MandComp.this.owner.doneRunning();
                // Done under the lock so that notify() wakes a cancel() that is waiting, for up to
                // 500 ms, for this thread to finish.
                synchronized(MandComp.this) {
                    running = false;
                    MandComp.this.owner = null;
                    MandComp.this.notify();
                }
            }
        };
        runner.start();
    }

    /**
     *  Return true if this MandComp object is currently active.
     */
    public boolean isRunning()  {
        return running;
    }

    /**
     *  Set the running flag to false; if a work thread has been created and is alive,
     *  notify it and wait for it to terminate for up to half a second.
     */
    public synchronized void cancel() {
        // With no active thread there is nothing to stop, and runner is left as it is.
        if (running == false)
            return;
        if (runner != null) {
            if (runner.isAlive()) {
                running = false;
                notify();
                try {
                    // wait() releases the lock, so the work thread can enter its synchronized
                    // blocks and finish. cancel() returns after 500 ms even if the thread is still
                    // alive.
                    wait(500);
                }
                catch (InterruptedException e) {
                }
            }
            runner = null;
        }
    }

    // ----------------------  Subroutines that implement the work to be done. ----------------------


    public abstract void run(int id);
        // This method must be defined in every subclass.  It is the main work routine, that actually
        // does the computation.  The value of the parameter should be equal to the value of drawCount
        // when the object was installed and the thread was started.  If you want to watch for a signal
        // to stop early, you should check periodically to see whether running is equal to true and
        // drawCount is equal to id.


    protected int countIterations(double cr, double ci) {
        // Iterate z = z*z + c, starting from z = c, where c = cr + ci*i.
        // Returns the number of iterations done before z leaves the square
        // of half-width 500, or maxIterations if it never does.
        // The real and imaginary parts are kept in separate doubles to
        // avoid creating objects at each step.

       int count = 0;
       double zr = cr;
       double zi = ci;
       // The escape test uses a square of half-width 500 rather than the size of z. For c = 0, z
       // stays at 0, and the loop ends only at maxIterations.
       while (count < maxIterations && zr < 500 && zr > -500 && zi < 500 && zi > -500) {
          double znewr = zr*zr - zi*zi + cr;
          zi = 2*zr*zi + ci;
          zr = znewr;
          count++;
       }
       return count;

    } // end countIterations()


    /**
     * The result is always in 0..250, and 250 is reserved for points that reach maxIterations. For
     * example, with maxIterations 1000 and count 500, a stretched palette gives 125, while
     * wrapping gives 500 % 250 = 0.
     */
    public int getIndexFor(int count)  {
        // Computes the color table index for a point whose iteration count is given as an argument.
        // This function is called for each pixel in the image.
        // The value of stretchPalette controls how the palette is used.
        if (count >= maxIterations)
            return 250;  // color for points in the Mandelbrot set, in the color table
        else if (stretchPalette)
            return (int)(250.0*count/maxIterations);
        else
            return count % 250;

    }  // end getIndexFor

} // End class MandComp
