package com.weldatec.PicoScoop;

/**
 * User preferences with their defaults; the low bits of retries and selectedIndex decide whether
 * StyledChoiceGroup uses the base font.
 */
final class Settings
{

    protected boolean   offline    = false;
    protected boolean   autoStart  = false;
    protected boolean   dirty      = false;
    protected boolean   verbose    = false;
    protected boolean   reverse    = false;
    protected boolean   showDates  = true;
    protected boolean   enabled    = true;
    protected boolean   secure     = false;
    protected int       selectedIndex = 0;
    protected int       retries    = 0;
    protected byte      sortOrder  = 0;
    protected int       fontSize   = 1;
    protected boolean   showImages = true;

    protected boolean showSummaries = true;
    protected boolean useProxy = false;
    protected boolean wrap = true;
    protected boolean refreshing = false;
    protected boolean notify = true;
    protected String  lastError = "";

    protected String proxyHost = "";

    protected String[] sources;

    //----------------------------------------------------------------------------

    public Settings()
    {
        
    } //Settings()

} // Settings
