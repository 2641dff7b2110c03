package com.weldatec.PicoScoop;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

final class ImageAnimator implements Runnable
{

    /**
     * delays[i] is how long frames element i is shown, so the two must have the same length.
     */
    int[] delays;                     // frame duration, in milliseconds
    Vector         frames = null;    // the array of frames in the animation loop
    private   ImageItem imageItem      = null;  // on-screen image to animate
    private volatile Thread  worker  = null;  // thread animating the image
    private volatile boolean stopped;         // thread finishing/stopping
    int index        = 0;     // animation frame displayed

    public ImageAnimator()
    {
    }

    //----------------------------------------------------------------------------

    /**
     * Create and return the initial image on-screen for animating.
     */
    public final ImageItem createImageItem()
    {
        ImageItem ii = null;
        // Returns null when there are no frames; otherwise this item becomes the animation target.
        if (this.frames != null && this.frames.size() != 0)
        {
            Image img = (Image) frames.elementAt(0);
            ii = new ImageItem(null, img, Item.LAYOUT_DEFAULT, null);
            this.imageItem = ii;
        }
        return ii;
    } // createImageItem()

    //----------------------------------------------------------------------------

    /**
     * Start the animation thread.
     */
    public final void start()
    {
        // Must follow createImageItem() with frames present, because run() uses imageItem and
        // frames.size().
        this.worker = new Thread(this);
        // 4 is one below Thread.NORM_PRIORITY (5), so animation yields to other work.
        this.worker.setPriority(4);
        this.stopped = false;
        this.worker.start();
    } // start()

    //----------------------------------------------------------------------------

    /**
     * Thread loops, advancing animation frames and sleeping appropriate delay.
     */
    public final void run()
    {
        Image frame = null;
        // A thread that a later start() has replaced ends, too.
        while (!stopped && this.worker == Thread.currentThread())
        {
            frame = (Image) frames.elementAt(index);
            // A null frame leaves the previous image showing, but its delay still applies.
            if (frame != null)
            {
                this.imageItem.setImage(frame);
            }
            try
            {
                Thread.sleep(delays[index]);
            }
            catch (InterruptedException ie1)
            {
            }
            // Wraps around the loop; with 3 frames the order is 0, 1, 2, 0.
            index = (index + 1) % frames.size();
        } // loop
    } // run()

    //----------------------------------------------------------------------------

    /**
     * Signal the animation thread to stop.
     */
    public final void stop()
    {
        // Takes effect after the current sleep; index is kept, so a restart resumes at the same
        // frame.
        this.stopped = true;
    } // stop()

} // ImageAnimator
