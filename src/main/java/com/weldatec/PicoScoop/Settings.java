/*
 * Preference fields with their starting values, read directly by other classes through
 * PicoScoop.settings. The constructor sets nothing, so a new instance starts from these
 * initializers.
 */
package com.weldatec.PicoScoop;

/**
 * User preferences with their defaults; the low bits of listFontFlags and firstRunFlags decide
 * whether StyledChoiceGroup uses the base font.
 */
final class Settings
{

    protected boolean   categoriesLoaded = false;
    protected boolean   gifSupported = false;
    protected boolean   topBottomCommands = false;
    protected boolean   jpegSupported = false;
    protected boolean   setFontEnabled = false;
    protected boolean   imagesEnabled = true;
    protected boolean   showSnippets = true;
    protected boolean   splashSaved = false;
    protected int       firstRunFlags = 0;
    protected int       listFontFlags = 0;
    /**
     * A byte, the same type as the cacheMode kept in each ScreenState.
     */
    protected byte      cacheMode  = 0;
    protected int       fontSize   = 1;
    protected boolean   identifyAsFirefox = true;

    protected boolean cookiesEnabled = true;
    protected boolean javaScriptEnabled = false;
    protected boolean animatedGifs = true;
    protected boolean touchscreen = false;
    protected boolean saveFormData = true;
    /**
     * Starts empty rather than null.
     */
    protected String  lastError = "";

    protected String serverLocale = "";

    /**
     * Not initialized, so it is null until set.
     */
    protected String[] contentTypes;

    //----------------------------------------------------------------------------

    public Settings()
    {
        
    } //Settings()

} // Settings
