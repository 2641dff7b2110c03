package com.weldatec.PicoScoop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * One level of the feed and category tree, kept in a RecordStore; it also sorts records with
 * folders first, then by title ignoring case.
 */
final class FeedStore implements RecordComparator
{
    Vector             entries;
    SimpleList         list;
    private boolean         hasFeeds;
    private boolean         hasFolders;
    private boolean         hasTitle;
    private final PicoScoop outer;
    private boolean         topLevel;
    private CommandListener listener;
    private String          name;
    private String          title;

    public FeedStore(PicoScoop outer, CommandListener listener, String name, String title, boolean top)
    {
        this.outer = outer;
        this.topLevel = top;
        this.listener = listener;
        this.name = name;
        this.title = title;
        // Without a title the name doubles as the list title, and hasTitle = false means no
        // default feeds are ever seeded.
        if (this.title == null)
        {
            this.title = this.name;
            this.hasTitle = false;
        }
        else
        {
            this.hasTitle = true;
        }
        this.entries = null;
        this.list = null;
        this.hasFeeds = false;
        this.hasFolders = false;
    } // FeedStore()

    //----------------------------------------------------------------------------

    /*
     * Calculate key for RecordStore management. A key containing a period (".")
     * that is too long for a RecordStore name (32 characters) is replaced by a
     * hash of its characters.
     */
    private static String hashKey(String key)
    {
        // Only long keys that contain a period are reduced to a number.
        int n = key.indexOf(".");
        if (n == -1 || key.length() <= 32)
        {
            // No period to worry about, or short enough, so use the key as is
            return key;
        }
        n = 0;
        int len = key.length();
        for (int i = 0; i < len; i++)
        {
            // Each character's code weighs by its place, so keys built from the same letters
            // differ.
            n = 31 * n + key.charAt(i);
        }
        return n + "";
    } // hashKey()

    //----------------------------------------------------------------------------

    private String storeName(String newName)
    {
        // store name is relative to its position in the hierarchy
        StringBuffer rs = null;
        // Joins the non-empty names on the category stack with "." and appends newName; the stack
        // ["Root"] with "News" gives "Root.News", which hashKey() then keeps or hashes.
        int len = outer.navStack.size();
        for (int i = 0; i < len; i++)
        {
            FeedStore parent = (FeedStore) outer.navStack.elementAt(i);
            if (parent.name != null && parent.name.length() != 0)
            {
                if (rs == null)
                {
                    rs = new StringBuffer();
                }
                else
                {
                    rs.append(".");
                }
                rs.append(parent.name);
            }
        }
        if (rs == null)
        {
            // Null when no category on the stack has a name; opening a store with it throws, and
            // callers catch that.
            return null;
        }
        if (newName != null)
        {
            rs.append("." + newName);
        }
        return hashKey(rs.toString());
    } // storeName()

    //----------------------------------------------------------------------------

    /** 
     * Move a RecordStore to a new name ...
     */
    private void copyStore(String oldName, String newName)
    {
        // Copying a store onto itself is a no-op.
        if (oldName.equals(newName))
        {
            return;
        }
        RecordStore fromStore = null;
        RecordStore toStore = null;
        RecordEnumeration enumeration = null;
        try
        {
            // The source must already exist; the target is created if it is missing.
            fromStore = RecordStore.openRecordStore(oldName, false);
            toStore = RecordStore.openRecordStore(newName, true);
            // Records are re-added in comparator order, so their ids in the target are new.
            enumeration = fromStore.enumerateRecords(null, this, false);
            byte[] data = null;
            int id;
            while (enumeration.hasNextElement())
            {
                id = enumeration.nextRecordId();
                data = fromStore.getRecord(id);
                toStore.addRecord(data, 0, data.length);
            }
            // A rename moves the feeds: once they are copied, the store under the old name goes.
            PicoScoop.closeRecords(enumeration, fromStore);
            fromStore = null;
            RecordStore.deleteRecordStore(oldName);
        }
        catch (Exception e)
        {
        }
        finally
        {
            PicoScoop.closeRecords(enumeration, fromStore);
            PicoScoop.closeRecords(null, toStore);
        }
    } // copyStore()

    //----------------------------------------------------------------------------

