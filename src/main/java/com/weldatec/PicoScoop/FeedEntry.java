/*
 * Holds one saved feed or category, with its record id, title, URL, folder flag and an int index;
 * getTitle() gives the name to show and sort by.
 */
package com.weldatec.PicoScoop;

final class FeedEntry
{
    protected int     recordId;
    protected String  title;
    protected String  url;
    protected boolean folder;
    protected int     index;

    public FeedEntry(int recordId, String title, String url, boolean folder, int index)
    {
        this.recordId = recordId;
        this.title = title;
        this.url = url;
        this.folder = folder;
        this.index = index;
    } // FeedEntry()

    /**
     * If the entry has no title (name), use its URL instead.
     */
    public final String getTitle()
    {
        String t = this.title;
        if (t == null || t.length() == 0)
        {
            t = this.url;
        }
        if (t == null || t.length() == 0)
        {
            t = "";
        }
        return t;
    } // getTitle()

} // FeedEntry
