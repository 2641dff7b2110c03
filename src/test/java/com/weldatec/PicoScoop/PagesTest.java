/*
 * Serves a front feed with an ordinary article, one delayed 4 s and one missing, a second feed of
 * ten items, and HTML pages with styled text, links of several kinds, a progress bar, images, a
 * script alert and an animated GIF. The tests check what the emulator shows and what is passed to
 * the platform. Before each test the platform request log is cleared and the phone backs out to
 * the headlines. Tests that change a Misc option set it back before they end, since the phone and
 * its settings are shared. phone is kept so a test can count the server's responses through
 * phone.server.
 */
package com.weldatec.PicoScoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages: articles, categories, paging, links and the page records, on pages this test serves.
 */
public class PagesTest
{

    static Site site;
    /**
     * Returned by Phone.start; nextWhereNoPageFollowsKeepsThePage reads its server's codes.
     */
    static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        site = new Site();
        site.rss("/front.rss", "Front", "Article one", "article.html", "The first article", "Slow article", "slow.html", "Takes a while",
                 "Broken article", "missing.html", "Is not there");
        // rss takes title, link and snippet triples, so ten items need 30 entries.
        String[] more = new String[30];
        for (int i = 0; i < 10; i++)
        {
            more[3 * i] = "More item " + i;
            more[3 * i + 1] = "m" + i + ".html";
            more[3 * i + 2] = "Snippet " + i;
        }
        // The first page shows items 0 to 7; items 8 and 9 fall on page 2.
        site.rss("/more.rss", "More", more);
        site.html("/article.html", "<html><head><title>Article One</title></head><body><h1>Big news</h1>"
            + "<p>Plain text <b>bold words</b> and <small>small print</small>.</p>"
            + "<p><a href=\"page2.html\">Second page</a> <a href=\"mailto:desk@example.org\">Write to us</a>"
            + " <a href=\"tel:+15550100\">Call us</a> <a href=\"/ad.html\" target=\"_blank\">Wide ad</a></p>"
            + "<progress value=\"30\" max=\"100\" title=\"Loaded\"></progress><img src=\"pic.png\">"
            + "<p><a href=\"script.html\">Script page</a> <a href=\"anim.html\">Animation</a> <a href=\"images.html\">Image links</a></p>"
            + "<p>Last line</p></body></html>");
        site.html("/images.html", "<html><head><title>Image links</title></head><body><a href=\"page2.html\"><img src=\"pic.png\"></a>"
            + "<a href=\"/ad.html\" target=\"_blank\"><img src=\"pic.png\"></a><a href=\"/doc.pdf\">A document</a></body></html>");
        site.put("/doc.pdf", "application/pdf", "%PDF-1.4".getBytes(), 0);
        site.html("/page2.html", "<html><head><title>Page Two</title></head><body><p>Second page text</p></body></html>");
        // Served after a while, as pages are: MicroEmulator shows a Displayable on its event thread
        // but an Alert at once, so an alert that came before the page was shown would be covered.
        site.put("/script.html", "text/html", ("<html><head><title>Script</title></head><body><p>Before</p>"
            + "<script>alert('Hello from the page')</script><p>After</p></body></html>").getBytes(), 500);
        site.html("/anim.html", "<html><head><title>Animated</title></head><body><img src=\"anim.gif\"></body></html>");
        // The 4000 ms delay gives stopWhileAPageLoads time to press Stop while loading.
        site.put("/slow.html", "text/html", "<html><head><title>Slow</title></head><body>Late</body></html>".getBytes(), 4000);
        // The cookie set here is expected in the Cookie header of the next page request.
        site.put("/pic.png", "image/png", Files.readAllBytes(new File("src/main/resources/f.png").toPath()), 0, "Set-Cookie", "visit=1");
        site.put("/anim.gif", "image/gif", Files.readAllBytes(new File("src/test/resources/anim.gif").toPath()), 0);
        // Two directory entries, so the headlines list both Front and More.
        phone = Phone.start(site.directory("Front", "Front page", "/front.rss", "More", "More news", "/more.rss"), true);
        Phone.page("Headlines");
    }

    @Before
    public void backToHeadlines() throws Exception
    {
        // Cleared so each test sees only the platform requests it caused.
        Phone.platformRequests.clear();
        Phone.home();
    }

    private static Form openArticle() throws Exception
    {
        Phone.select(Phone.item("Article one"));
        return Phone.page("Article One");
    }

    @Test
    public void articleShowsTextStylesProgressAndFollowsLinksAndBack() throws Exception
    {
        Form page = openArticle();
        List<String> texts = Phone.texts(page);
        // MicroEmulator 2.0.4 ignores StringItem fonts, so the styles themselves cannot be read back.
        assertEquals(Arrays.asList("Big news", "Plain text", "bold words", "and", "small print", "."), texts.subList(0, 6));
        assertTrue(texts.toString(), texts.contains("Last line"));
        // A mailto link gets no default command, so it cannot be selected, while an ordinary link
        // can.
        assertNull(Phone.command(Phone.item("Write to us")));
        assertNotNull(Phone.command(Phone.item("Second page")));
        // progress becomes a Gauge labelled with its title and holding its value, 30 of 100.
        Gauge gauge = (Gauge) Phone.item("Loaded");
        assertEquals(30, gauge.getValue());

        Phone.select(Phone.item("Second page"));
        assertTrue(Phone.texts(Phone.page("Page Two")).contains("Second page text"));
        Phone.command("Back");
        // Back shows the same Form instance, not a rebuilt one.
        assertEquals(page, Phone.page("Article One"));
    }

    @Test
    public void phoneAndWideLinksAreHandedToThePlatform() throws Exception
    {
        openArticle();
        Phone.select(Phone.item("Call us"));
        Phone.select(Phone.item("Wide ad"));
        // Both requests arrive through the emulator's message listener, so the test waits for
        // them.
        Phone.waitFor("two platform requests", d -> Phone.platformRequests.size() >= 2);
        assertTrue(Phone.platformRequests.contains("tel:+15550100"));
        // A target="_blank" link goes to the platform as an absolute URL.
        assertTrue(Phone.platformRequests.contains(site.url("/ad.html")));
    }

    @Test
    public void imageLinksAndContentThatIsNoPage() throws Exception
    {
        openArticle();
        Phone.select(Phone.item("Image links"));
        Form page = Phone.page("Image links");
        // The second item is the image wrapped in the _blank link.
        Phone.select(page.get(1));
        Phone.select(Phone.item("A document"));
        // A PDF is no page, so its URL goes to the platform.
        Phone.waitFor("two platform requests", d -> Phone.platformRequests.contains(site.url("/doc.pdf")));
        assertTrue(Phone.platformRequests.contains(site.url("/ad.html")));
        Phone.command("Back");
        // The first item is the image linked to page2.html.
        Phone.select(Phone.page("Image links").get(0));
        Phone.page("Page Two");
    }

    @Test
    public void categoryPagesWithNextCommandAndFirstPageLink() throws Exception
    {
        Phone.select(Phone.item("More"));
        Form first = Phone.page("More");
        assertTrue(Phone.texts(first).contains("Snippet 0"));
        assertTrue(Phone.texts(first).contains("More item 7"));
        // Eight items per page: item 7 is shown and item 8 is not.
        assertFalse(Phone.texts(first).contains("More item 8"));
        Phone.command("Next");
        // Later pages add " - page 2" and so on to the title.
        Form second = Phone.page("More - page 2");
        assertTrue(Phone.texts(second).contains("More item 9"));
        // The "First page" link leads back to the headlines.
        Phone.select(Phone.item("First page"));
        Phone.page("Headlines");
    }

    @Test
    public void nextWhereNoPageFollowsKeepsThePage() throws Exception
    {
        Phone.select(Phone.item("Front"));
        Form page = Phone.page("Front");
        // Front has only three items, so Next asks for a page that does not exist. The count lets
        // the test wait for that request before checking the screen.
        int asked = phone.server.codes().size();
        Phone.command("Next");
        Phone.waitFor("the request for the next page", d -> phone.server.codes().size() > asked);
        // Gives a late screen change time to appear before the check.
        Thread.sleep(1000);
        assertEquals(page, Phone.current());
    }

    @Test
    public void nextLinkOnTheHeadlines() throws Exception
    {
        // Next pages the last listing, which another test may have left on a category.
        assertFalse(Phone.texts(Phone.refresh()).contains("More item 5"));
        Phone.select(Phone.item("Next page"));
        assertTrue(Phone.texts(Phone.page("Headlines - page 2")).contains("More item 5"));
    }

    @Test
    public void stopWhileAPageLoads() throws Exception
    {
        Phone.select(Phone.item("Slow article"));
        // A ticker together with Stop marks the placeholder form shown while loading.
        Form loading = (Form) Phone.waitFor("loading page", d -> d.getTicker() != null && Phone.commands().contains("Stop"));
        long start = System.currentTimeMillis();
        Phone.command("Stop");
        // Stop must return well inside the 4 s delay.
        assertTrue(System.currentTimeMillis() - start < 2000);
        // The placeholder keeps the title "Article" and stays current with its ticker removed.
        assertEquals("Article", loading.getTitle());
        assertFalse(Phone.commands().contains("Stop"));
        assertNull(loading.getTicker());
        assertEquals(loading, Phone.current());
    }

    @Test
    public void aFailedPageShowsItsErrorAndKeepsIt() throws Exception
    {
        Phone.select(Phone.item("Broken article"));
        Form page = Phone.page("Article");
        // The error message is the first text on the page.
        assertTrue(Phone.texts(page).toString(), Phone.texts(page).get(0).startsWith("The page could not be loaded"));
        // The HTTP status also ends up in the saved settings.
        assertTrue(PicoScoop.settings.lastError.contains("404"));
    }

    @Test
    public void anAlertShowsOverThePageWithJavaScript() throws Exception
    {
        Phone.misc("JavaScript enabled", true);
        openArticle();
        Phone.select(Phone.item("Script page"));
        Alert alert = (Alert) Phone.waitFor("alert", d -> d instanceof Alert);
        assertEquals("Hello from the page", alert.getString());
        Phone.command("OK");
        // After OK the page shows with the text after the script.
        assertTrue(Phone.texts(Phone.page("Script")).contains("After"));
        Phone.misc("JavaScript enabled", false);
    }

    @Test
    public void imagesOnAndOff() throws Exception
    {
        assertTrue(hasImage(openArticle()));
        Phone.misc("Images enabled", false);
        // The headlines are refreshed after each switch before the article is opened again.
        Phone.refresh();
        assertFalse(hasImage(openArticle()));
        Phone.misc("Images enabled", true);
        Phone.refresh();
    }

    /**
     * Whether the form has any ImageItem; it takes Object so the result of openArticle can be
     * passed straight in.
     */
    private static boolean hasImage(Object form)
    {
        Form f = (Form) form;
        for (int i = 0; i < f.size(); i++)
        {
            if (f.get(i) instanceof ImageItem)
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void animatedGifAnimatesAndStopsWhenItsPageIsLeft() throws Exception
    {
        openArticle();
        Phone.select(Phone.item("Animation"));
        ImageItem item = (ImageItem) Phone.page("Animated").get(0);
        Image seen = item.getImage();
        // A new frame is a different Image object.
        Phone.waitFor("the next frame", d -> item.getImage() != seen);
        Phone.command("Back");
        Phone.page("Article One");
        // Lets a frame already in progress land before the last image is read.
        Thread.sleep(300);
        Image last = item.getImage();
        Thread.sleep(500);
        // Unchanged for 500 ms means the animation stopped once its page was left.
        assertEquals(last, item.getImage());
        assertNotEquals(null, last);
    }

    @Test
    public void topAndBottomCommandsOnlyWhenEnabled() throws Exception
    {
        // The headlines have no Top command by default.
        assertFalse(Phone.commands().contains("Top"));
        openArticle();
        // Nor does an article have Bottom until the option is on.
        assertFalse(Phone.commands().contains("Bottom"));
        Phone.misc("Enable 'top','bottom' commands", true);
        Form page = openArticle();
        // MicroEmulator 2.0.4's Display.setCurrentItem does nothing, so the move cannot be seen.
        Phone.command("Bottom");
        Phone.command("Top");
        // Top and Bottom keep the same page current.
        assertEquals(page, Phone.current());
        Phone.misc("Enable 'top','bottom' commands", false);
    }

    @Test
    public void firefoxIdentityAndCookiesFollowTheirSettings() throws Exception
    {
        // The first visit loads pic.png, which sets the cookie.
        openArticle();
        Phone.home();
        openArticle();
        // Each article open logs the page and then pic.png, so the second-last headers are the
        // page request's.
        String headers = site.headers.get(site.headers.size() - 2);
        // The cookie header is expected last.
        assertTrue(headers, headers.contains("Firefox") && headers.endsWith("visit=1"));
        Phone.misc("Identify as firefox", false);
        Phone.misc("Cookies enabled", false);
        openArticle();
        headers = site.headers.get(site.headers.size() - 2);
        // With both options off, neither the Firefox identity nor the cookie is sent.
        assertFalse(headers, headers.contains("Firefox") || headers.endsWith("visit=1"));
        Phone.misc("Identify as firefox", true);
        Phone.misc("Cookies enabled", true);
    }

} // PagesTest