    /*
     * Save a feed or category to a RecordStore ...
     */
    void saveFeed(int depth, int recordId, String name, String title, String url,
                          boolean folder, String oldName)
    {
        RecordStore rs = null;
        byte[] data;
        try
        {
            // name selects the child store of the current category in which the record is saved.
            rs = RecordStore.openRecordStore(storeName(name), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            // Record layout: UTF title, UTF url, boolean folder, int depth; load() and compare()
            // read it in the same order. Null strings are stored as "".
            dataOut.writeUTF(((title == null) ? "" : title));
            dataOut.writeUTF(((url == null) ? "" : url));
            dataOut.writeBoolean(folder);
            dataOut.writeInt(depth);
            data = out.toByteArray();
            // A negative id adds a new record; any other id overwrites that record.
            if (recordId < 0)
            {
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                rs.setRecord(recordId, data, 0, data.length);
                // Overwriting also moves the child store from the old title's path to the new
                // title's path, so a renamed folder keeps its feeds.
                this.copyStore(this.storeName(oldName), this.storeName(title));
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            PicoScoop.closeRecords(null, rs);
        }
    } // saveFeed()

    //----------------------------------------------------------------------------

    /*
     * Delete a feed from a RecordStore ...
     */
    public final void deleteFeed(FeedEntry f)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(this.storeName(null), false);
            rs.deleteRecord(f.recordId);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            PicoScoop.closeRecords(null, rs);
        }

        if (f.folder)
        {
            try
            {
                // A folder's feeds live in a store named after its title, so that store is removed
                // as well.
                RecordStore.deleteRecordStore(this.storeName(f.title));
            }
            catch (Exception e)
            {
            }
        }
    } // deleteFeed()

    //----------------------------------------------------------------------------

    private void addDefaultFeeds()
    {
        // Each folder record goes into the current store, and its feeds go into the child store
        // named after the folder title.
        saveFeed(1, -1, null, "Top Stories", null, true, null);
        saveFeed(1, -1, "Top Stories", "CNN", "http://rss.cnn.com/rss/cnn_topstories.rss", false, null);
        saveFeed(1, -1, "Top Stories", "BBC", "http://feeds.bbci.co.uk/news/rss.xml", false, null);

        saveFeed(2, -1, null, "News", null, true, null);
        saveFeed(2, -1, "News", "CNN", "http://rss.cnn.com/rss/cnn_world.rss", false, null);
        saveFeed(2, -1, "News", "The Huffington Post", "http://www.huffingtonpost.com/feeds/verticals/world/index.xml", false, null);

        saveFeed(6, -1, null, "Technology", null, true, null);
        saveFeed(6, -1, "Technology", "CNN Tech", "http://rss.cnn.com/rss/cnn_tech.rss", false, null);
        saveFeed(6, -1, "Technology", "BBC Tech", "http://feeds.bbci.co.uk/news/technology/rss.xml", false, null);
        saveFeed(6, -1, "Technology", "Gizmodo", "http://feeds.gawker.com/gizmodo/full", false, null);
        saveFeed(6, -1, "Technology", "TechCrunch", "http://feeds.feedburner.com/TechCrunch/", false, null);

        saveFeed(5, -1, null, "Sports", null, true, null);
        saveFeed(5, -1, "Sports", "ESPN", "http://sports.espn.go.com/espn/rss/news", false, null);
        saveFeed(5, -1, "Sports", "Fox", "http://feeds.foxsports.com/feedout/syndicatedContent?categoryId=0", false, null);
    } // addDefaultFeeds()

    //----------------------------------------------------------------------------

