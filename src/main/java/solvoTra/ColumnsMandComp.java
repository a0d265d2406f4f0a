package solvoTra;

/**
 *  This class computes an image of the Mandelbrot set, one column at
 *  a time.  It is possible to define subclasses of the MandComp class
 *  that compute rows, blocks, pixels, or the whole image at once, but
 *  this will make the operation of this class clearer.
 */
public class ColumnsMandComp extends MandComp {

    /**
     * Called on the work thread with the drawCount value captured when this generation was
     * installed, and returns early as soon as this generation is canceled or replaced.
     */
    public void run(int id) {
        // Runs in a separate thread to fill in one column of pixels at a time.
        // Each loop iteration fills in just one column.

        int[] column = new int[imageHeight];

        for (int i = 0; i < imageWidth; i++) {
            if (running == false || drawCount != id)
                return;
            computeColumn(i, column);
            synchronized(this) {
                // Checked again inside the lock because cancel() or a new install() may have
                // happened while the column was being computed; without this, a stale column could
                // be written into the newly installed image.
                if (running == false || drawCount != id)
                    return;
                raster.setPixels(i, 0, 1, imageHeight, column);
                owner.newData(i,0,1,imageHeight);
            }
            Thread.yield();
        }

    } // end run()


    private void computeColumn(int i, int[] column) {
           // Compute one column of pixel data, and store it in the column array.
           // Column number is given by i.

        double dx = (xmax - xmin)/imageWidth;
        double dy = (ymax - ymin)/imageHeight;
        double x = xmin + dx * i;
        for (int j = 0; j < imageHeight; j++) {
            // Rows go down the screen while the imaginary axis goes up, so row 0 maps to ymax and
            // y decreases as j grows.
            double y = ymax - dy * j;
            int count = countIterations(x,y);
            column[j] = getIndexFor(count);
        }

    } // end computeColumn()


}  // end class
