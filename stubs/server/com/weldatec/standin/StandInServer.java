/*
 * Stand-in for PicoScoop's server, which is not ours to have: a small working replacement that
 * answers the phone client as PROTOCOL.md says. It fetches the feeds and pages that it is asked
 * for (with jsoup) and serves a tiny sample site from stubs/site on the same loopback port.
 */
package com.weldatec.standin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer implements HttpHandler
{

    /** Headlines on one page of a listing. */
    static final int PAGE_SIZE = 8;

    private final HttpServer     server;
    private final File           dir;
    private final String         site;
    private final List<Byte>     codes = Collections.synchronizedList(new ArrayList<Byte>());
    /** The device's cookies, kept only while it has "Cookies enabled". */
    final Map<String, String>    cookies = Collections.synchronizedMap(new HashMap<String, String>());
    /** With "Save form data": the values last sent to each form action, by field name. */
    final Map<String, Map<String, List<String>>> saved = new ConcurrentHashMap<String, Map<String, List<String>>>();
    /** The last page the device was sent that was no event. */
    volatile String              lastPage = "";
    private List<Headline>       overview = new ArrayList<Headline>();
    private List<Headline>       listing = this.overview;
    private String               listingTitle = "Headlines";
    private int                  page;

    public StandInServer(int port, File dir) throws IOException
    {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.dir = dir;
        this.site = "http://localhost:" + this.server.getAddress().getPort() + "/site/";
        this.server.createContext("/", this);
        this.server.createContext("/site/", this::serveSite);
        this.server.setExecutor(Executors.newCachedThreadPool());
    } // StandInServer()

    //----------------------------------------------------------------------------

    public static void main(String[] args) throws IOException
    {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8380;
        StandInServer server = new StandInServer(port, new File((args.length > 1) ? args[1] : "stubs"));
        server.start();
        System.out.println("Stand-in server at http://localhost:" + server.port() + "/");
    } // main()

    //----------------------------------------------------------------------------

    public void start()
    {
        this.server.start();
    } // start()

    //----------------------------------------------------------------------------

    public void stop()
    {
        this.server.stop(0);
    } // stop()

    //----------------------------------------------------------------------------

    public int port()
    {
        return this.server.getAddress().getPort();
    } // port()

    //----------------------------------------------------------------------------

    /**
     * The codes of the requests received so far, in order.
     */
    public List<Byte> codes()
    {
        synchronized (this.codes)
        {
            return new ArrayList<Byte>(this.codes);
        }
    } // codes()

    //----------------------------------------------------------------------------

    /**
     * Serve a file of the sample site.
     */
    private void serveSite(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring("/site/".length());
        File file = new File(new File(this.dir, "site"), name);
        if (name.contains("..") || !file.isFile())
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = name.endsWith(".rss") ? "application/rss+xml" : name.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
        exchange.getResponseHeaders().set("Content-Type", type);
        reply(exchange, Files.readAllBytes(file.toPath()));
    } // serveSite()

    //----------------------------------------------------------------------------

    private static void reply(HttpExchange exchange, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(200, (body.length == 0) ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    } // reply()

    //----------------------------------------------------------------------------

    /**
     * Answer one request of the phone client.
     */
    public void handle(HttpExchange exchange) throws IOException
    {
        if (!"POST".equals(exchange.getRequestMethod()))
        {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        Request request;
        try
        {
            request = new Request(in);
        }
        catch (IOException e)
        {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        this.codes.add(request.code);
        // The reply is streamed, so that the device sees a page's code before its records.
        exchange.sendResponseHeaders(200, 0);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(exchange.getResponseBody()));
        try
        {
            answer(request, in, out);
            out.close();
        }
        finally
        {
            exchange.close();
        }
    } // handle()

    //----------------------------------------------------------------------------

    private void answer(Request request, DataInputStream in, DataOutputStream out) throws IOException
    {
        switch (request.code)
        {
            case 31:
                in.readUTF();
                out.writeByte(31);
                writeBytes(out, Files.readAllBytes(new File(this.dir, "splash.png").toPath()));
                break;
            case 45:
                out.writeByte(45);
                out.writeUTF((request.locale.length() == 0) ? "en" : request.locale);
                if (request.resumed)
                {
                    writeStartCategories(out);
                }
                break;
            case 46:
                this.overview = readCategories(in);
                this.listing = this.overview;
                this.listingTitle = "Headlines";
                this.page = 0;
                out.writeByte(46);
                writeListingPage(out, request, false);
                break;
            case 47:
                this.listingTitle = in.readUTF();
                this.listing = new ArrayList<Headline>();
                for (Headline h : this.overview)
                {
                    if (h.category.equals(this.listingTitle))
                    {
                        this.listing.add(h);
                    }
                }
                this.page = 0;
                out.writeByte(47);
                writeListingPage(out, request, in.readBoolean());
                break;
            case 48:
                // Only while more headlines follow; else no message, and the phone keeps its page.
                if ((this.page + 1) * PAGE_SIZE < this.listing.size())
                {
                    this.page++;
                    out.writeByte(48);
                    writeListingPage(out, request, in.readBoolean());
                }
                break;
            case 32:
                in.readUTF();
                out.writeByte(32);
                page(out, request, in, in.readUTF(), null);
                break;
            case 5:
                out.writeByte(5);
                page(out, request, in, in.readUTF(), null);
                break;
            case 10:
                out.writeByte(10);
                page(out, request, in, in.readUTF(), in.readUTF());
                break;
            case 34:
                out.writeByte(34);
                writePreview(out, in.readUTF());
                break;
            case 35:
            case 36:
            case 37:
                out.writeByte(request.code);
                writeResults(out, request.code, (request.code == 35) ? in.readUTF() : "");
                break;
            default:
                break;
        }
    } // answer()

    //----------------------------------------------------------------------------

    /**
     * Write the page at url, or for "event://N" the page the device is on; a query sent with
     * "Save form data" is kept for the form it was sent to.
     */
    private void page(DataOutputStream out, Request request, DataInputStream in, String url, String query) throws IOException
    {
        List<String[]> state = null;
        if (url.startsWith("event://"))
        {
            state = new ArrayList<String[]>();
            for (int i = in.readInt(); i > 0; i--)
            {
                state.add(new String[] { in.readUTF(), in.readUTF() });
            }
        }
        int mark = url.indexOf('?');
        if (request.saveForms && (query != null || mark != -1))
        {
            this.saved.put((query != null) ? url : url.substring(0, mark), Pages.parse((query != null) ? query : url.substring(mark + 1)));
        }
        new Pages(this).write(out, request, url, query, state);
    } // page()

    //----------------------------------------------------------------------------

    /**
     * 34: whether url is an RSS or Atom feed; if it is, its description, title and image.
     */
    private static void writePreview(DataOutputStream out, String url) throws IOException
    {
        Feed feed;
        try
        {
            feed = Feed.fetch(url);
        }
        catch (IOException | IllegalArgumentException e)
        {
            out.writeBoolean(false);
            return;
        }
        out.writeBoolean(true);
        out.writeUTF(feed.description);
        out.writeUTF(feed.title);
        writeBytes(out, feed.png());
    } // writePreview()

    //----------------------------------------------------------------------------

    /**
     * 35: the directory's feeds whose name or description has every word of the query; 36: the
     * ten highest-ranked; 37: ten picked at random. Each with its feed's image, if it has one.
     */
    private void writeResults(DataOutputStream out, byte code, String query) throws IOException
    {
        List<String[]> entries = directory();
        if (code == 35)
        {
            String[] words = URLDecoder.decode(query, "UTF-8").toLowerCase().trim().split("\\s+");
            List<String[]> found = new ArrayList<String[]>();
            for (String[] e : entries)
            {
                String text = (e[2] + " " + e[4]).toLowerCase();
                boolean all = true;
                for (String word : words)
                {
                    all &= text.contains(word);
                }
                if (all)
                {
                    found.add(e);
                }
            }
            entries = found;
        }
        else if (code == 36)
        {
            entries.sort((a, b) -> Integer.parseInt(a[1].trim()) - Integer.parseInt(b[1].trim()));
        }
        else
        {
            Collections.shuffle(entries);
        }
        for (String[] e : entries.subList(0, (code == 35) ? entries.size() : Math.min(10, entries.size())))
        {
            out.writeUTF(e[2]);
            out.writeUTF(e[3]);
            byte[] image = new byte[0];
            try
            {
                image = Feed.fetch(e[3]).png();
            }
            catch (IOException | IllegalArgumentException x)
            {
                // A feed that cannot be loaded has no image.
            }
            writeBytes(out, image);
        }
    } // writeResults()

    //----------------------------------------------------------------------------

    /**
     * The directory data file: one feed a line, tab-separated: start-up category ("-" for
     * none), rank, name, url, description. "{site}" in a url stands for the sample site.
     */
    List<String[]> directory() throws IOException
    {
        List<String[]> entries = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(this.dir, "directory.txt").toPath(), StandardCharsets.UTF_8))
        {
            String[] fields = line.split("\t");
            if (fields.length == 5 && !line.startsWith("#"))
            {
                fields[3] = fields[3].replace("{site}", this.site);
                entries.add(fields);
            }
        }
        return entries;
    } // directory()

    //----------------------------------------------------------------------------

    private void writeStartCategories(DataOutputStream out) throws IOException
    {
        List<String> categories = new ArrayList<String>();
        List<String[]> entries = directory();
        for (String[] e : entries)
        {
            if (!e[0].equals("-") && !categories.contains(e[0]))
            {
                categories.add(e[0]);
            }
        }
        for (int i = 0; i < categories.size(); i++)
        {
            List<String[]> feeds = new ArrayList<String[]>();
            for (String[] e : entries)
            {
                if (e[0].equals(categories.get(i)))
                {
                    feeds.add(e);
                }
            }
            out.writeUTF(categories.get(i));
            out.writeInt(feeds.size());
            for (String[] e : feeds)
            {
                out.writeInt(i + 1);
                out.writeUTF(e[2]);
                out.writeUTF(e[3]);
            }
        }
    } // writeStartCategories()

    //----------------------------------------------------------------------------

    /**
     * Read the categories of a request 46 and fetch their feeds into one listing.
     */
    private static List<Headline> readCategories(DataInputStream in) throws IOException
    {
        List<Headline> headlines = new ArrayList<Headline>();
        int categories = in.readInt();
        for (int c = 0; c < categories; c++)
        {
            String category = in.readUTF();
            int feeds = in.readInt();
            for (int f = 0; f < feeds; f++)
            {
                in.readInt();
                String title = in.readUTF();
                String url = in.readUTF();
                try
                {
                    headlines.addAll(Feed.fetch(url).headlines(category, title));
                }
                catch (IOException e)
                {
                    // A feed that cannot be loaded adds no headlines.
                }
            }
        }
        return headlines;
    } // readCategories()

    //----------------------------------------------------------------------------

    /**
     * Write the current page of the listing: its headlines as "hl:" links, under a "hc:" heading
     * per category in the overview, each feed's image when images are on, the descriptions with
     * snippets, and links to the next and the first page.
     */
    private void writeListingPage(DataOutputStream out, Request request, boolean snippets) throws IOException
    {
        boolean overview = (this.listing == this.overview);
        Records.title(out, this.listingTitle);
        if (this.page > 0)
        {
            out.writeByte(21);
            out.writeUTF(" - page " + (this.page + 1));
        }
        int from = this.page * PAGE_SIZE;
        int to = Math.min(this.listing.size(), from + PAGE_SIZE);
        String category = null;
        String feed = null;
        for (int i = from; i < to; i++)
        {
            Headline h = this.listing.get(i);
            if (overview && !h.category.equals(category))
            {
                Records.link(out, false, "\n" + h.category + "\n", "hc:" + h.category, 1, 2);
                category = h.category;
                feed = null;
            }
            if (request.images && h.image != null && !h.feed.equals(feed))
            {
                try
                {
                    Records.image(out, false, toPng(Feed.download(h.image)), "", "");
                }
                catch (IOException e)
                {
                    // No image for a feed whose image cannot be loaded.
                }
            }
            feed = h.feed;
            Records.link(out, false, h.title + "\n", "hl:" + h.link, 0, 0);
            if (snippets && h.description.length() != 0)
            {
                Records.text(out, 0, 1, h.description + "\n");
            }
        }
        if (to < this.listing.size())
        {
            Records.link(out, false, "\nNext page\n", "nexta://", 0, 0);
        }
        if (this.page > 0)
        {
            Records.link(out, false, "\nFirst page\n", "firsta://", 0, 0);
        }
    } // writeListingPage()

    //----------------------------------------------------------------------------

    static void writeBytes(DataOutputStream out, byte[] data) throws IOException
    {
        out.writeInt(data.length);
        out.write(data);
    } // writeBytes()

    //----------------------------------------------------------------------------

    /**
     * The image as PNG: PNG data as it is, anything else that ImageIO reads converted.
     */
    static byte[] toPng(byte[] data) throws IOException
    {
        if (data.length > 4 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
        {
            return data;
        }
        java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null)
        {
            throw new IOException("not an image");
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    } // toPng()

    //----------------------------------------------------------------------------

    /**
     * The header that the client's Worker writes before every request body.
     */
    static final class Request
    {
        final byte    code;
        final boolean resumed;
        final boolean images;
        final String  url;
        final String  locale;
        final boolean firefox;
        final boolean cookies;
        final boolean saveForms;
        final boolean animatedGifs;
        final boolean javascript;
        final boolean gif;
        final boolean jpeg;

        Request(DataInputStream in) throws IOException
        {
            this.code = in.readByte();
            this.resumed = in.readBoolean();
            this.images = in.readBoolean();
            in.readByte(); // cache mode
            this.url = in.readUTF();
            in.readUTF(); // platform
            in.readUTF(); // profiles
            in.readUTF(); // configuration
            this.locale = in.readUTF();
            in.readUTF(); // encoding
            in.readUTF(); // time zone
            in.readUTF(); // jar size
            this.firefox = in.readBoolean();
            this.cookies = in.readBoolean();
            this.saveForms = in.readBoolean();
            this.animatedGifs = in.readBoolean();
            this.javascript = in.readBoolean();
            this.gif = in.readBoolean();
            this.jpeg = in.readBoolean();
        } // Request()
    } // Request

    //----------------------------------------------------------------------------

    /**
     * One item of a listing.
     */
    static final class Headline
    {
        String category;
        String feed;
        String image;
        String title;
        String link;
        String description;
    } // Headline

    //----------------------------------------------------------------------------

    /**
     * An RSS or Atom feed, fetched and parsed.
     */
    static final class Feed
    {
        String       title = "";
        String       description = "";
        String       image;
        List<String[]> items = new ArrayList<String[]>();    // title, link, description

        static byte[] download(String url) throws IOException
        {
            return Jsoup.connect(url).ignoreContentType(true).maxBodySize(0).execute().bodyAsBytes();
        } // download()

        static Feed fetch(String url) throws IOException
        {
            Document d;
            try
            {
                d = Jsoup.parse(new String(download(url), StandardCharsets.UTF_8), url, Parser.xmlParser());
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException(e.getMessage());
            }
            Feed feed = new Feed();
            Element channel = d.selectFirst("channel");
            Element atom = d.selectFirst("feed");
            if (channel != null)
            {
                feed.title = childText(channel, "title");
                feed.description = childText(channel, "description");
                Element image = child(channel, "image");
                feed.image = (image == null) ? null : resolve(url, childText(image, "url"));
                for (Element item : d.select("item"))
                {
                    feed.items.add(new String[] { childText(item, "title"), resolve(url, childText(item, "link")),
                                                  plain(childText(item, "description")) });
                }
            }
            else if (atom != null)
            {
                feed.title = childText(atom, "title");
                feed.description = childText(atom, "subtitle");
                String logo = childText(atom, "logo");
                feed.image = (logo.length() == 0) ? null : resolve(url, logo);
                for (Element entry : atom.select("entry"))
                {
                    Element link = child(entry, "link");
                    String summary = childText(entry, "summary");
                    feed.items.add(new String[] { childText(entry, "title"), resolve(url, (link == null) ? "" : link.attr("href")),
                                                  plain((summary.length() == 0) ? childText(entry, "content") : summary) });
                }
            }
            else
            {
                throw new IOException("not an RSS or Atom feed");
            }
            return feed;
        } // fetch()

        /** The feed's image as PNG, or no bytes where it has none. */
        byte[] png()
        {
            try
            {
                return (this.image == null) ? new byte[0] : toPng(download(this.image));
            }
            catch (IOException | IllegalArgumentException e)
            {
                return new byte[0];
            }
        } // png()

        List<Headline> headlines(String category, String name)
        {
            List<Headline> headlines = new ArrayList<Headline>();
            for (String[] item : this.items)
            {
                Headline h = new Headline();
                h.category = category;
                h.feed = (name.length() == 0) ? this.title : name;
                h.image = this.image;
                h.title = item[0];
                h.link = item[1];
                h.description = item[2];
                headlines.add(h);
            }
            return headlines;
        } // headlines()

        private static Element child(Element parent, String name)
        {
            for (Element e : parent.children())
            {
                if (e.tagName().equals(name))
                {
                    return e;
                }
            }
            return null;
        } // child()

        private static String childText(Element parent, String name)
        {
            Element e = child(parent, name);
            return (e == null) ? "" : e.text().trim();
        } // childText()

        private static String plain(String html)
        {
            return Jsoup.parse(html).text();
        } // plain()

        private static String resolve(String base, String link)
        {
            try
            {
                return new URL(new URL(base), link).toString();
            }
            catch (IOException e)
            {
                return link;
            }
        } // resolve()
    } // Feed

} // StandInServer