    /**
     * Load category or feed list from a RecordStore,
     * and optionally show it.
     */
    public final void load(boolean seed, boolean show)
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        byte[] data;
        DataInputStream dataIn;
        // Flags and entries are reset on every load; the list is rebuilt only when it is to be
        // shown.
        this.hasFeeds = false;
        this.hasFolders = false;
        this.entries = new Vector();
        if (show)
        {
            this.list = new SimpleList(this.title, List.IMPLICIT);
        }
        try
        {
            rs = RecordStore.openRecordStore(this.storeName(null), false);
            re = rs.enumerateRecords(null, this, false);
            while (re.hasNextElement())
            {
                int id = re.nextRecordId();
                data = rs.getRecord(id);
                dataIn = new DataInputStream(new ByteArrayInputStream(data));
                // Fields are read in the order saveFeed() wrote them.
                FeedEntry entry = new FeedEntry(id, dataIn.readUTF(), dataIn.readUTF(), dataIn.readBoolean(), dataIn.readInt());
                this.hasFeeds = this.hasFeeds | !entry.folder;
                this.hasFolders = this.hasFolders | entry.folder;
                this.entries.addElement(entry);
                if (show)
                {
                    this.list.append(entry.getTitle(), (entry.folder) ? outer.folderIcon : null);
                }
            }
        }
        catch (RecordStoreNotFoundException dnf)
        {
            // First time, so load default feed set
            if (this.hasTitle && seed)
            {
                // Seeding happens only on the first load of a store that has a title; the reload
                // passes seed = false, so it cannot seed again.
                this.addDefaultFeeds();
                this.load(false, show);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            PicoScoop.closeRecords(re, rs);
        }

        if (show)
        {
            this.list.setCommandListener(listener);
            this.list.addCommand(PicoScoop.cmdBack);
            if (this.topLevel)
            {
                // At top level, so display categories and "Open" folder menu item
                this.list.addCommand(PicoScoop.cmdNewCategory);
                // Open, Edit and Delete are offered at top level only when at least one folder
                // exists.
                if (this.hasFolders)
                {
                    this.list.addCommand(PicoScoop.cmdOpen);
                    this.list.addCommand(PicoScoop.cmdEdit);
                    this.list.addCommand(PicoScoop.cmdDelete);
                }
            }
            else
            {
                // At feed level, so add Add and Edit menu items
                this.list.addCommand(PicoScoop.cmdAddFeed);
                // Edit and Delete are offered only when the list has entries.
                if (this.list.size() > 0)
                {
                    this.list.addCommand(PicoScoop.cmdEdit);
                    this.list.addCommand(PicoScoop.cmdDelete);
                }
            }
            PicoScoop.display.setCurrent(this.list);
        }
    } // load()

    //----------------------------------------------------------------------------

    /**
     * Compare two byte arrays containing FeedEntry records.
     * Used by RMS stores to sort the items less than, equal, or greater than comparison item.
     */
    public final int compare(byte[] obj1, byte[] obj2)
    {
        int rc;
        DataInputStream dataIn1 = new DataInputStream(new ByteArrayInputStream(obj1));
        DataInputStream dataIn2 = new DataInputStream(new ByteArrayInputStream(obj2));
        String title1 = null;
        String title2 = null;
        String url1 = null;
        String url2 = null;
        boolean folder1 = false;
        boolean folder2 = false;
        try
        {
            title1 = dataIn1.readUTF();
            url1 = dataIn1.readUTF();
            folder1 = dataIn1.readBoolean();
        }
        catch (Exception ex)
        {
        }
        try
        {
            title2 = dataIn2.readUTF();
            url2 = dataIn2.readUTF();
            folder2 = dataIn2.readBoolean();
        }
        catch (Exception ex)
        {
        }
        // Folders always sort before feeds.
        if (folder1 != folder2)
        {
            // First item is a folder?
            rc = (folder1 ? (RecordComparator.PRECEDES) : (RecordComparator.FOLLOWS));
        }
        else
        {
            if (folder1)
            {
                // Both items are folders, so just compare their titles
                rc = title1.toLowerCase().compareTo(title2.toLowerCase());
            }
            else
            {
                // Both items are feeds, so compare their titles, or their urls, if there is no title.
                FeedEntry entry1 = new FeedEntry(-1, title1, url1, false, -1);
                FeedEntry entry2 = new FeedEntry(-1, title2, url2, false, -1);
                // Feeds without a title sort by their URL, because getTitle() falls back to it.
                rc = entry1.getTitle().toLowerCase().compareTo(entry2.getTitle().toLowerCase());
            }
            // Maps the sign of compareTo onto the RMS constants PRECEDES (-1), EQUIVALENT (0) and
            // FOLLOWS (1).
            if (rc > 0)
            {
                rc = RecordComparator.FOLLOWS;
            }
            else if (rc < 0)
            {
                rc = RecordComparator.PRECEDES;
            }
            else
            {
                rc = RecordComparator.EQUIVALENT;
            }
        }
        try
        {
            dataIn1.close();
        }
        catch (IOException ex1)
        {
        }
        try
        {
            dataIn2.close();
        }
        catch (IOException ex2)
        {
        }
        return rc;
    } // compare()

} // FeedStore
