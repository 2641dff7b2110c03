package com.weldatec.PicoScoop;

import java.util.Vector;

import javax.microedition.lcdui.Form;

/**
 * State of one screen, built on its own new Form, along with its items, choices and running
 * animators.
 */
final class ScreenState
{

    protected Form    form;
    protected byte    kind;
    protected Vector  items;
    protected Vector  choices;
    protected Vector  animators;     // animating images on this screen
    protected String  subtitle;
    protected boolean rewriteUrls;
    protected byte    cacheMode;

    public ScreenState(String title, String subtitle, byte kind, boolean rewriteUrls, byte cacheMode)
    {
        this.form = new Form(title);
        this.items = new Vector();
        this.choices = new Vector();
        this.animators = new Vector();
        this.subtitle = subtitle;
        this.kind = kind;
        this.rewriteUrls = rewriteUrls;
        this.cacheMode = cacheMode;
    } // ScreenState()

    //----------------------------------------------------------------------------

    /**
     * If this screen contains animated images, stop them and
     * drop the list of animators.
     */
    public final void stopAnimators()
    {
        if (this.animators != null)
        {
            int len = this.animators.size();
            for (int i = 0; i < len; i++)
            {
                ImageAnimator animator = (ImageAnimator) this.animators.elementAt(i);
                // This only signals the thread to stop; it exits after its current frame delay.
                animator.stop();
            }
            // Later callers must handle a null list; a second call does nothing.
            this.animators = null; // no clients may use them now!
        }
    } // stopAnimators()

} // ScreenState
