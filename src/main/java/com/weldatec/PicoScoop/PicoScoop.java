/*
 * Runs a feed-reading MIDlet. startApp restores persisted settings and device properties, then
 * either shows a stored splash or starts a Worker to fetch one. Every network task follows one
 * order: startWorker creates a Worker, the send helpers write its parameters, and worker.start()
 * runs it. Results come back through onByte, which dispatches by code to openPage, showSearch,
 * loadCategories or the feed preview. Two shared stacks hold navigation state: pageStack keeps
 * ScreenState pages built from the worker's tagged records, and navStack keeps FeedStore category
 * lists. Both commandAction methods route input by comparing the screen, item or command against
 * these stored objects.
 */
package com.weldatec.PicoScoop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.weldatec.media.ContentEngine;

/**
 * Acts as the listener for every screen and item it creates. The Displayable form of commandAction
 * therefore has to tell screens apart by identity against the fields below, and the Item form
 * looks commands up in the entries of the top page.
 */
public class PicoScoop extends MIDlet implements ByteListener,
        CommandListener, ItemCommandListener {

    /**
     * Shared by the static helpers and set in startApp before any screen is shown.
     */
    static Display display;

    /**
     * The selected index of addFeedMenu decides where Back, Cancel and the alert screen return to:
     * 0 URL, 1 keyword search, 2 top feeds, 3 random feeds. It must still hold the path the user
     * took while resultsList, searchForm, urlForm or feedPreview is showing.
     */
    private SimpleList resultsList = null, addFeedMenu, settingsMenu;

    /**
     * Holds the feed URL for each row of resultsList at the same index. showSearch fills both
     * together and rejects the result when their sizes differ.
     */
    private Vector feedUrls = null;

    /**
     * Stack of FeedStore lists. Element 0 is the category root and later elements are lists opened
     * from it. newCategoryStack replaces it wholesale, and it is set to null when Back leaves the
     * root list.
     */
    Vector navStack = null;

    private Form feedPreview = null, searchForm = null, urlForm = null;

    private Form categoryForm = null, editForm = null, settingsForm = null;

    /**
     * Code given to the last showAlert call. When the alert form's command fires, commandAction
     * switches on it to choose the next screen and falls back to previousScreen.
     */
    private byte pendingCode;

    /**
     * Screen that was current when showAlert ran; it is restored for any alert code without its
     * own branch.
     */
    private Displayable previousScreen;

    /**
     * Rebuilt on each showAlert call, so commandAction recognises only the latest alert form.
     */
    private Form alertForm;

    private SplashCanvas splashCanvas = null;

    /**
     * Set by pauseApp. A non-null value makes startApp show this screen again instead of repeating
     * initialisation.
     */
    private Displayable pausedScreen = null;

    /**
     * Loaded from the JAR in startApp and left null when the resource is missing. defaultImage is
     * used for search results without a usable image, and feedIcon marks a result row once its
     * feed has been added.
     */
    private Image defaultImage = null, feedIcon = null;

    Image folderIcon;

    /**
     * History of ScreenState pages. Size 1 means the top page, which gets Settings, Exit and
     * Refresh instead of Back and Next. refreshFeeds starts a new vector.
     */
    private Vector pageStack;

    private boolean busy = false;

    /**
     * Created for a media record (code 14); the end-of-page cleanup in openPage checks for it so
     * that a playing player is not replaced by the page.
     */
    private MediaPlayerForm mediaPlayer;

    private String mediaUrl;

    public static TextBox inputBox = null;

    /**
     * Device details read in startApp. Each is replaced by an empty string when unavailable, so
     * later string use needs no null check. locale takes the saved server locale when one is set.
     */
    public static String jarSize = "", platform = null, profiles = null,
            configuration = null, locale = null, encoding = null;

    /**
     * Trimmed in startApp and set to null when blank.
     */
    private static String snapshotEncodings = null;

    public static String timeZone = null;

    /**
     * Reset to 0 by refreshFeeds before a fresh page history is built.
     */
    public static int nodeCount = 0;

    /**
     * An empty form made by showSplash when categories have not been downloaded yet. Any command
     * arriving for it starts the worker with code 45 to load them. It is null once categories are
     * stored.
     */
    protected static Form pendingForm = null;

    /**
     * Persisted as record 1 of the "PicoScoops" store. saveSettings writes the fields and startApp
     * reads them, both in one fixed order.
     */
    public static Settings settings;

    /**
     * Null when ContentEngine.getInstance throws ClassNotFoundException; passed to each
     * MediaPlayerForm.
     */
    public static ContentEngine engine = null;

    /**
     * Width of a space in baseFont. applyFonts recomputes it, and addSpacer uses it as the gap
     * between inline text items.
     */
    private static int baseCharWidth = 4;

    /**
     * Plain font at the chosen size. applyFonts derives the bold, italic and bold-italic variants
     * from its face.
     */
    public static Font baseFont;

    private static Font boldFont, italicFont, boldItalicFont;

    /**
     * Cleared only by the pendingForm branch of commandAction. The next startWorker call then
     * calls worker.resume() once and sets the flag back to true.
     */
    private boolean workerResumed = true;

    /**
     * Each startWorker call replaces this with a new Worker; the send and read helpers go to
     * whichever one is current.
     */
    private Worker worker = null;

    /**
     * Last URL passed to loadUrl, or the POST target of a form submit. It is handed to each new
     * Worker and used by openPage as the page title.
     */
    private String currentUrl;

    /**
     * Copied from the last startWorker call into each page that openPage creates, so links on that
     * page reuse them.
     */
    private boolean rewriteUrls;

    private byte cacheMode;

    /**
     * Shared Command instances. Every handler compares commands by identity, so these objects must
     * not be recreated. The numbers are menu priorities.
     */
    private static Command cmdRefresh = new Command("Refresh", Command.SCREEN,
            100), cmdNext = new Command("Next", Command.SCREEN, 2),
            cmdSave = new Command("Save", Command.SCREEN, 2),
            cmdSettings = new Command("Settings", Command.SCREEN, 2),
            cmdExit = new Command("Exit", "Quit", Command.EXIT, 99),
            cmdTop = new Command("Top", Command.SCREEN, 5),
            cmdBottom = new Command("Bottom", Command.SCREEN, 6),
            cmdSelect = new Command("Select", Command.SCREEN, 4);

    static final Command cmdOk = new Command("Ok", Command.OK, 2);

    private static Command cmdCancel = new Command("Cancel", Command.CANCEL, 2);

    static final Command cmdStop = new Command("Stop", Command.SCREEN, 1),
            cmdBack = new Command("Back", Command.BACK, 98);

    private static Command cmdSearch = new Command("Search", Command.SCREEN, 1);

    static final Command cmdOpen = new Command("Open", Command.SCREEN, 1),
            cmdEdit = new Command("Edit", Command.SCREEN, 11),
            cmdDelete = new Command("Delete", Command.SCREEN, 12),
            cmdAddFeed = new Command("Add feed", Command.SCREEN, 10),
            cmdNewCategory = new Command("New category", Command.SCREEN, 10);

    private static Command cmdConfirm = new Command("Confirm", Command.SCREEN, 1);

    /**
     * Releases an enumeration and then its store. It skips nulls and ignores any exception, so it
     * can be called from finally blocks with partly opened resources.
     */
    public static void closeRecords(RecordEnumeration e, RecordStore rs) {
        if (e != null) {
            try {
                e.destroy();
            } catch (Exception ex) {
            }
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Counts the selected elements of a choice group for the first pass of buildQuery. A null or
     * empty group, or a failing getSelectedFlags call, counts as 0.
     */
    private static int countSelected(StyledChoiceGroup sc) {
        if (sc == null) {
            return 0;
        }
        int c = sc.size();
        if (c == 0) {
            return 0;
        }
        boolean[] e = new boolean[c];
        try {
            return sc.getSelectedFlags(e);
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Builds a form-encoded string. ASCII letters and digits pass through, a space becomes '+',
     * and the listed reserved characters become %XX. A null input gives an empty string. Example:
     * "a b&c" becomes "a+b%26c".
     */
    private static String urlEncode(String data) {
        if (data == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            // We don't want to URL encode regular characters. These can be
            // filtered out quickly.
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')) {
                buf.append(c);
            } else {
                switch (c) {
                // special characters to be replaced according to URL Encoding
                // Standard
                case ' ':
                    buf.append("+");
                    break;
                case '!':
                    buf.append("%21");
                    break;
                case '#':
                    buf.append("%23");
                    break;
                case '$':
                    buf.append("%24");
                    break;
                case '&':
                    buf.append("%26");
                    break;
                case '\'':
                    buf.append("%27");
                    break;
                case '(':
                    buf.append("%28");
                    break;
                case ')':
                    buf.append("%29");
                    break;
                case '*':
                    buf.append("%2A");
                    break;
                case '+':
                    buf.append("%2B");
                    break;
                case ',':
                    buf.append("%2C");
                    break;
                case '/':
                    buf.append("%2F");
                    break;
                case ':':
                    buf.append("%3A");
                    break;
                case ';':
                    buf.append("%3B");
                    break;
                case '=':
                    buf.append("%3D");
                    break;
                case '?':
                    buf.append("%3F");
                    break;
                case '@':
                    buf.append("%40");
                    break;
                case '[':
                    buf.append("%5B");
                    break;
                case ']':
                    buf.append("%5D");
                    break;
                case '%':
                    buf.append("%25");
                    break;
                default:
                    // "-", "_", "." and "~" go as they are; any other character goes as the %XX
                    // escapes of its UTF-8 bytes, a surrogate pair as one character.
                    if ("-_.~".indexOf(c) != -1) {
                        buf.append(c);
                        break;
                    }
                    // A high surrogate followed by another character takes both chars, so the pair
                    // is encoded as one UTF-8 sequence. Setting i to end - 1 below makes the
                    // loop's i++ skip the second char.
                    int end = (c >= 0xD800 && c < 0xDC00 && i + 1 < data.length()) ? i + 2 : i + 1;
                    try {
                        byte[] bytes = data.substring(i, end).getBytes("UTF-8");
                        for (int j = 0; j < bytes.length; j++) {
                            // OR-ing with 0x100 forces three hex digits, and dropping the first
                            // leaves exactly two. Byte 0x0A gives "10a", then "0A". Example: 'é'
                            // encodes to the bytes C3 A9 and appends "%C3%A9".
                            buf.append('%').append(Integer.toHexString((bytes[j] & 0xFF) | 0x100).substring(1).toUpperCase());
                        }
                    } catch (IOException ex) {
                        // getBytes throws UnsupportedEncodingException, an IOException, when UTF-8
                        // is unavailable; the character is then appended unencoded.
                        buf.append(c);
                    }
                    i = end - 1;
                }
            }
        }
        return buf.toString();
    }

    /**
     * Appends name=value for every selected element of a choice entry, taking the name and value
     * from the entry's parallel arrays at the selected index. count is how many pairs buildQuery
     * still expects to write. Each selection decrements it, and '&' is added only while pairs
     * remain, so the last pair gets no trailing separator. Selections with an empty name, or with
     * an index past either array, are skipped but still decrement count. Returns the remaining
     * count.
     */
    private int appendChoices(StringBuffer buf, MenuEntry e, int count) {
        if (e == null) {
            return count;
        }
        // The entry's item is cast to StyledChoiceGroup, so only choice entries may be passed
        // here.
        StyledChoiceGroup cc = (StyledChoiceGroup) e.item;
        String[] c = e.names, v = e.values;
        if (cc == null) {
            return count;
        }
        int cc_len = cc.size();
        boolean[] cc_flags = new boolean[cc_len];
        // No selection leaves count unchanged, matching the 0 that countSelected gave for this
        // group.
        if (cc.getSelectedFlags(cc_flags) <= 0) {
            return count;
        }
        for (int i = 0; i < cc_len; i++) {
            if (cc_flags[i]) {
                if (i < c.length && i < v.length) {
                    String name = c[i];
                    if (name == null || name.length() == 0) {
                        count--;
                    } else {
                        String value = urlEncode(v[i]);
                        buf.append(name + "=" + value);
                        if (--count > 0) {
                            buf.append("&");
                        }
                    }
                } else {
                    count--;
                }
            }
        }
        return count;
    }

    /**
     * Shows a Form rather than an Alert, so it stays until Ok is pressed. Type 1, 2 and 3 pick the
     * titles Info, Warning and Error; anything else gets Alert. The code and the current screen
     * are stored for the alertForm branch of commandAction.
     */
    private void showAlert(byte code, byte type, String text) {
        previousScreen = display.getCurrent();
        pendingCode = code;
        String title = "Alert";
        if (type == 1) {
            title = "Info";
        } else if (type == 2) {
            title = "Warning";
        } else if (type == 3) {
            title = "Error";
        }
        alertForm = createForm(title);
        alertForm.append(text);
        alertForm.addCommand(cmdOk);
        alertForm.setCommandListener(this);
        display.setCurrent(alertForm);
    }

    /**
     * Builds the query string for one form group in two passes. The first pass counts the pairs
     * that will be written. The second appends them and decrements the count, so '&' goes only
     * between pairs. Types 1 and 2 read text fields, type 4 is a fixed value, type 3 is a submit
     * button and types 5 to 7 are choice groups. Example: a text field q holding "a b" plus a type
     * 4 pair lang=en give "q=a+b&lang=en". A node without children yields an empty string.
     */
    private String buildQuery(TreeNode n, MenuEntry e) {
        StringBuffer buf = new StringBuffer();
        Vector children = n.children;
        if (children == null) {
            return buf.toString();
        }
        int size = children.size();
        if (size <= 0) {
            return buf.toString();
        }
        int count = 0;
        for (int i = 0; i < size; i++) {
            MenuEntry m = (MenuEntry) children.elementAt(i);
            byte type = m.type;
            // Each text or fixed field yields exactly one pair, even when its value is empty.
            if (type == 1 || type == 2 || type == 4) {
                count++;
            } else if (type == 5 || type == 6 || type == 7) {
                // Choice groups contribute one pair per selected element.
                count += countSelected((StyledChoiceGroup) m.item);
            } else if (type == 3 && (e == null || e == m)
                    && (m.name != null && m.name.length() != 0)
                    && (m.value != null && m.value.length() != 0)) {
                // A submit button counts only when it is the pressed one (e), or when e is null as
                // in loadUrl, and only when it has both a name and a value. The second pass skips
                // buttons on the same tests, so the counts agree.
                count++;
            }
        }
        for (int i = 0; i < size; i++) {
            MenuEntry m = (MenuEntry) children.elementAt(i);
            byte type = m.type;
            if (type == 1 || type == 2 || type == 4 || type == 3) {
                String name = m.name;
                String value = null;
                if (type == 4 || type == 3) {
                    value = urlEncode(m.value);
                } else {
                    value = urlEncode(((TextField) m.item).getString());
                }
                // Buttons that fail these tests were never counted, so they are skipped without
                // touching count.
                if (type == 3) {
                    if (e != null && e != m) {
                        continue;
                    }
                    if (name == null || name.length() == 0) {
                        continue;
                    }
                    if (value == null || value.length() == 0) {
                        continue;
                    }
                    // A submit button sends its value as the parameter name.
                    String tmp = urlEncode(name);
                    // Example: a button with name "Go" and value "btn" produces "btn=Go".
                    name = value;
                    value = tmp;
                }
                buf.append(name + "=" + value);
                if (--count > 0) {
                    buf.append("&");
                }
            } else if (type == 5 || type == 6 || type == 7) {
                // The choice group appends its own pairs and returns the count still outstanding.
                count = appendChoices(buf, m, count);
            }
        }
        return buf.toString();
    }

    /**
     * Cuts the initial text to maxLength first, because TextField rejects initial text longer than
     * its maximum size with IllegalArgumentException. The layout puts the field on its own line at
     * full width.
     */
    private static TextField createTextField(String title, String iv,
            int maxLength, int constraints) {
        if (iv != null && iv.length() > maxLength) {
            iv = iv.substring(0, maxLength);
        }
        TextField tf = new TextField(title, iv, maxLength, constraints);
        tf.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND
                | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        return tf;
    }

    public static Form createForm(String title) {
        return new Form(title);
    }

    /**
     * Asks the media Manager which content types it supports over http. It lower-cases them in
     * place and sets the GIF and JPEG flags from their prefixes. Null entries are skipped, and a
     * null result leaves the flags unchanged.
     */
    private static void loadContentTypes() {
        settings.contentTypes = Manager.getSupportedContentTypes("http");
        if (settings.contentTypes == null) {
            return;
        }
        for (int i = 0; i < settings.contentTypes.length; i++) {
            if (settings.contentTypes[i] == null) {
                continue;
            }
            settings.contentTypes[i] = settings.contentTypes[i].toLowerCase();
            if (settings.contentTypes[i].startsWith("image/gif")) {
                settings.gifSupported = true;
            } else if (settings.contentTypes[i].startsWith("image/jpeg")
                    || settings.contentTypes[i].startsWith("image/jpg")) {
                settings.jpegSupported = true;
            }
        }
    }

    /**
     * Maps settings.fontSize 0, 1 and 2 to small, medium and large. Any other value leaves size at
     * 0, which is Font.SIZE_MEDIUM in MIDP. Must run after every change of fontSize, since
     * baseCharWidth and the three style fonts are derived here.
     */
    private static void applyFonts() {
        int size = 0;
        if (settings.fontSize == 0) {
            size = Font.SIZE_SMALL;
        } else if (settings.fontSize == 1) {
            size = Font.SIZE_MEDIUM;
        } else if (settings.fontSize == 2) {
            size = Font.SIZE_LARGE;
        }
        baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        // addSpacer sizes its gaps from this width, so it is refreshed with each font change.
        baseCharWidth = baseFont.charWidth(' ');
        boldFont = Font.getFont(baseFont.getFace(), Font.STYLE_BOLD, size);
        italicFont = Font.getFont(baseFont.getFace(), Font.STYLE_ITALIC, size);
        boldItalicFont = Font.getFont(baseFont.getFace(), Font.STYLE_BOLD
                | Font.STYLE_ITALIC, size);
    }

    /**
     * Serialises the settings into one byte record. The write order must stay identical to the
     * read order in startApp, and a new field has to go at the end of both; otherwise older
     * records would be read into the wrong fields.
     */
    public static void saveSettings() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(b);
        boolean r = true;
        try {
            outputStream.writeUTF(settings.lastError);
            outputStream.writeInt(settings.firstRunFlags);
            outputStream.writeInt(settings.listFontFlags);
            outputStream.writeBoolean(settings.identifyAsFirefox);
            outputStream.writeBoolean(settings.cookiesEnabled);
            outputStream.writeBoolean(settings.imagesEnabled);
            outputStream.writeByte(settings.cacheMode);
            outputStream.writeBoolean(settings.touchscreen);
            outputStream.writeBoolean(settings.saveFormData);
            outputStream.writeInt(settings.fontSize);
            outputStream.writeBoolean(settings.animatedGifs);
            outputStream.writeBoolean(settings.javaScriptEnabled);
            outputStream.writeBoolean(settings.splashSaved);
            outputStream.writeBoolean(settings.categoriesLoaded);
            outputStream.writeBoolean(settings.topBottomCommands);
            outputStream.writeBoolean(settings.setFontEnabled);
            outputStream.writeUTF(settings.serverLocale);
            outputStream.writeBoolean(settings.showSnippets);
            outputStream.flush();
        } catch (IOException ex) {
            r = false;
        }
        if (r) {
            RecordStore db = null;
            try {
                // Record 1 is updated in place. In a new store the record does not exist yet, so
                // addRecord creates it and gets ID 1 as the store's first record. Store errors are
                // ignored.
                db = RecordStore.openRecordStore("PicoScoops", true);
                byte[] data = b.toByteArray();
                try {
                    db.setRecord(1, data, 0, data.length);
                } catch (InvalidRecordIDException ignore) {
                    db.addRecord(data, 0, data.length);
                }
            } catch (RecordStoreException ex2) {
            } finally {
                closeRecords(null, db);
            }
        }

        // Runs even when writing failed, so a changed font size still takes effect for the
        // session.
        applyFonts();
    }

    /**
     * Reads the splash image from record 1 of the "PicoScoopl" store, using null when the store or
     * record is missing, and shows it on a SplashCanvas. pendingForm is set up first when the
     * categories still have to be downloaded.
     */
    private void showSplash() {
        RecordStore db = null;
        byte[] splash;
        try {
            db = RecordStore.openRecordStore("PicoScoopl", false);
            splash = db.getRecord(1);
        } catch (Exception ex) {
            splash = null;
        } finally {
            closeRecords(null, db);
        }
        if (!settings.categoriesLoaded) {
            pendingForm = createForm("");
        } else {
            pendingForm = null;
        }
        splashCanvas = new SplashCanvas(this, splash, null, this, cmdSelect);
        display.setCurrent(splashCanvas);
    }

    /**
     * Startup order matters. Display, images and device properties come first, then settings,
     * fonts and the content engine, and only then the splash or the worker that fetches it.
     */
    public void startApp() {
        // A resume after pauseApp only restores the screen; all static state from the first call
        // is kept.
        if (pausedScreen != null) {
            Display.getDisplay(this).setCurrent(pausedScreen);
            return;
        }

        display = Display.getDisplay(this);
        try {
            // A missing image leaves its field null; the code that uses these icons accepts null.
            defaultImage = Image.createImage("/ru.png");
        } catch (Exception e) {
        }

        try {
            feedIcon = Image.createImage("/rr.png");
        } catch (Exception e) {
        }

        try {
            folderIcon = Image.createImage("/f.png");
        } catch (Exception e) {
        }

        try {
            jarSize = getAppProperty("MIDlet-Jar-Size");
        } catch (Exception e) {
        }

        try {
            platform = System.getProperty("microedition.platform");
        } catch (Exception e) {
        }

        try {
            profiles = System.getProperty("microedition.profiles");
        } catch (Exception e) {
        }

        try {
            configuration = System.getProperty("microedition.configuration");
        } catch (Exception e) {
        }

        try {
            encoding = System.getProperty("microedition.encoding");
        } catch (Exception e) {
        }

        try {
            snapshotEncodings = System
                    .getProperty("video.snapshot.encodings");
        } catch (Exception e) {
        }

        if (snapshotEncodings != null) {
            snapshotEncodings = snapshotEncodings.trim();
            if (snapshotEncodings == null || snapshotEncodings.length() == 0) {
                snapshotEncodings = null;
            }
        }

        try {
            timeZone = TimeZone.getDefault().getID();
        } catch (Exception e) {
        }

        // Properties that could not be read become empty strings.
        if (platform == null) {
            platform = "";
        }

        if (profiles == null) {
            profiles = "";
        }

        if (encoding == null) {
            encoding = "";
        }

        if (configuration == null) {
            configuration = "";
        }

        if (timeZone == null) {
            timeZone = "";
        }

        if (jarSize == null) {
            jarSize = "";
        }

        settings = new Settings();
        RecordStore db = null;
        // Reading stops at the first failure, for example a missing store or a record shorter than
        // expected. Fields read so far keep their stored values, and the rest keep the defaults
        // from Settings.
        try {
            db = RecordStore.openRecordStore("PicoScoops", false);
            byte[] data = db.getRecord(1);
            DataInputStream inputStream = new DataInputStream(
                    new ByteArrayInputStream(data));
            settings.lastError = inputStream.readUTF();
            settings.firstRunFlags = inputStream.readInt();
            settings.listFontFlags = inputStream.readInt();
            settings.identifyAsFirefox = inputStream.readBoolean();
            settings.cookiesEnabled = inputStream.readBoolean();
            settings.imagesEnabled = inputStream.readBoolean();
            settings.cacheMode = inputStream.readByte();
            settings.touchscreen = inputStream.readBoolean();
            settings.saveFormData = inputStream.readBoolean();
            settings.fontSize = inputStream.readInt();
            settings.animatedGifs = inputStream.readBoolean();
            settings.javaScriptEnabled = inputStream.readBoolean();
            settings.splashSaved = inputStream.readBoolean();
            settings.categoriesLoaded = inputStream.readBoolean();
            settings.topBottomCommands = inputStream.readBoolean();
            settings.setFontEnabled = inputStream.readBoolean();
            settings.serverLocale = inputStream.readUTF();
            settings.showSnippets = inputStream.readBoolean();
        } catch (Exception e) {
        } finally {
            closeRecords(null, db);
            // loadContentTypes sits in finally, so the media flags are detected whether or not the
            // record could be read.
            loadContentTypes();
        }

        // A locale received from the server during category loading takes precedence over the
        // device locale. Because this runs only at startup, a newly saved server locale applies
        // from the next launch.
        if (settings.serverLocale == null || settings.serverLocale.length() == 0) {
            try {
                locale = System.getProperty("microedition.locale");
            } catch (Exception ex) {
            }

            if (locale == null) {
                locale = "";
            }
        } else {
            locale = settings.serverLocale;
        }

        applyFonts();
        try {
            // A ClassNotFoundException leaves engine null, and media playback receives that null.
            engine = ContentEngine.getInstance();
        } catch (ClassNotFoundException e) {
            engine = null;
        }
        // On first run bit 1 of firstRunFlags is set and saved, so the probe runs once. If setting
        // a font on a list element throws IndexOutOfBoundsException, bit 1 of listFontFlags is
        // set, and openPage then leaves the fonts of choice elements alone.
        if ((settings.firstRunFlags & 1) == 0) {
            // First run: check whether list elements accept their own font.
            settings.firstRunFlags |= 1;
            try {
                SimpleList l = new SimpleList("", List.IMPLICIT);
                display.setCurrent(l);
                l.setFont(l.append("", null), boldFont);
                l.append("", null);
            } catch (IndexOutOfBoundsException e) {
                settings.listFontFlags |= 1;
            }

            saveSettings();
        }

        // With a splash already stored it is shown straight away.
        if (settings.splashSaved) {
            showSplash();
            return;
        }
        // Otherwise the worker runs with code 31 on the "<PicoScoop>" URL, and onByte stores the
        // downloaded image before showing the splash. loadUrl must follow startWorker because it
        // writes to the new worker, and start comes last.
        startWorker((byte) 31, true, true, (byte) 0, "Initializing...");
        loadUrl("<PicoScoop>");
        worker.start();
    }

    /**
     * Remembers the visible screen so startApp can restore it instead of reinitialising.
     */
    public void pauseApp() {
        pausedScreen = Display.getDisplay(this).getCurrent();
    }

    /**
     * Persists settings whether or not the exit is unconditional.
     */
    public void destroyApp(boolean unconditional) {
        saveSettings();
    }

    private void loadUrl(String url) {
        currentUrl = url;
        sendString(url);
        if (url.startsWith("event://")) {
            if (pageStack == null || pageStack.isEmpty()) {
                sendInt(0);
                return;
            }
            ScreenState s = (ScreenState) pageStack.lastElement();
            if (s == null || s.choices == null) {
                sendInt(0);
                return;
            }
            int s_len = s.choices.size();
            sendInt(s_len);
            for (int i = 0; i < s_len; i++) {
                TreeNode n = (TreeNode) s.choices.elementAt(i);
                if (n == null || n.action == null || n.action.length() == 0) {
                    sendString("");
                } else {
                    sendString(n.action);
                }

                String query = buildQuery(n, null);
                if (query == null) {
                    query = "";
                }

                sendString(query);
            }
        }
    }

    /**
     * Replaces the worker and prepares it with the given code. Callers then write parameters with
     * the send helpers and finish with worker.start(). rewriteUrls and cacheMode are kept for the
     * ScreenState that openPage creates for the result.
     */
    private void startWorker(byte code, boolean refreshNow,
            boolean rewriteUrls, byte cacheMode, String statusLabel) {
        this.rewriteUrls = rewriteUrls;
        this.cacheMode = cacheMode;
        worker = new Worker();
        worker.setup(display, this, code, true, rewriteUrls, cacheMode, false,
                currentUrl, false, statusLabel);
        // This flag is cleared only after the pendingForm command; the worker is resumed once and
        // the flag is restored.
        if (!workerResumed) {
            workerResumed = true;
            worker.resume();
        }
        worker.begin();
    }

    private void sendString(String data) {
        worker.writeString(data);
    }

    private void sendBoolean(boolean data) {
        worker.writeBoolean(data);
    }

    private void sendInt(int data) {
        worker.writeInt(data);
    }

    private byte[] readBytes(int length) {
        return worker.readBytes(length);
    }

    /**
     * Asks the worker to stop and waits for its thread to end, so no old worker is still reading
     * or writing when a new one starts or the app exits. Does nothing before the first worker
     * exists.
     */
    private void stopWorker() {
        if (worker == null) {
            return;
        }
        worker.requestStop(true);
        try {
            worker.join();
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Handles commands on the form of the top page. Back pops a page only when at least two are
     * stacked, stopping the popped page's animations; on the first page it just stops the worker.
     * Stop ends loading and clears the ticker. Exit saves and destroys the MIDlet. Next fetches
     * with code 48, and Refresh rebuilds the category page.
     */
    private void handleNavCommand(Command c) {
        ScreenState s = null;
        if (pageStack != null && pageStack.size() > 0) {
            s = (ScreenState) pageStack.lastElement();
        }

        if (c == cmdBack) {
            stopWorker();
            if (pageStack.size() > 1) {
                pageStack.removeElement(s);
                s.stopAnimators();
                s = (ScreenState) pageStack.lastElement();
                display.setCurrent(s.form);
                return;
            }
        } else if (c == cmdStop) {
            stopWorker();
            s.form.removeCommand(cmdStop);
            s.form.setTicker(null);
        } else if (c == cmdSettings) {
            // The settings menu is rebuilt each time, and its Back returns to the top page's form.
            settingsMenu = new SimpleList("Settings", List.IMPLICIT);
            settingsMenu.append("Categories", null);
            settingsMenu.append("Misc", null);
            settingsMenu.setCommandListener(this);
            settingsMenu.addCommand(cmdBack);
            settingsMenu.addCommand(cmdSelect);
            display.setCurrent(settingsMenu);
        } else if (c == cmdExit) {
            stopWorker();
            saveSettings();
            notifyDestroyed();
        } else if (c == cmdTop || c == cmdBottom) {
            // Top and Bottom move focus to the first or last item of the page. If the display
            // refuses the item, the form itself is shown.
            if (s != null) {
                Item t = null;
                if (c == cmdTop) {
                    t = s.form.get(0);
                } else {
                    t = s.form.get(s.form.size() - 1);
                }
                try {
                    display.setCurrentItem(t);
                } catch (Exception e) {
                    display.setCurrent(s.form);
                    return;
                }
            }
        } else if (c == cmdNext) {
            startWorker((byte) 48, true, settings.imagesEnabled,
                    settings.cacheMode, null);
            sendBoolean(settings.showSnippets);
            worker.start();
        } else if (c == cmdRefresh) {
            refreshFeeds();
        }
    }

    /**
     * Compares the displayable with each stored screen in turn; the first match handles the
     * command and returns. Page forms and FeedStore lists are checked only after all of these.
     * Implicit list selection is accepted only on non-touchscreen devices, so touchscreen users
     * need the explicit Select command.
     */
    public void commandAction(Command c, Displayable displayable) {
        if (displayable == resultsList) {
            // Back returns along the path chosen in addFeedMenu. Search results go to the search
            // form, top and random lists go to the menu, and the URL path (index 0) has no results
            // list to leave.
            if (c == cmdBack) {
                switch (addFeedMenu.getSelectedIndex()) {
                case 0:
                    return;
                case 1:
                    display.setCurrent(searchForm);
                    return;
                case 2:
                case 3:
                    display.setCurrent(addFeedMenu);
                    return;
                }
                return;
            }
            // A selected row sends its feed URL with code 34, and the reply opens the feed preview
            // in onByte. The bounds check keeps rows without a matching URL from being sent.
            if ((c == cmdSelect || (c == List.SELECT_COMMAND && !settings.touchscreen))
                    && resultsList.getSelectedIndex() != -1
                    && feedUrls != null
                    && resultsList.getSelectedIndex() < feedUrls.size()) {
                startWorker((byte) 34, true, false, (byte) 0, null);
                int selectedPos = resultsList.getSelectedIndex();
                sendString((String) feedUrls.elementAt(selectedPos));
                worker.start();
                return;
            }
            return;
        }
        if (displayable == searchForm) {
            if (c == cmdBack) {
                display.setCurrent(addFeedMenu);
                return;
            }
            // Search terms are trimmed and must be non-empty. An empty query raises alert -72,
            // whose handler returns to the search form.
            if (c == cmdSearch) {
                String query = ((TextField) searchForm.get(0)).getString();
                if (query != null) {
                    query = query.trim();
                }
                if (query == null || query.length() == 0) {
                    showAlert((byte) -72, (byte) 3,
                            "Enter at least one search term");
                    return;
                }
                // The terms go to the worker already form-encoded, so spaces arrive as '+'.
                query = urlEncode(query);
                startWorker((byte) 35, true, false, (byte) 0, null);
                sendString(query);
                worker.start();
                return;
            }
            return;
        }
        if (displayable == feedPreview) {
            // Cancel goes back to the URL form or the results list, depending on the addFeedMenu
            // path.
            if (c == cmdCancel) {
                switch (addFeedMenu.getSelectedIndex()) {
                case 0:
                    display.setCurrent(urlForm);
                    return;
                case 1:
                case 2:
                case 3:
                    display.setCurrent(resultsList);
                    return;
                }
                return;
            }
            // Adds the previewed feed. The URL comes from the URL form or the selected result, the
            // title from the preview form, and the category from the entry selected in the root
            // list (navStack element 0).
            if (c == cmdConfirm) {
                String url = null;
                int d = -1;
                switch (addFeedMenu.getSelectedIndex()) {
                case 0:
                    url = ((TextField) urlForm.get(0)).getString();
                    break;
                case 1:
                case 2:
                case 3:
                    d = resultsList.getSelectedIndex();
                    url = (String) feedUrls.elementAt(d);
                    break;
                }

                String title = displayable.getTitle();
                FeedStore s = (FeedStore) navStack.elementAt(0);
                int index = s.list.getSelectedIndex();
                FeedEntry e = (FeedEntry) s.entries.elementAt(index);
                String category = e.title;
                FeedStore fv = (FeedStore) navStack.lastElement();
                // The stack is cut to the root while the root store saves the feed. Then the list
                // that was on top before is pushed back and reloaded without being shown, so the
                // new entry appears when the user returns to it.
                navStack.setSize(1);
                s.saveFeed(e.index, -1, category, title, url,
                        false, null);
                navStack.addElement(fv);
                fv.load(false, false);
                // A feed added from the results list gets feedIcon on its row to mark it as added.
                if (d != -1) {
                    resultsList.set(d, resultsList.getString(d), feedIcon);
                }

                showAlert((byte) -76, (byte) 1,
                        "RSS feed has been added successfully");
            }
            return;
        }

        if (displayable == urlForm) {
            if (c == cmdBack) {
                display.setCurrent(addFeedMenu);
                return;
            }
            // An empty URL raises alert -71; otherwise the URL is sent with code 34 to fetch a
            // preview.
            if (c == cmdOk) {
                String url = ((TextField) urlForm.get(0)).getString();
                if (url == null || url.length() == 0) {
                    showAlert((byte) -71, (byte) 3,
                            "Enter the URL of the RSS feed");
                    return;
                }
                startWorker((byte) 34, true, false, (byte) 0, null);
                sendString(url);
                worker.start();
                return;
            }
            return;
        }

        if (displayable == addFeedMenu) {
            if (c == cmdBack) {
                FeedStore s = (FeedStore) navStack.lastElement();
                // Back reloads the list that was open and shows it again.
                s.load(true, true);
                return;
            }
            // Any running worker is stopped before a new screen or fetch starts. Indexes 2 and 3
            // fetch the top and random feed lists with codes 36 and 37, which onByte hands to
            // showSearch.
            if (c == cmdSelect || (c == List.SELECT_COMMAND && !settings.touchscreen)) {
                int d = addFeedMenu.getSelectedIndex();
                if (d < 0) {
                    return;
                }
                stopWorker();
                if (d == 0) {
                    urlForm = createForm("Enter RSS URL");
                    urlForm.append(createTextField("URL: ", "http://", 1024,
                            TextField.URL));
                    urlForm.addCommand(cmdBack);
                    urlForm.addCommand(cmdOk);
                    urlForm.setCommandListener(this);
                    display.setCurrent(urlForm);
                    return;
                }
                if (d == 1) {
                    searchForm = createForm("Keyword Search");
                    searchForm.append(createTextField("Search words: ", null,
                            1024, TextField.ANY));
                    searchForm.addCommand(cmdBack);
                    searchForm.addCommand(cmdSearch);
                    searchForm.setCommandListener(this);
                    display.setCurrent(searchForm);
                    return;
                }
                if (d == 2) {
                    startWorker((byte) 36, true, false, (byte) 0, null);
                    worker.start();
                    return;
                }
                if (d == 3) {
                    startWorker((byte) 37, true, false, (byte) 0, null);
                    worker.start();
                    return;
                }
                return;
            }
            return;
        } else if (displayable == editForm) {
            // A stack of one means the root categories list is showing, so the entry being edited
            // is a category rather than a feed.
            boolean editingCategory = navStack.size() == 1;
            // Any command other than Save discards the edit. A feed keeps its record and gets the
            // new title and URL. A category rename passes the old title as the last argument.
            if (c == cmdSave) {
                FeedStore s = (FeedStore) navStack.lastElement();
                int index = s.list.getSelectedIndex();
                FeedEntry e = (FeedEntry) s.entries.elementAt(index);
                String title = ((TextField) editForm.get(0)).getString();
                if (!editingCategory) {
                    String url = ((TextField) editForm.get(1)).getString();
                    s.saveFeed(e.index, e.recordId, null, title,
                            url, false, title);
                } else {
                    s.saveFeed(e.index, e.recordId, null, title,
                            null, true, e.title);
                }
            }
            // Afterwards the category list is rebuilt and shown, or the open category list is
            // reloaded and shown.
            editForm = null;
            if (editingCategory) {
                newCategoryStack(this, true, true);
            } else {
                FeedStore s = (FeedStore) navStack.lastElement();
                s.load(true, true);
            }
            return;
        } else if (displayable == categoryForm) {
            if (c == cmdSave) {
                String title = ((TextField) categoryForm.get(0)).getString();
                // A blank name is ignored; the list is rebuilt either way.
                if (title != null && title.length() != 0) {
                    FeedStore s = (FeedStore) navStack.elementAt(0);
                    s.saveFeed(-1, -1, null, title, null, true,
                            null);
                }
            }
            categoryForm = null;
            newCategoryStack(this, true, true);
            return;
        } else if (displayable == settingsForm) {
            // The flag indexes must follow the label order of the options group built in the
            // settingsMenu branch below. Any other command leaves the settings unchanged.
            if (c == cmdSave) {
                StyledChoiceGroup group = (StyledChoiceGroup) settingsForm
                        .get(0);
                settings.fontSize = group.getSelectedIndex();
                StyledChoiceGroup cc = (StyledChoiceGroup) settingsForm
                        .get(1);
                // The array has one slot per option label; a new option needs a larger array as
                // well as a new index.
                boolean[] flags = new boolean[10];
                cc.getSelectedFlags(flags);
                settings.touchscreen = flags[0];
                settings.identifyAsFirefox = flags[1];
                settings.cookiesEnabled = flags[2];
                settings.imagesEnabled = flags[3];
                settings.topBottomCommands = flags[4];
                settings.saveFormData = flags[5];
                settings.animatedGifs = flags[6];
                settings.javaScriptEnabled = flags[7];
                settings.setFontEnabled = flags[8];
                settings.showSnippets = flags[9];
                saveSettings();
            }
            display.setCurrent(settingsMenu);
            return;
        } else if (displayable == settingsMenu) {
            if (c == cmdBack) {
                ScreenState s = (ScreenState) pageStack.lastElement();
                display.setCurrent(s.form);
                return;
            }
            if (c == cmdSelect || (c == List.SELECT_COMMAND && !settings.touchscreen)) {
                int index = settingsMenu.getSelectedIndex();
                // Index 0 opens the category lists with this MIDlet as their listener. Index 1
                // builds the Misc form from the current settings.
                if (index == 0) {
                    newCategoryStack(this, true, true);
                } else if (index == 1) {
                    settingsForm = createForm("Misc Settings");
                    StyledChoiceGroup group = new StyledChoiceGroup("Font size: ",
                            Choice.EXCLUSIVE, new String[] { "Small", "Medium",
                                    "Large" }, null);
                    group.setSelectedIndex(settings.fontSize, true);
                    settingsForm.append(group);
                    // The order of these labels defines the flag indexes read back when the form
                    // is saved.
                    StyledChoiceGroup cc = new StyledChoiceGroup(
                            "Viewing options", Choice.MULTIPLE, new String[] {
                                    "Device has touchscreen",
                                    "Identify as firefox",
                                    "Cookies enabled",
                                    "Images enabled",
                                    "Enable 'top','bottom' commands",
                                    "Save form data",
                                    "Show animated GIFs",
                                    "JavaScript enabled",
                                    "Enable 'Set font'",
                                    "Show article snippet" }, null);
                    cc.setSelectedIndex(0, settings.touchscreen);
                    cc.setSelectedIndex(1, settings.identifyAsFirefox);
                    cc.setSelectedIndex(2, settings.cookiesEnabled);
                    cc.setSelectedIndex(3, settings.imagesEnabled);
                    cc.setSelectedIndex(4, settings.topBottomCommands);
                    cc.setSelectedIndex(5, settings.saveFormData);
                    cc.setSelectedIndex(6, settings.animatedGifs);
                    cc.setSelectedIndex(7, settings.javaScriptEnabled);
                    cc.setSelectedIndex(8, settings.setFontEnabled);
                    cc.setSelectedIndex(9, settings.showSnippets);
                    settingsForm.append(cc);
                    settingsForm.addCommand(cmdCancel);
                    settingsForm.addCommand(cmdSave);
                    settingsForm.setCommandListener(this);
                    display.setCurrent(settingsForm);
                }
            }
            return;
        }

        else if (displayable == pendingForm) {
            // Clearing workerResumed makes startWorker resume the new worker before code 45
            // downloads the categories.
            workerResumed = false;
            startWorker((byte) 45, true, true, (byte) 0, null);
            worker.start();
            return;
        }

        else if (displayable == alertForm) {
            // Each code returns to the screen that led to the alert. Codes -71 and -72 go to their
            // input forms. Codes -70, -73 and -76 follow the addFeedMenu path. Codes 117 and 119
            // go to the top page. Others, such as 122, go to the screen saved by showAlert.
            switch (pendingCode) {
            case -71:
                display.setCurrent(urlForm);
                break;
            case -72:
                display.setCurrent(searchForm);
                break;
            case -70:
                int selectedPos = addFeedMenu.getSelectedIndex();
                if (selectedPos == 1) {
                    display.setCurrent(searchForm);
                } else {
                    display.setCurrent(addFeedMenu);
                }
                break;
            case -76:
                Displayable next = null;
                switch (addFeedMenu.getSelectedIndex()) {
                case 0:
                    next = urlForm;
                    break;
                case 1:
                case 2:
                case 3:
                    next = resultsList;
                    break;
                }

                display.setCurrent(next);
                break;
            case -73:
                switch (addFeedMenu.getSelectedIndex()) {
                case 0:
                    display.setCurrent(urlForm);
                    break;
                case 1:
                case 2:
                case 3:
                    display.setCurrent(resultsList);
                    break;
                }
                break;
            case 117:
            case 119:
                ScreenState s = (ScreenState) pageStack.lastElement();
                display.setCurrent(s.form);
                break;
            default:
                display.setCurrent(previousScreen);
                break;
            }
            return;
        }

        // Commands on the form of the top page go to handleNavCommand; otherwise the top FeedStore
        // list may own the displayable.
        boolean handledCommand = false;
        if (pageStack != null && pageStack.size() > 0
                && displayable == ((ScreenState) pageStack.lastElement()).form) {
            handledCommand = true;
            handleNavCommand(c);
        }

        if (!handledCommand && navStack != null && navStack.size() > 0) {
            FeedStore s = (FeedStore) navStack.lastElement();
            if (s.list == displayable) {
                int index = s.list.getSelectedIndex();
                FeedEntry e = null;
                if (index != -1) {
                    e = (FeedEntry) s.entries.elementAt(index);
                    // On non-touchscreen devices, selecting a row opens a folder or edits a feed.
                    if (c == List.SELECT_COMMAND && !settings.touchscreen) {
                        if (e.folder) {
                            c = cmdOpen;
                        } else {
                            c = cmdEdit;
                        }
                    }
                }
                // Back from the root clears navStack and returns to the settings menu. From a
                // deeper list it removes the top list and shows the root list at element 0.
                if (c == cmdBack) {
                    if (navStack.size() == 1) {
                        navStack = null;
                        display.setCurrent(settingsMenu);
                        return;
                    }
                    navStack.removeElement(s);
                    s = (FeedStore) navStack.elementAt(0);
                    display.setCurrent(s.list);
                    return;
                }
                if (c == cmdNewCategory) {
                    categoryForm = createForm("New Category");
                    categoryForm.append(createTextField("Name", null, 32,
                            TextField.ANY));
                    categoryForm.addCommand(cmdCancel);
                    categoryForm.addCommand(cmdSave);
                    categoryForm.setCommandListener(this);
                    display.setCurrent(categoryForm);
                    return;
                }
                // Deleting reloads the list so the entry disappears; a click without a selected
                // row does nothing.
                if (c == cmdDelete) {
                    if (e != null) {
                        s.deleteFeed(e);
                        s.load(true, true);
                        return;
                    }
                    return;
                }
                // Opening a folder pushes a FeedStore named after the entry's title and shows it.
                if (c == cmdOpen) {
                    FeedStore fv = new FeedStore(this, this, e.title, null,
                            false);
                    navStack.addElement(fv);
                    fv.load(true, true);
                    return;
                }
                if (c == cmdEdit) {
                    editForm = createForm("Edit");
                    editForm.append(createTextField("Name: ", e.title, 32,
                            TextField.ANY));
                    if (!e.folder) {
                        editForm.append(createTextField("Feed: ", e.url, 1024,
                                TextField.URL));
                    }
                    editForm.addCommand(cmdCancel);
                    editForm.addCommand(cmdSave);
                    editForm.setCommandListener(this);
                    display.setCurrent(editForm);
                    return;
                }
                // The menu is rebuilt each time. Its item order is what the addFeedMenu index
                // checks throughout commandAction rely on.
                if (c == cmdAddFeed) {
                    addFeedMenu = new SimpleList("Add Feed", List.IMPLICIT);
                    addFeedMenu.append("RSS URL", null);
                    addFeedMenu.append("Keyword search", null);
                    addFeedMenu.append("Top 10 Feeds", null);
                    addFeedMenu.append("10 Random Feeds", null);
                    addFeedMenu.addCommand(cmdBack);
                    addFeedMenu.addCommand(cmdSelect);
                    addFeedMenu.setCommandListener(this);
                    display.setCurrent(addFeedMenu);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Handles code 45. It reads the server locale, then repeated blocks of a category name, a feed
     * count and that many (index, title, URL) triples, storing each into the root store. The loop
     * has no exit of its own and ends only when a read throws. The catch then rebuilds the stack,
     * marks the categories as loaded, saves the settings and starts refreshFeeds.
     */
    private void loadCategories() {
        navStack = new Vector();
        FeedStore def = new FeedStore(this, null, "PicoScoopb",
                "Categories", false);
        navStack.addElement(def);
        try {
            settings.serverLocale = worker.readString();
            while (true) {
                String target = worker.readString();
                def.saveFeed(-1, -1, null, target, null, true,
                        null);
                int feeds = worker.readInt();
                for (int i = 0; i < feeds; i++) {
                    int index = worker.readInt();
                    String title = worker.readString();
                    String url = worker.readString();
                    def.saveFeed(index, -1, target, title, url,
                            false, null);
                }
            }
        } catch (Exception ex) {
            newCategoryStack(null, false, false);
            settings.categoriesLoaded = true;
            saveSettings();
            refreshFeeds();
            return;
        }
    }

    /**
     * Replaces navStack with a fresh root list of categories from the "PicoScoopb" store and loads
     * it, showing it only when show is true.
     */
    private FeedStore newCategoryStack(CommandListener viewListener,
            boolean topLevel, boolean show) {
        navStack = new Vector();
        FeedStore rootList = new FeedStore(this, viewListener, "PicoScoopb",
                "Categories", topLevel);
        navStack.addElement(rootList);
        rootList.load(true, show);
        return rootList;
    }



    /**
     * Sends the stored categories and feeds to a new worker with code 46, in the layout
     * loadCategories reads minus the locale. It sends the category count, then for each category
     * its name, its feed count, and an index, title and URL for each feed; an empty category gets
     * 0. Each category store is pushed onto navStack while it loads and removed after. pageStack
     * is reset first, so the resulting page becomes the top page.
     */
    public final void refreshFeeds() {
        FeedStore rootList = newCategoryStack(null, false, false);
        Vector folders = rootList.entries;
        pageStack = new Vector();
        nodeCount = 0;
        System.gc();
        startWorker((byte) 46, true, settings.imagesEnabled,
                settings.cacheMode, "Processing categories...");
        sendInt(folders.size());
        int folder_cnt = folders.size();
        for (int i = 0; i < folder_cnt; i++) {
            FeedEntry f = (FeedEntry) folders.elementAt(i);
            String category = f.title;
            if (category == null) {
                category = "";
            }
            sendString(category);
            FeedStore fv = new FeedStore(this, null, f.title, null, false);
            navStack.addElement(fv);
            fv.load(false, false);
            Vector feeds = fv.entries;
            if (feeds != null && feeds.size() > 0) {
                sendInt(feeds.size());
                int feeds_len = feeds.size();
                for (int j = 0; j < feeds_len; j++) {
                    FeedEntry e = (FeedEntry) feeds.elementAt(j);
                    sendInt(e.index);
                    String title = e.title;
                    if (title == null) {
                        title = "";
                    }
                    sendString(title);
                    String entryUrl = e.url;
                    if (entryUrl == null) {
                        entryUrl = "";
                    }
                    sendString(entryUrl);
                }
            } else {
                sendInt(0);
            }
            navStack.removeElement(fv);
        }
        worker.start();
    }

    /**
     * Reads an animated image: a frame count, then for each frame its delay and length-prefixed
     * bytes. A frame that cannot be decoded, including a zero-length one, is stored as null, so
     * frames and delays stay aligned. The animator is registered on the page so that Back can stop
     * it.
     */
    private ImageItem readImage(ScreenState s) {
        ImageAnimator a = new ImageAnimator();
        a.index = worker.readInt();
        a.delays = new int[a.index];
        a.frames = new Vector();
        for (int i = 0; i < a.index; i++) {
            a.delays[i] = worker.readInt();
            byte[] data = null;
            int frameLen = worker.readInt();
            if (frameLen > 0) {
                data = readBytes(frameLen);
            }
            Image frame = null;
            try {
                frame = Image.createImage(data, 0, frameLen);
            } catch (Exception ex) {
                frame = null;
            }

            a.frames.addElement(frame);
        }
        // index held the frame count while reading and now becomes the current frame, starting at
        // 0.
        a.index = 0;

        ImageItem imageItem = a.createImageItem();
        s.animators.addElement(a);
        a.start();
        return imageItem;
    }

    private void addLinkItem(int index, int p, ScreenState s) {
        int appearance = 0;
        if (index == settings.fontSize) {
            appearance = StringItem.PLAIN;
        } else {
            appearance = StringItem.HYPERLINK;
        }
        final StringItem linkItem = new StringItem(null, "A ", appearance);
        linkItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, p));
        Command linkCommand = new Command("Select link", Command.ITEM, 1);
        linkItem.addCommand(linkCommand);
        linkItem.setDefaultCommand(linkCommand);
        linkItem.setItemCommandListener(this);
        if (index == 0 && s.form.size() > 0) {
            linkItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
        }
        s.form.append(linkItem);
        s.items.addElement(new CommandEntry(linkCommand, linkItem,
                (byte) 23, "sf://" + index, null));
    }

    /**
     * Adds the three size links and the "(Set font)" label once per page when the setting is on.
     * Callers keep the returned flag, so later calls on the same page add nothing. With the
     * setting off the flag is returned unchanged.
     */
    private boolean addFontRow(ScreenState s, boolean wide) {
        if (settings.setFontEnabled && !wide) {
            wide = true;
            addLinkItem(0, Font.SIZE_SMALL, s);
            addLinkItem(1, Font.SIZE_MEDIUM, s);
            addLinkItem(2, Font.SIZE_LARGE, s);
            final StringItem fontItem = new StringItem(null, "(Set font)");
            fontItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
            s.form.append(fontItem);
        }

        return wide;
    }

    private void openPage(byte kind) {
        String title = null;
        if (kind == 5 || kind == 10) {
            if (currentUrl != null && currentUrl.startsWith("event://")) {
                title = "";
            } else {
                title = currentUrl;
            }
        } else if (kind == 46) {
            title = "Processing categories...";
        } else if (kind == 18) {
            title = "OCR Results";
        } else if (kind == 30) {
            title = "Tweet Results";
        }
        if (title == null) {
            title = "Article";
        }
        ScreenState s = new ScreenState(title, currentUrl, kind, rewriteUrls,
                cacheMode);
        pageStack.addElement(s);
        s.form.setCommandListener(this);
        // The first page gets Settings and Exit. Later pages get Back and Next and, when enabled,
        // Top and Bottom.
        if (pageStack.size() == 1) {
            s.form.addCommand(cmdSettings);
            s.form.addCommand(cmdExit);
        } else {
            s.form.addCommand(cmdBack);
            s.form.addCommand(cmdNext);
        }
        s.form.addCommand(cmdStop);
        if (settings.topBottomCommands && pageStack.size() > 1) {
            s.form.addCommand(cmdTop);
            s.form.addCommand(cmdBottom);
        }
        s.form.setTicker(new Ticker("Loading..."));
        display.setCurrent(s.form);
        // Form groups opened by code 10 wait here until code 12 closes them; fields attach to the
        // last one.
        Vector treeNodes = new Vector();
        try {
            // p asks for the next appended item to start a new line. linebreak records a trailing
            // newline and becomes p at the next record, so it affects the following item rather
            // than the current one. fontRow notes that the font links are already on the page.
            boolean p = false;
            boolean linebreak = false;
            String subtitle = null;
            boolean fontRow = false;
            // Page content arrives as tagged records until the worker's
            // stream ends.
            while (true) {
                if (linebreak) {
                    linebreak = false;
                    p = true;
                }
                try {
                    byte code = worker.readByte();
                    Item item = null;
                    Command cmd = null;
                    boolean wideLine = false;
                    // Every case must read its whole payload even when it shows nothing; otherwise
                    // the following records would be read out of step.
                    switch (code) {
                    // Text carries a style, a size step and the text. Leading newlines set p,
                    // trailing ones set linebreak, and spaces at both ends are dropped. Example:
                    // "\n Hello \n" becomes "Hello", starts a new line and makes the next item
                    // start one too.
                    case 1: {
                        byte style = worker.readByte();
                        byte index = worker.readByte();
                        String text = worker.readString();
                        while (text != null && text.length() != 0) {
                            char character = text.charAt(0);
                            if (character == '\n') {
                                p = true;
                                if (text.length() == 1) {
                                    text = null;
                                } else {
                                    text = text.substring(1);
                                }
                            } else if (character == ' ') {
                                if (text.length() == 1) {
                                    text = null;
                                } else {
                                    text = text.substring(1);
                                }
                            } else {
                                break;
                            }
                        }
                        while (text != null && text.length() != 0) {
                            final int limit = text.length();
                            final char character = text.charAt(limit - 1);
                            if (character == '\n') {
                                linebreak = true;
                                if (text.length() == 1) {
                                    text = null;
                                } else {
                                    text = text.substring(0, limit - 1);
                                }
                            } else if (character == ' ') {
                                if (text.length() == 1) {
                                    text = null;
                                } else {
                                    text = text.substring(0, limit - 1);
                                }
                            } else {
                                break;
                            }
                        }
                        if (text != null && text.length() != 0) {
                            addSpacer(s, p);
                            final StringItem t = new StringItem(null, text);
                            // Registered as type 11 with no command, so a font change can still
                            // find and restyle it.
                            s.items.addElement(new CommandEntry(null, t,
                                    (byte) 11, null, null));
                            applyFontStyle(t, style, index);
                            item = t;
                        }
                    }
                        break;

                    // For a static image the length-prefixed bytes come before the link and alt
                    // text; an animated image reads its frames after them. A wide image opens its
                    // link outside the app (type 3), and a narrow one with alt text loads it in
                    // the app (type 2); otherwise it gets no command. An image that fails to
                    // decode is dropped after its bytes were read.
                    case 3: {
                        final boolean animate = worker.readBoolean();
                        wideLine = worker.readBoolean();
                        byte[] backup = null;
                        String a_href = null;
                        String alt = null;
                        if (!animate) {
                            final int a_len = worker.readInt();
                            backup = readBytes(a_len);
                            a_href = worker.readString();
                            alt = worker.readString();
                        } else {
                            a_href = worker.readString();
                            alt = worker.readString();
                        }
                        if (animate) {
                            item = readImage(s);
                        } else {
                            try {
                                item = new ImageItem(null, Image.createImage(
                                        backup, 0, backup.length),
                                        Item.LAYOUT_DEFAULT, null);
                            } catch (Exception e) {
                                item = null;
                            }
                        }

                        if (item != null) {
                            if (wideLine) {
                                item.setLayout(item.getLayout()
                                        | Item.LAYOUT_NEWLINE_AFTER
                                        | Item.LAYOUT_2);
                                cmd = new Command("Open", Command.ITEM, 1);
                                s.items.addElement(new CommandEntry(cmd, item,
                                        (byte) 3, a_href, a_href));
                            } else if (alt != null && alt.length() != 0) {
                                // On the first page the command is labelled "Select"; on deeper
                                // pages it is "Select link".
                                if (pageStack.size() == 1) {
                                    cmd = new Command("Select", Command.ITEM, 3);
                                } else {
                                    cmd = new Command("Select link", Command.ITEM,
                                            3);
                                }
                                item.addCommand(cmd);
                                s.items.addElement(new CommandEntry(cmd, item,
                                        (byte) 2, a_href, alt));
                            }
                        }
                    }
                        break;

                    // A link carries a wide flag, text, URL, style and size step. Leading newlines
                    // set p, and trailing newlines or spaces are cut as for text. Empty text is
                    // replaced by the URL, and the record is skipped when both are empty.
                    case 4: {
                        wideLine = worker.readBoolean();
                        String value = worker.readString();
                        String url = worker.readString();
                        byte style = worker.readByte();
                        byte index = worker.readByte();
                        while (value != null && value.length() != 0
                                && value.charAt(0) == '\n') {
                            p = true;
                            if (value.length() == 1) {
                                value = null;
                            } else {
                                value = value.substring(1);
                            }
                        }
                        while (value != null && value.length() != 0) {
                            final int limit = value.length();
                            final char character = value.charAt(limit - 1);
                            if (character == '\n') {
                                linebreak = true;
                                if (value.length() == 1) {
                                    value = null;
                                } else {
                                    value = value.substring(0, limit - 1);
                                }
                            } else if (character == ' ') {
                                if (value.length() == 1) {
                                    value = null;
                                } else {
                                    value = value.substring(0, limit - 1);
                                }
                            } else {
                                break;
                            }
                        }
                        if (value == null || value.length() == 0) {
                            value = url;
                            if (url == null || value.length() == 0) {
                                break;
                            }
                        }
                        addSpacer(s, p);
                        // A mailto link with an address is shown plain and gets no command. The
                        // address needs at least two characters after the seven-character prefix
                        // and must be non-empty once trimmed. Other links open externally when
                        // wide (type 3) or in the app (type 2).
                        boolean isEmailLink = false;
                        if (!wideLine && url.startsWith("mailto:")) {
                            String email = url;
                            email = url != null && email.length() != 0 && email.length() >= 9 ? email.substring(7).trim() : null;
                            isEmailLink = email != null && email.length() != 0;
                        }
                        int linkStyle;
                        if (!isEmailLink) {
                            linkStyle = StringItem.HYPERLINK;
                        } else {
                            linkStyle = StringItem.PLAIN;
                        }
                        item = new StringItem(null, value, linkStyle);
                        if (wideLine) {
                            item.setLayout(Item.LAYOUT_2
                                    | Item.LAYOUT_NEWLINE_AFTER);
                        }
                        applyFontStyle((StringItem) item, style, index);
                        if (!isEmailLink) {
                            cmd = new Command("Select link", Command.ITEM, 1);
                            s.items.addElement(new CommandEntry(cmd, item,
                                    wideLine ? (byte) 3 : (byte) 2,
                                    url, url));
                        }
                    }
                        break;

                    // The heading becomes the form title and the base that code 21 appends to.
                    case 5: {
                        final String heading = worker.readString();
                        s.form.setTitle(heading);
                        subtitle = heading;
                    }
                        break;

                    // Error text from the worker is persisted as lastError; empty messages are
                    // ignored.
                    case 8: {
                        final String msg = worker.readString();
                        if (msg != null && msg.length() != 0) {
                            settings.lastError = msg;
                            saveSettings();
                        }
                    }
                        break;

                    // Asks the platform to handle the URL. Failure raises alert 122, which returns
                    // to the screen current at that moment.
                    case 9: {
                        final String url = worker.readString();
                        try {
                            platformRequest(url);
                        } catch (Exception ex) {
                            showAlert((byte) 122, (byte) 1,
                                    "Cannot display this URL");
                        }
                    }
                        break;

                    // Starts a form group with its target action and a POST flag; the group
                    // collects the following fields until code 12.
                    case 10: {
                        final TreeNode n = new TreeNode();
                        n.action = worker.readString();
                        n.post = worker.readBoolean();
                        treeNodes.addElement(n);
                        p = true;
                    }
                        break;

                    // A form field. A type 3 button with the image flag reads image bytes and a
                    // URL and nothing more. Other fields read a name (except choice types 5 and
                    // 7), then a value for type 4 or a count for the rest, then initial text.
                    // Buttons also read a value and an action, and type 1 reads a visibility flag.
                    case 11: {
                        byte fieldType = worker.readByte();
                        MenuEntry entry = null;
                        if (fieldType == 3) {
                            if (worker.readBoolean()) {
                                byte[] button = readBytes(worker.readInt());
                                String url = worker.readString();
                                entry = new MenuEntry(fieldType, button, url);
                            }
                        }
                        String[] values = null, names = null;
                        String value = null, name = null, snippet = null;
                        int itemCount = 0;
                        boolean visible = true;
                        if (entry == null) {
                            if (fieldType != 5 && fieldType != 7) {
                                name = worker.readString();
                            }
                            if (fieldType == 4) {
                                value = worker.readString();
                            } else {
                                itemCount = worker.readInt();
                            }
                            if (fieldType == 4) {
                                entry = new MenuEntry(fieldType, name, value);
                            } else if (fieldType != 5 && fieldType != 7) {
                                entry = new MenuEntry(fieldType, name, itemCount);
                            } else {
                                // Type 5 builds an exclusive group and type 7 a multiple one; each
                                // element reads a name, a value, a label and a selected flag.
                                int flags = fieldType == 5 ? ChoiceGroup.EXCLUSIVE
                                        : ChoiceGroup.MULTIPLE;
                                final StyledChoiceGroup cc = new StyledChoiceGroup(null,
                                        flags);
                                if (itemCount > 0) {
                                    names = new String[itemCount];
                                    values = new String[itemCount];
                                }

                                // The font row is placed before the first choice group, since such
                                // groups are appended without going through the text path.
                                fontRow = addFontRow(s, fontRow);
                                for (int i = 0; i < itemCount; i++) {
                                    names[i] = worker.readString();
                                    values[i] = worker.readString();
                                    final String disp_v = worker.readString();
                                    final int index = cc.append(disp_v, null);
                                    if (worker.readBoolean()) {
                                        cc.setSelectedIndex(index, true);
                                    }
                                    // Bit 1 set means the first-run probe found that this device
                                    // rejects fonts on list elements.
                                    if ((settings.listFontFlags & 1) == 0) {
                                        cc.setFont(index, baseFont);
                                    }
                                }
                                entry = new MenuEntry(fieldType, cc, names, values);
                            }
                            snippet = worker.readString();
                            if (snippet == null || snippet.length() == 0) {
                                snippet = null;
                            }
                            if (fieldType == 3) {
                                entry.value = worker.readString();
                                String text = worker.readString();
                                entry.action = text;
                            } else if (fieldType == 1) {
                                visible = worker.readBoolean();
                            }
                        }
                        // A field outside any group gets its own group, which is closed at once so
                        // a lone field can still be submitted.
                        boolean standalone = treeNodes.size() == 0;
                        if (standalone) {
                            treeNodes.addElement(new TreeNode());
                        }
                        TreeNode n = (TreeNode) treeNodes.lastElement();
                        n.children.addElement(entry);
                        // Text and password fields are appended here directly and registered with
                        // types 19 and 20. A hidden field (visible false) still takes part in the
                        // query. Submit buttons get a Submit command, and their type 4 entry holds
                        // the group id for the item handler. Choice groups are appended through
                        // item below, and type 4 values have no item.
                        switch (entry.type) {
                        case 1:
                        case 2:
                            entry.item = createTextField(null, snippet, entry.maxLength,
                                    entry.type == 2 ? TextField.PASSWORD
                                            : TextField.ANY);
                            if (visible) {
                                s.form.append(entry.item);
                            }
                            s.items.addElement(new CommandEntry(null,
                                    entry.item,
                                    entry.type == 1 ? (byte) 19 : (byte) 20,
                                    entry));
                            break;
                        case 3:
                            if (entry.image == null) {
                                StringItem button = new StringItem(null, entry.name,
                                        StringItem.BUTTON);
                                button.setFont(baseFont);
                                item = button;
                            } else {
                                try {
                                    item = new ImageItem(null, Image.createImage(
                                            entry.image, 0, entry.image.length),
                                            Item.LAYOUT_DEFAULT, "Submit");
                                } catch (Exception e) {
                                    item = null;
                                }
                            }
                            cmd = new Command("Submit", Command.ITEM, 1);
                            entry.command = cmd;
                            s.items.addElement(new CommandEntry(cmd, item,
                                    (byte) 4, null, Integer.toString(n.id)));
                            break;
                        case 5:
                        case 7:
                            item = entry.item;
                            break;
                        }
                        if (standalone) {
                            n = (TreeNode) treeNodes.lastElement();
                            treeNodes.removeElement(n);
                            s.choices.addElement(n);
                        }
                    }
                        break;

                    case 12: {
                        // Closes the innermost open group and makes it submittable; a stray close
                        // with no open group is ignored.
                        if (treeNodes.size() > 0) {
                            TreeNode n = (TreeNode) treeNodes.lastElement();
                            treeNodes.removeElement(n);
                            s.choices.addElement(n);
                        }
                    }
                        break;

                    // A phone link is shown as a hyperlink and is handed to the platform as type 6
                    // when selected.
                    case 13: {
                        final String phone = worker.readString();
                        final String phoneUrl = worker.readString();
                        StringItem phoneItem = new StringItem(null, phone,
                                StringItem.HYPERLINK);
                        phoneItem.setFont(baseFont);
                        item = phoneItem;
                        cmd = new Command("Phone", Command.ITEM, 1);
                        s.items.addElement(new CommandEntry(cmd, item,
                                (byte) 6, phoneUrl, phoneUrl));
                    }
                        break;

                    // The media player replaces the page on screen; if play() fails, the player is
                    // shut down at once.
                    case 14: {
                        mediaUrl = worker.readString();
                        s.form.setTitle(mediaUrl);
                        mediaPlayer = new MediaPlayerForm(display, mediaUrl,
                                s.form, true, engine, null);
                        mediaPlayer.setCommandListener(mediaPlayer);
                        display.setCurrent(mediaPlayer);
                        if (!mediaPlayer.play()) {
                            mediaPlayer.shutdown(false);
                        }
                    }
                        break;

                    // Payload read and discarded to keep the stream aligned.
                    case 15: {
                        worker.readString();
                    }
                        break;

                    // A choice list: every element shares one name and carries its own path as its
                    // value, stored as a type 6 entry. A count of 0 reads nothing more.
                    case 16: {
                        int count = worker.readInt();
                        if (count > 0) {
                            boolean multiple = worker.readBoolean();
                            String name = worker.readString();
                            StyledChoiceGroup cc = new StyledChoiceGroup(null,
                                    multiple ? Choice.MULTIPLE : Choice.EXCLUSIVE);
                            String[] arr = new String[count];
                            String[] paths = new String[count];
                            fontRow = addFontRow(s, fontRow);
                            for (int i = 0; i < count; i++) {
                                arr[i] = name;
                                String disp_v = worker.readString();
                                int index = cc.append(disp_v, null);
                                paths[i] = worker.readString();
                                if (worker.readBoolean()) {
                                    cc.setSelectedIndex(index, true);
                                }

                                if ((settings.listFontFlags & 1) == 0) {
                                    cc.setFont(index, baseFont);
                                }
                            }

                            MenuEntry cf = new MenuEntry((byte) 6,
                                    cc, arr, paths);
                            boolean standalone = treeNodes.size() == 0;
                            if (standalone) {
                                treeNodes.addElement(new TreeNode());
                            }
                            TreeNode n = (TreeNode) treeNodes.lastElement();
                            n.children.addElement(cf);
                            item = cc;
                            if (standalone) {
                                n = (TreeNode) treeNodes.lastElement();
                                treeNodes.removeElement(n);
                                s.choices.addElement(n);
                            }
                        }
                    }
                        break;

                    case 17: {
                        // Payload read and discarded to keep the stream aligned.
                        worker.readString();
                    }
                        break;

                    // A message record. A titled value other than 0 carries a summary after the
                    // text. While an Alert is already showing, the text is appended to it and the
                    // summary is still read; otherwise a new Alert waits for dismissal and then
                    // returns to the page.
                    case 20: {
                        final int titled = worker.readInt();
                        final String text = worker.readString();
                        if (display.getCurrent() instanceof Alert) {
                            Alert a = (Alert) display.getCurrent();
                            if (titled != 0) {
                                worker.readString();
                            }
                            a.setString(a.getString() + "\n" + text);
                        } else {
                            Alert a;
                            switch (titled) {
                            case 0:
                                a = new Alert(
                                        "Alert",
                                        text,
                                        null,
                                        AlertType.INFO);
                                break;
                            default:
                                final String summary = worker.readString();
                                a = new Alert(
                                        summary,
                                        text,
                                        null,
                                        AlertType.INFO);
                                break;
                            }
                            a.setTimeout(Alert.FOREVER);
                            display.setCurrent(a, s.form);
                            // Waits until the Alert is really current, so a following message
                            // record finds it through getCurrent and is merged into it.
                            while (display.getCurrent() != a) {
                                Thread.yield();
                                try {
                                    Thread.sleep(1);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                        break;

                    // A suffix for the title set by the last heading; it is ignored when no
                    // heading has arrived yet.
                    case 21: {
                        final String subtitleText = worker.readString();
                        if (subtitle != null) {
                            s.form.setTitle(subtitle + subtitleText);
                        }
                    }
                        break;

                    // A progress gauge that the user cannot change.
                    case 22: {
                        final String progressTitle = worker.readString();
                        final int maxValue = worker.readInt();
                        final int initialValue = worker.readInt();
                        item = new Gauge(progressTitle, false, maxValue, initialValue);
                    }
                        break;

                    }

                    // setDefaultCommand also adds the command to the item, which is why only some
                    // cases call addCommand themselves.
                    if (item != null && cmd != null) {
                        item.setDefaultCommand(cmd);
                        item.setItemCommandListener(this);
                    }
                    // A pending new-line request replaces the item's layout. Narrow text items get
                    // the font row first, so it appears above the first such item on the page.
                    if (item != null) {
                        if (p) {
                            p = false;
                            item.setLayout(Item.LAYOUT_2
                                    | Item.LAYOUT_NEWLINE_BEFORE);
                        }
                        if (item instanceof StringItem) {
                            if (wideLine) {
                                s.form.append(item);
                            } else {
                                StringItem stringItem = (StringItem) item;
                                final boolean wide = addFontRow(s, fontRow);
                                s.form.append(stringItem);
                                fontRow = wide;
                            }
                        } else {
                            s.form.append(item);
                        }
                    }
                    // Wide items are followed by an 8-pixel spacer that ends the line.
                    if (wideLine) {
                        Spacer spacer = new Spacer(1, 8);
                        spacer.setLayout(Item.LAYOUT_2
                                | Item.LAYOUT_NEWLINE_AFTER);
                        s.form.append(spacer);
                    }
                } catch (IllegalArgumentException ex) {
                }
            }
        } catch (Throwable e) {
            // The record loop ends only through a Throwable, such as the end of the worker's data
            // or a stop. An IllegalArgumentException from a single record, for example from bad
            // gauge values, was already skipped inside the loop. After an OutOfMemoryError, memory
            // is reclaimed before the cleanup.
            if (e instanceof OutOfMemoryError) {
                System.gc();
            }

            // Groups still open are closed so their fields can be submitted.
            while (treeNodes.size() > 0) {
                TreeNode n = (TreeNode) treeNodes.lastElement();
                treeNodes.removeElement(n);
                s.choices.addElement(n);
            }
            // A kind 5 page may lose the screen to another display during loading. It is brought
            // back only if the current screen is not the page, the media player or an Alert, and
            // only while the page is still on the stack, so a page left with Back stays hidden.
            if (s.kind == 5) {
                Displayable currentD = display.getCurrent();
                if (currentD != s.form && currentD != mediaPlayer && !(currentD instanceof Alert)) {
                    boolean onStack = true;
                    if (pageStack == null || pageStack.size() == 0) {
                        onStack = false;
                    } else {
                        boolean stillThere = false;
                        for (int i = 0; i < pageStack.size(); i++) {
                            if (s == pageStack.elementAt(i)) {
                                stillThere = true;
                                break;
                            }
                        }
                        if (!stillThere) {
                            onStack = false;
                        }
                    }
                    if (onStack) {
                        display.setCurrent(s.form);
                    }
                }
            }
            s.form.removeCommand(cmdStop);
            if (kind == 10
                    && "myinfo://".equals(currentUrl)) {
                s.form.addCommand(cmdOk);
            }
            if (pageStack.size() == 1) {
                s.form.addCommand(cmdRefresh);
            }
            s.form.setTicker(null);
            busy = false;
        }
    }

    /**
     * Reads (name, URL, length-prefixed image) results until a read throws IOException, filling
     * resultsList and feedUrls in step. Missing images, or images that fail to decode, use
     * defaultImage. An empty list or mismatched sizes raise alert -70.
     */
    private void showSearch(String name) {
        resultsList = new SimpleList(name, List.IMPLICIT);
        feedUrls = new Vector();
        try {
            while (true) {
                String feedName = worker.readString();
                String url = worker.readString();
                byte[] image = null;
                int imageLen = worker.readInt();
                if (imageLen > 0) {
                    image = readBytes(imageLen);
                }
                Image feedImage = null;
                if (image == null) {
                    feedImage = defaultImage;
                } else {
                    try {
                        feedImage = Image.createImage(image, 0,
                                imageLen);
                    } catch (Exception e) {
                        feedImage = defaultImage;
                    }
                }

                resultsList.append(feedName, feedImage);
                feedUrls.addElement(url);
            }
        } catch (IOException e) {
        }

        if (resultsList.size() <= 0
                || resultsList.size() != feedUrls.size()) {
            showAlert((byte) -70,
                    (byte) 1,
                    "Your search found no results. Try entering different search terms and trying again.");
            return;
        }

        resultsList.addCommand(cmdBack);
        resultsList.addCommand(cmdSelect);
        resultsList.setCommandListener(this);
        display.setCurrent(resultsList);
    }

    /**
     * Dispatches on the codes that this class passes to startWorker. Codes 5, 10, 32 and 46 build
     * a page, 31 stores a splash, 34 previews a feed, 35 to 37 list feeds and 45 loads categories.
     */
    public final void onByte(byte ev) {
        switch (ev) {
        case 47:
        case 48:
            // Codes 47 and 48 are turned into 32 and fall through, so they open article pages.
            ev = 32;
        case 5:
        case 10:
        case 32:
        case 46:
            openPage(ev);
            break;
        // Stores received splash bytes as a new record and marks them saved; a failed or empty
        // read skips the store, and showSplash runs in either case.
        case 31: {
            byte[] record = null;
            try {
                int recordLen = worker.readInt();
                if (recordLen > 0) {
                    record = readBytes(recordLen);
                }
            } catch (Exception e) {
            }

            if (record != null && record.length > 0) {
                RecordStore db = null;
                try {
                    db = RecordStore.openRecordStore("PicoScoopl",
                            true);
                    db.addRecord(record, 0, record.length);
                    settings.splashSaved = true;
                    saveSettings();
                } catch (Exception ex) {
                } finally {
                    closeRecords(null, db);
                }

            }

            showSplash();
        }
            break;
        // A false flag or a failed read raises alert -73. The image bytes are read and dropped. If
        // the description or name cannot be read, fixed text is used. The preview form's title,
        // the feed name, becomes the feed title on Confirm.
        case 34: {
            boolean success = false;
            try {
                success = worker.readBoolean();
            } catch (Exception ex) {
            }

            if (!success) {
                showAlert((byte) -73, (byte) 3,
                        "RSS feed could not be loaded");
                return;
            }

            String desc;
            String name;
            try {
                desc = worker.readString();
                name = worker.readString();

                int imageLen = worker.readInt();
                if (imageLen > 0) {
                    readBytes(imageLen);
                }
            }
            catch (Exception e) {
                desc = "RSS Feed is valid";
                name = "RSS Feed";
            }

            feedPreview = createForm(name);
            StringItem titleItem = new StringItem(null, "Feed Description\n");
            titleItem.setFont(Font.getFont(baseFont.getFace(),
                    Font.STYLE_BOLD, Font.SIZE_LARGE));
            titleItem.setLayout(Item.LAYOUT_NEWLINE_AFTER
                    | Item.LAYOUT_CENTER);
            feedPreview.append(titleItem);
            feedPreview.append(desc);
            feedPreview.addCommand(cmdCancel);
            feedPreview.addCommand(cmdConfirm);
            feedPreview.setCommandListener(this);
            display.setCurrent(feedPreview);
        }
            break;
        case 35:
            showSearch("Search Results");
            break;
        case 36:
            showSearch("Top 10 Feeds");
            break;
        case 37:
            showSearch("10 Random Feeds");
            break;
        case 45:
            loadCategories();
            break;
        }

    }

    /**
     * Finds the group child whose command is the pressed one, comparing by identity; returns null
     * when none matches.
     */
    private static MenuEntry findCommandField(Command c, TreeNode n) {
        if (n == null) {
            return null;
        }
        Vector children = n.children;
        if (children == null) {
            return null;
        }
        int size = children.size();
        if (size <= 0) {
            return null;
        }
        for (int i = 0; i < size; i++) {
            MenuEntry m = (MenuEntry) children.elementAt(i);
            if (c == m.command) {
                return m;
            }
        }

        return null;
    }

    /**
     * Adds a space-wide gap before inline text when all of these hold: the form's last item is
     * text ending in a visible character, no new line is requested, and that item does not end its
     * line. Example: "Hello" followed by the link "world" would otherwise read "Helloworld".
     */
    private static void addSpacer(ScreenState s, boolean line) {
        int lastI = 0;
        Item last = null;
        StringItem lastString = null;
        String lastText = null;
        if ((lastI = s.form.size()) > 0
                && (last = s.form.get(lastI - 1)) instanceof StringItem
                && (lastText = (lastString = (StringItem) last).getText()) != null
                && lastText.length() != 0
                && lastText.charAt(lastText.length() - 1) != ' ' && !line
                && (last.getLayout() & Item.LAYOUT_NEWLINE_AFTER) == 0) {
            s.form.append(new Spacer(baseCharWidth, 4));
        }
    }

    /**
     * Style 1 is bold, 2 italic and 3 bold italic; 0 or any other value is plain. All start at the
     * current base size. The size steps are clamped, so small cannot shrink and large cannot grow.
     * Example: a medium base with index 2 gives large.
     */
    private static void applyFontStyle(StringItem i, int style, int index) {
        Font font = baseFont;
        if (style == 1) {
            font = boldFont;
        } else if (style == 2) {
            font = italicFont;
        } else if (style == 3) {
            font = boldItalicFont;
        } else if (style == 0) {
            font = baseFont;
        }
        int fontSize = font.getSize();
        // index 1 makes the text one size smaller, index 2 one size larger
        if (index == 1) {
            if (fontSize == Font.SIZE_MEDIUM) {
                fontSize = Font.SIZE_SMALL;
            } else if (fontSize == Font.SIZE_LARGE) {
                fontSize = Font.SIZE_MEDIUM;
            }
        } else if (index == 2) {
            if (fontSize == Font.SIZE_MEDIUM) {
                fontSize = Font.SIZE_LARGE;
            } else if (fontSize == Font.SIZE_SMALL) {
                fontSize = Font.SIZE_MEDIUM;
            }
        }
        i.setFont(Font.getFont(font.getFace(), font.getStyle(),
                fontSize));
    }

    /**
     * True when the item at start is the "(Set font)" label written by addFontRow; false for an
     * empty range.
     */
    private static boolean hasFontRow(ScreenState s, int start, int end) {
        if (start >= end) {
            return false;
        }
        Item i = s.form.get(start);
        if (!(i instanceof StringItem)) {
            return false;
        }
        return "(Set font)".equals(((StringItem) i).getText());
    }

    /**
     * Finds the entry on the top page whose command was pressed and acts on its type; the loop
     * stops after the first match. Every action except a font change stops the worker first.
     * Rewrite and cache settings come from the page, not from the last fetch.
     */
    public void commandAction(final Command c, final Item i) {
        ScreenState s = (ScreenState) pageStack.lastElement();
        if (s.items == null) {
            return;
        }
        boolean executed = false;
        for (int count = 0; count < s.items.size()
                && executed == false; count++) {
            CommandEntry e = (CommandEntry) s.items.elementAt(count);
            if (c == e.command) {
                executed = true;
                if (e.type != 23) {
                    stopWorker();
                }
                boolean rewriteUrls = s.rewriteUrls;
                byte cacheMode = s.cacheMode;
                if (e.type == 2) {
                    if (e.url.startsWith("hl:")) {
                        startWorker((byte) 32, true, rewriteUrls,
                                cacheMode, null);
                        sendString("");
                        loadUrl(e.url.substring(3));
                        worker.start();
                    } else if (e.url.startsWith("hc:")) {
                        String target = e.url.substring(3);
                        startWorker((byte) 47,
                                true,
                                settings.imagesEnabled,
                                settings.cacheMode,
                                null);
                        sendString(target);
                        sendBoolean(settings.showSnippets);
                        worker.start();
                    } else if (e.url.equals("nexta://")) {
                        handleNavCommand(cmdNext);
                    } else if (e.url.equals("firsta://")) {
                        // Cutting the stack to two pages and pressing Back on the second leaves
                        // exactly the first page.
                        pageStack.setSize(2);
                        s = (ScreenState) pageStack.lastElement();
                        System.gc();
                        commandAction(cmdBack, s.form);
                    } else {
                        startWorker((byte) 5, true, rewriteUrls,
                                cacheMode, null);
                        loadUrl(e.url);
                        worker.start();
                    }
                } else if (e.type == 3) {
                    // Wide links and images open outside the app; a refusal returns through alert
                    // 117 to the top page.
                    try {
                        platformRequest(e.url);
                    } catch (Exception ex) {
                        showAlert((byte) 117, (byte) 1,
                                "Opening this advertisement was cancelled");
                    }
                } else if (e.type == 6) {
                    try {
                        platformRequest(e.url);
                    } catch (Exception ex) {
                        showAlert((byte) 119, (byte) 3,
                                "Unable to place this phone call");
                    }
                } else {
                    // Submit: the group is found by the id stored with the button.
                    if (e.type == 4) {
                        TreeNode n = null;
                        Vector nodes = s.choices;
                        Enumeration elements = nodes.elements();
                        while (elements.hasMoreElements()) {
                            TreeNode d = (TreeNode) elements
                                    .nextElement();
                            final String string = d.id + "";
                            if (e.url.equals(string)) {
                                n = d;
                                break;
                            }
                        }
                        if (n != null) {
                            MenuEntry m = findCommandField(c, n);
                            // A button with its own action loads that URL directly; continue then
                            // ends the loop, since a match was found.
                            if (m != null && m.action != null
                                    && m.action.length() != 0) {
                                startWorker((byte) 5, true, rewriteUrls,
                                        cacheMode, null);
                                loadUrl(m.action);
                                worker.start();
                                continue;
                            }
                            // Otherwise the query includes only the pressed button. The target is
                            // the group's action or, without one, the page's subtitle. GET appends
                            // "?" and the query when it is non-empty.
                            String query = buildQuery(n, m);
                            String url = n.action;
                            if (url == null || url.length() == 0) {
                                url = s.subtitle;
                            }
                            if (!n.post) {
                                StringBuffer targetUrl = new StringBuffer(
                                        url);
                                if (query != null && query.length() != 0) {
                                    targetUrl.append("?" + query);
                                }
                                startWorker((byte) 5, true, rewriteUrls,
                                        cacheMode, null);
                                loadUrl(targetUrl.toString());
                                worker.start();
                            } else {
                                // POST sends the URL and the query separately with code 10 and
                                // sets currentUrl for the page title.
                                startWorker((byte) 10, true, rewriteUrls,
                                        cacheMode, null);
                                sendString(url);
                                if (query == null) {
                                    query = "";
                                }
                                currentUrl = url;
                                sendString(query);
                                worker.start();
                            }
                        }
                    } else {
                        final String fontUrl;
                        // A font link: the last character is parsed as the new size index; an
                        // unparsable digit keeps the current size.
                        if (e.type == 23 && (fontUrl = (String) e.data) != null
                                && fontUrl.length() == 6) {
                            int newFont = settings.fontSize;
                            try {
                                newFont = Integer.parseInt(fontUrl.charAt(5) + "");
                            } catch (Exception ex) {
                            }
                            // A change is applied, saved and then pushed to the items already on
                            // the page.
                            if (settings.fontSize != newFont) {
                                final int lastFont = settings.fontSize;
                                settings.fontSize = newFont;
                                applyFonts();
                                saveSettings();
                                int itemCount = s.form.size();
                                int count2 = 0;
                                for (int x = 0; x < itemCount; x++) {
                                    Item t = s.form.get(x);
                                    if (t instanceof ChoiceGroup) {
                                        ChoiceGroup cc = (ChoiceGroup) t;
                                        int cc_len = cc.size();
                                        if (cc_len > 0) {
                                            // Choice groups keep the face and style of their first
                                            // element, and all their elements take the new size.
                                            final Font base_font = cc.getFont(0);
                                            final Font cc_font = Font.getFont(base_font.getFace(),
                                                            base_font.getStyle(),
                                                            newFont == 0
                                                                    ? Font.SIZE_SMALL
                                                                    : newFont == 1
                                                                            ? Font.SIZE_MEDIUM
                                                                            : Font.SIZE_LARGE);
                                            for (int l = 0; l < cc_len; l++) {
                                                cc.setFont(l, cc_font);
                                            }
                                        }
                                    } else if (t instanceof StringItem) {
                                        StringItem ti = (StringItem) t;
                                        // The three "A " links followed within three items by
                                        // "(Set font)" keep their fixed sizes, so the row still
                                        // shows small, medium and large.
                                        if (count2 < 3 && "A ".equals(ti.getText())) {
                                            // Skip the "A " links that belong to a font row.
                                            final boolean hasFontRow,
                                                    hasFontRow_a =
                                                x + 1 < itemCount
                                                        && hasFontRow(s, x + 1, itemCount),
                                                    hasFontRow_b =
                                                x + 2 < itemCount
                                                        && hasFontRow(s, x + 2, itemCount),
                                                    hasFontRow_c =
                                                x + 3 < itemCount
                                                        && hasFontRow(s, x + 3, itemCount);
                                            hasFontRow = hasFontRow_a || hasFontRow_b || hasFontRow_c;
                                            if (hasFontRow) {
                                                count2++;
                                                continue;
                                            }
                                        }
                                        // The item's relative size is rebuilt from its current
                                        // size and the old base: 0 means the same as the base, 1
                                        // one step smaller, 2 one step larger. Example: under an
                                        // old medium base a small item gets 1, and under a new
                                        // large base it becomes medium.
                                        Font font = ti.getFont();
                                        int style = font.getStyle(), index = 0;
                                        int styleCode = style == (Font.STYLE_BOLD | Font.STYLE_ITALIC)
                                                ? 3
                                                : style == Font.STYLE_BOLD
                                                        ? 1
                                                        : style == Font.STYLE_ITALIC
                                                                ? 2
                                                                : 0;
                                        final int size = font.getSize();
                                        switch (size) {
                                        case Font.SIZE_MEDIUM:
                                            switch (lastFont) {
                                            case 0:
                                                index = 2;
                                                break;
                                            case 1:
                                                index = 0;
                                                break;
                                            case 2:
                                                index = 1;
                                                break;
                                            }
                                            break;
                                        case Font.SIZE_SMALL:
                                            switch (lastFont) {
                                            case 0:
                                                index = 0;
                                                break;
                                            case 1:
                                                index = 1;
                                                break;
                                            case 2:
                                                index = 1;
                                                break;
                                            }
                                            break;
                                        case Font.SIZE_LARGE:
                                            switch (lastFont) {
                                            case 0:
                                                index = 2;
                                                break;
                                            case 1:
                                                index = 2;
                                                break;
                                            case 2:
                                                index = 0;
                                                break;
                                            }
                                            break;
                                        }

                                        applyFontStyle(ti, styleCode, index);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
