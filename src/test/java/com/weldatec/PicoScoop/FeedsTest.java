/*
 * Drives the app through the emulated phone against a local site, checking both the screens and
 * the record stores behind them. startPhone serves the feeds and a directory of twelve, and
 * next(), choose() and enter() move on by command and wait for each new screen. Every test starts
 * where the one before ended: a and aa leave Home open, b to e work in the category Zeta, and f
 * leaves Misc Settings open for g to cancel.
 */
package com.weldatec.PicoScoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Feeds: categories, adding feeds by URL, search, top 10 and random 10, editing feeds, Misc.
 * The tests run in name order, each going on from what the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedsTest
{

    static Site site;
    /**
     * Directory titles in order, completed to twelve by startPhone; test d takes them as the
     * expected top 10 and as the pool for random 10.
     */
    static java.util.List<String> names = new ArrayList<String>(Arrays.asList("Front page", "Cat News", "Dog Daily"));

    @BeforeClass
    public static void startPhone() throws Exception
    {
        site = new Site();
        site.rss("/front.rss", "Front", "Front item", "a.html", "x");
        site.rss("/dogs.rss", "Dog Daily", "Puppy school opens", "b.html", "y");
        site.rss("/plain.rss", "Plain", "Plain item", "c.html", "z");
        // Written out in full to give the feed a description and an image URL, served below as a
        // PNG from the main resources.
        site.put("/cats.rss", "application/rss+xml", ("<rss><channel><title>Cat News</title><description>About Cat News</description>"
            + "<image><url>/cat.png</url></image><item><title>Cat item</title><link>d.html</link></item></channel></rss>").getBytes(), 0);
        site.put("/cat.png", "image/png", Files.readAllBytes(new File("src/main/resources/f.png").toPath()), 0);
        site.html("/page.html", "<html><body>No feed here</body></html>");
        // Only "Front page" gets a category, "Front", which test a finds as the sole category at
        // first; the entries led by "-" stay out of categories and are found through search, top
        // 10 and random 10.
        java.util.List<String> feeds = new ArrayList<String>(Arrays.asList("Front", "Front page", "/front.rss", "-", "Cat News", "/cats.rss",
                                                                            "-", "Dog Daily", "/dogs.rss"));
        // Nine more feeds make twelve, so top 10 has to leave two out and random 10 has to choose.
        for (int i = 4; i <= 12; i++)
        {
            feeds.addAll(Arrays.asList("-", "Feed " + i, "/plain.rss"));
            names.add("Feed " + i);
        }
        Phone.start(site.directory(feeds.toArray(new String[0])), true);
        Phone.page("Headlines");
    }

    private static java.util.List<String> strings(Displayable list)
    {
        java.util.List<String> strings = new ArrayList<String>();
        for (int i = 0; i < ((List) list).size(); i++)
        {
            strings.add(((List) list).getString(i));
        }
        return strings;
    }

    /** Choose a command, and wait for a new screen with this title. */
    private static Displayable next(String command, String title) throws Exception
    {
        // Keeping the current screen makes the wait need a different one; a command that lands on
        // a screen of the same title, such as Delete on Categories, would otherwise pass before
        // the app had acted.
        Displayable old = Phone.current();
        Phone.command(command);
        return Phone.waitFor("new screen " + title, d -> d != old && title.equals(d.getTitle()));
    }

    /** Select the list element text, then choose a command. */
    private static Displayable choose(String text, String command, String title) throws Exception
    {
        List list = (List) Phone.current();
        // indexOf gives -1 for a missing text and List.setSelectedIndex throws
        // IndexOutOfBoundsException for it, so the test fails right here.
        list.setSelectedIndex(strings(list).indexOf(text), true);
        return next(command, title);
    }

    private static Displayable openCategories() throws Exception
    {
        Phone.home();
        Phone.command("Settings");
        Phone.waitForTitle("Settings");
        return choose("Categories", "Select", "Categories");
    }

    /** The name of a category's record store, for a short category name. */
    private static String storeOf(String category)
    {
        return "PicoScoopb." + category;
    }

    /** Fill in the current form's first field, choose a command, and wait for the screen title. */
    private static Displayable enter(String text, String command, String title) throws Exception
    {
        ((TextField) ((Form) Phone.current()).get(0)).setString(text);
        return next(command, title);
    }

    @Test
    public void a_newCategoryCancelSaveOpenAndRenameKeepingItsFeeds() throws Exception
    {
        assertEquals(Arrays.asList("Front"), strings(openCategories()));
        next("New category", "New Category");
        assertEquals(Arrays.asList("Front"), strings(enter("Zeta", "Cancel", "Categories")));
        next("New category", "New Category");
        assertEquals(Arrays.asList("Front", "Zeta"), strings(enter("Zeta", "Save", "Categories")));
        assertTrue(strings(choose("Zeta", "Open", "Zeta")).isEmpty());
        next("Back", "Categories");
        choose("Front", "Edit", "Edit");
        // Renaming Front to Home sorts it again and keeps its feed, as the next lines check.
        assertEquals(Arrays.asList("Home", "Zeta"), strings(enter("Home", "Save", "Categories")));
        assertEquals(Arrays.asList("Front page"), strings(choose("Home", "Open", "Home")));

        // Record 1 of the store under the new name must hold the feed as FeedStore writes it:
        // title, full URL, not a folder, depth 1.
        RecordStore store = RecordStore.openRecordStore(storeOf("Home"), false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals("Front page", record.readUTF());
        assertEquals(site.url("/front.rss"), record.readUTF());
        assertFalse(record.readBoolean());
        assertEquals(1, record.readInt());
        store.closeRecordStore();
    }

    @Test
    public void aa_aNewCategoryUnderARenamedOnesOldNameOrAnotherOnesLettersIsEmpty() throws Exception
    {
        next("Back", "Categories");
        // "Front" is the renamed category's old name and "Mohe" has the same letters as "Home";
        // each new category must open empty, so nothing is left under the old name or read from
        // Home's store.
        for (String name : Arrays.asList("Front", "Mohe"))
        {
            next("New category", "New Category");
            enter(name, "Save", "Categories");
            assertTrue(strings(choose(name, "Open", name)).isEmpty());
            next("Back", "Categories");
            assertEquals(Arrays.asList("Home", "Zeta"), strings(choose(name, "Delete", "Categories")));
        }
        assertEquals(Arrays.asList("Front page"), strings(choose("Home", "Open", "Home")));
    }

    @Test
    public void b_addFeedByUrl() throws Exception
    {
        next("Back", "Categories");
        choose("Zeta", "Open", "Zeta");
        next("Add feed", "Add Feed");
        choose("RSS URL", "Select", "Enter RSS URL");
        // Each Error screen's Ok returns to the URL form, so the inputs can be tried in turn.
        assertEquals("Enter the URL of the RSS feed", Phone.texts(enter("", "Ok", "Error")).get(0));
        next("Ok", "Enter RSS URL");
        assertEquals("RSS feed could not be loaded", Phone.texts(enter(site.url("/page.html"), "Ok", "Error")).get(0));
        next("Ok", "Enter RSS URL");
        // A loaded feed is first shown under its channel title with its description; only Confirm
        // adds it to the open category.
        assertEquals(Arrays.asList("Feed Description\n", "About Dog Daily"), Phone.texts(enter(site.url("/dogs.rss"), "Ok", "Dog Daily")));
        assertEquals("RSS feed has been added successfully", Phone.texts(next("Confirm", "Info")).get(0));
        next("Ok", "Enter RSS URL");
        next("Back", "Add Feed");
        assertEquals(Arrays.asList("Dog Daily"), strings(next("Back", "Zeta")));
    }

    @Test
    public void c_keywordSearch() throws Exception
    {
        next("Add feed", "Add Feed");
        choose("Keyword search", "Select", "Keyword Search");
        // Blank input counts as no term at all.
        assertEquals("Enter at least one search term", Phone.texts(enter(" ", "Search", "Error")).get(0));
        next("Ok", "Keyword Search");
        assertTrue(Phone.texts(enter("zebra", "Search", "Info")).get(0).startsWith("Your search found no results."));
        next("Ok", "Keyword Search");
        // Matching ignores case, so "cat NEWS" finds Cat News.
        List results = (List) enter("cat NEWS", "Search", "Search Results");
        assertEquals(Arrays.asList("Cat News"), strings(results));
        // After the feed is added, this same results list must show a different image for it.
        Image found = results.getImage(0);
        choose("Cat News", "Select", "Cat News");
        next("Confirm", "Info");
        next("Ok", "Search Results");
        assertNotSame(found, results.getImage(0));
        next("Back", "Keyword Search");
        next("Back", "Add Feed");
        assertEquals(Arrays.asList("Cat News", "Dog Daily"), strings(next("Back", "Zeta")));
    }

    @Test
    public void d_top10AndRandom10() throws Exception
    {
        next("Add feed", "Add Feed");
        // Top 10 is the first ten directory entries in order, Front page to Feed 10.
        assertEquals(names.subList(0, 10), strings(choose("Top 10 Feeds", "Select", "Top 10 Feeds")));
        next("Back", "Add Feed");
        java.util.List<String> random = strings(choose("10 Random Feeds", "Select", "10 Random Feeds"));
        // Ten distinct titles, all from the directory; their order is not checked.
        assertEquals(10, new HashSet<String>(random).size());
        assertTrue(names.containsAll(random));
        next("Back", "Add Feed");
        next("Back", "Zeta");
    }

    @Test
    public void e_editAndDeleteFeedsThenRefreshAndDeleteTheCategory() throws Exception
    {
        // The URL sits in the second field; enter() sets the first, the title.
        Form edit = (Form) choose("Dog Daily", "Edit", "Edit");
        assertEquals(site.url("/dogs.rss"), ((TextField) edit.get(1)).getString());
        assertEquals(Arrays.asList("Cat News", "Dogs"), strings(enter("Dogs", "Save", "Zeta")));
        assertEquals(Arrays.asList("Dogs"), strings(choose("Cat News", "Delete", "Zeta")));
        // Zeta now holds only Dogs, served from /dogs.rss, so a refresh must show the category and
        // that feed's item; the texts serve as the failure message.
        java.util.List<String> headlines = Phone.texts(Phone.refresh());
        assertTrue(headlines.toString(), headlines.contains("Zeta") && headlines.contains("Puppy school opens"));

        openCategories();
        // The category's record store exists before the delete and is gone after it.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains(storeOf("Zeta")));
        assertEquals(Arrays.asList("Home"), strings(choose("Zeta", "Delete", "Categories")));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains(storeOf("Zeta")));
    }

    /** Settings > Misc, with its font size group and its options. */
    private static ChoiceGroup[] misc() throws Exception
    {
        Phone.home();
        Phone.command("Settings");
        Phone.waitForTitle("Settings");
        Form form = (Form) choose("Misc", "Select", "Misc Settings");
        return new ChoiceGroup[] { (ChoiceGroup) form.get(0), (ChoiceGroup) form.get(1) };
    }

    @Test
    public void f_miscSavedDroppedAndKeptAfterRestart() throws Exception
    {
        ChoiceGroup[] misc = misc();
        // Both differ from what the asserts below show before saving: font 1 and option 9 on.
        misc[0].setSelectedIndex(0, true);
        misc[1].setSelectedIndex(9, false);
        next("Cancel", "Settings");
        misc = misc();
        assertEquals(1, misc[0].getSelectedIndex());
        assertTrue(misc[1].isSelected(9));
        misc[0].setSelectedIndex(0, true);
        misc[1].setSelectedIndex(9, false);
        // Save, then Exit and Start, so the values read after the restart come from what was
        // stored.
        next("Save", "Settings");
        Phone.home();
        Phone.command("Exit");
        Phone.waitForTitle("Launcher");
        Phone.command("Start");
        Phone.page("Headlines");
        misc = misc();
        assertEquals(0, misc[0].getSelectedIndex());
        assertFalse(misc[1].isSelected(9));
    }

    @Test
    public void g_withNoCategoryRefreshAndStartEndOnEmptyHeadlines() throws Exception
    {
        // Test f ended on Misc Settings.
        next("Cancel", "Settings");
        openCategories();
        // Zeta went in test e, so deleting Home leaves no category at all.
        assertTrue(strings(choose("Home", "Delete", "Categories")).isEmpty());
        // Home's feed gave "Front item", which a refresh must no longer show.
        assertFalse(Phone.texts(Phone.refresh()).contains("Front item"));
        Phone.command("Exit");
        Phone.waitForTitle("Launcher");
        Phone.command("Start");
        Phone.page("Headlines");
        // A new start with no category still ends on Headlines with Settings offered.
        assertTrue(Phone.commands().contains("Settings"));
    }

} // FeedsTest
