/*
 * Part of the stand-in server (see StandInServer): fetches a page for the device and turns it
 * into page records, plainly, with jsoup. It renders nothing else: no CSS, layout or scripts.
 */
package com.weldatec.standin;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

final class Pages
{

    static final String FIREFOX = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0";

    private static final Pattern ALERT = Pattern.compile("alert\\(\\s*(['\"])(.*?)\\1\\s*\\)");

    private static final List<String> BLOCKS = java.util.Arrays.asList("p", "div", "li", "ul", "ol", "dl", "dt", "dd",
        "table", "tr", "h4", "h5", "h6", "blockquote", "pre", "hr", "section", "article", "header", "footer", "nav",
        "center", "address", "figure");

    private final StandInServer     server;
    private DataOutputStream        out;
    private StandInServer.Request   request;
    private boolean                 pendingBreak;
    /** For an event: its number, the device's form values, and the script of that event. */
    private int                     event = -1;
    private List<String[]>          state;
    private String                  script;
    /** Events, and forms and form-less fields ("units", in the order the device lists them). */
    private int                     events;
    private int                     units;
    private Element                 form;
    private Map<String, List<String>> values;
    private String                  page;

    Pages(StandInServer server)
    {
        this.server = server;
    } // Pages()

    //----------------------------------------------------------------------------

    /**
     * Fetch url for the device (POST with the query when it is not null) and write the records
     * of what comes back. For "event://N" that is the page the device is on, with the form
     * values of the event state and the alert of event N's script.
     */
    void write(DataOutputStream out, StandInServer.Request request, String url, String query, List<String[]> state)
        throws IOException
    {
        this.out = out;
        this.request = request;
        this.pendingBreak = false;
        out.flush();
        if (state != null)
        {
            this.state = state;
            this.event = Integer.parseInt(url.substring("event://".length()));
            url = (request.url.length() == 0 || request.url.startsWith("event://")) ? this.server.lastPage : request.url;
        }
        else
        {
            this.server.lastPage = url;
        }
        Connection.Response response;
        try
        {
            Connection c = connect(url);
            if (query != null)
            {
                c.method(Connection.Method.POST).requestBody(query).header("Content-Type", "application/x-www-form-urlencoded");
            }
            response = fetch(c);
        }
        catch (IOException | IllegalArgumentException e)
        {
            String reason = (e.getMessage() == null) ? e.toString() : e.getMessage();
            out.writeByte(8);
            out.writeUTF(reason);
            Records.text(out, 0, 0, "\nThe page could not be loaded: " + reason + "\n");
            return;
        }
        String type = (response.contentType() == null) ? "" : response.contentType().toLowerCase();
        if (type.startsWith("audio/") || type.startsWith("video/"))
        {
            out.writeByte(14);
            out.writeUTF(response.url().toString());
        }
        else if (!type.startsWith("text/html") && !type.startsWith("application/xhtml"))
        {
            out.writeByte(9);
            out.writeUTF(response.url().toString());
        }
        else
        {
            Document doc = response.parse();
            this.page = response.url().toString();
            if (doc.title().length() != 0)
            {
                Records.title(out, doc.title());
            }
            walk(doc.body(), 0, 0);
            Matcher m = ALERT.matcher((this.script == null) ? "" : this.script);
            while (m.find())
            {
                this.out.writeByte(20);
                this.out.writeInt(0);
                this.out.writeUTF(m.group(2));
            }
        }
    } // write()

    //----------------------------------------------------------------------------

    /**
     * A connection that identifies as Firefox and sends the device's cookies when it asks to.
     */
    private Connection connect(String url)
    {
        Connection c = Jsoup.connect(url).ignoreContentType(true).maxBodySize(0).timeout(30000)
            .userAgent(this.request.firefox ? FIREFOX : "PicoScoop stand-in");
        if (this.request.cookies)
        {
            c.cookies(this.server.cookies);
        }
        return c;
    } // connect()

    //----------------------------------------------------------------------------

    /**
     * Execute the request, keeping the cookies it sets while the device has cookies enabled.
     */
    private Connection.Response fetch(Connection c) throws IOException
    {
        Connection.Response response = c.execute();
        if (this.request.cookies)
        {
            this.server.cookies.putAll(response.cookies());
        }
        return response;
    } // fetch()

    //----------------------------------------------------------------------------

    private void walk(Element parent, int style, int size) throws IOException
    {
        for (Node node : parent.childNodes())
        {
            if (node instanceof TextNode)
            {
                text(((TextNode) node).text(), style, size);
            }
            else if (node instanceof Element)
            {
                element((Element) node, style, size);
            }
        }
    } // walk()

    //----------------------------------------------------------------------------

    private void element(Element e, int style, int size) throws IOException
    {
        String tag = e.normalName();
        if (tag.equals("script"))
        {
            Matcher m = ALERT.matcher(e.data());
            while (this.request.javascript && m.find())
            {
                this.out.writeByte(20);
                this.out.writeInt(0);
                this.out.writeUTF(m.group(2));
            }
        }
        else if (tag.equals("br"))
        {
            this.pendingBreak = true;
        }
        else if (tag.equals("b") || tag.equals("strong"))
        {
            walk(e, style | 1, size);
        }
        else if (tag.equals("i") || tag.equals("em"))
        {
            walk(e, style | 2, size);
        }
        else if (tag.equals("small"))
        {
            walk(e, style, 1);
        }
        else if (tag.equals("big") || tag.equals("h1") || tag.equals("h2") || tag.equals("h3"))
        {
            boolean block = !tag.equals("big");
            this.pendingBreak |= block;
            walk(e, style, 2);
            this.pendingBreak |= block;
        }
        else if (tag.equals("a"))
        {
            link(e, style, size);
        }
        else if (tag.equals("img"))
        {
            image(e, "", false);
        }
        else if (tag.equals("progress") || tag.equals("meter"))
        {
            gauge(e);
        }
        else if (tag.equals("form"))
        {
            form(e, style, size);
        }
        else if (tag.equals("input") || tag.equals("select") || tag.equals("textarea") || tag.equals("button"))
        {
            field(e);
        }
        else if (!tag.equals("style") && !tag.equals("noscript") && !tag.equals("title"))
        {
            boolean block = BLOCKS.contains(tag);
            this.pendingBreak |= block;
            walk(e, style, size);
            this.pendingBreak |= block;
        }
    } // element()

    //----------------------------------------------------------------------------

    /**
     * Text, starting a paragraph where a block or line break came before it.
     */
    private void text(String text, int style, int size) throws IOException
    {
        text = text.trim();
        if (text.length() != 0)
        {
            Records.text(this.out, style, size, (this.pendingBreak ? "\n" : "") + text);
            this.pendingBreak = false;
        }
    } // text()

    //----------------------------------------------------------------------------

    private void link(Element a, int style, int size) throws IOException
    {
        String href = a.attr("href").trim();
        String text = a.text().trim();
        if (href.startsWith("tel:"))
        {
            this.out.writeByte(13);
            this.out.writeUTF((text.length() == 0) ? href.substring(4) : text);
            this.out.writeUTF(href);
            return;
        }
        if (href.startsWith("javascript:") || a.hasAttr("onclick"))
        {
            if (this.events == this.event)
            {
                this.script = href + ";" + a.attr("onclick");
            }
            href = this.request.javascript ? "event://" + this.events++ : "";
        }
        String url = (href.startsWith("mailto:") || href.startsWith("event://")) ? href : a.absUrl("href");
        if (href.length() == 0 || url.length() == 0)
        {
            walk(a, style, size);
            return;
        }
        boolean wide = "_blank".equals(a.attr("target"));
        for (Element img : a.select("img"))
        {
            image(img, url, wide);
        }
        if (text.length() != 0)
        {
            Records.link(this.out, wide, (this.pendingBreak ? "\n" : "") + text, url, style, size);
            this.pendingBreak = false;
        }
    } // link()

    //----------------------------------------------------------------------------

    /**
     * An image, when the device has images on; inside a link it carries that link.
     */
    private void image(Element img, String link, boolean wide) throws IOException
    {
        String src = img.absUrl("src");
        if (!this.request.images || src.length() == 0)
        {
            return;
        }
        byte[] data = download(src);
        if (data == null)
        {
            return;
        }
        String first = wide ? link : "";
        String second = wide ? "" : link;
        boolean gif = data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
        boolean jpeg = data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
        try
        {
            if (gif && this.request.animatedGifs && writeAnimation(data, wide, first, second))
            {
                return;
            }
            Records.image(this.out, wide, ((gif && this.request.gif) || (jpeg && this.request.jpeg)) ? data
                                                                                                 : StandInServer.toPng(data), first, second);
        }
        catch (IOException e)
        {
            // Data that is no image adds nothing.
        }
    } // image()

    //----------------------------------------------------------------------------

    /**
     * The data at url, or null where it cannot be fetched.
     */
    private byte[] download(String url)
    {
        try
        {
            return fetch(connect(url)).bodyAsBytes();
        }
        catch (IOException | IllegalArgumentException e)
        {
            return null;
        }
    } // download()

    //----------------------------------------------------------------------------

    /**
     * An animated GIF as an animated image record: each frame drawn on the GIF's canvas, as PNG,
     * with its delay. False when the GIF has a single frame.
     */
    private boolean writeAnimation(byte[] data, boolean wide, String first, String second) throws IOException
    {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        reader.setInput(in);
        int count = reader.getNumImages(true);
        if (count < 2)
        {
            return false;
        }
        IIOMetadataNode screen = (IIOMetadataNode) reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0");
        IIOMetadataNode size = (IIOMetadataNode) screen.getElementsByTagName("LogicalScreenDescriptor").item(0);
        java.awt.image.BufferedImage canvas = new java.awt.image.BufferedImage(
            Integer.parseInt(size.getAttribute("logicalScreenWidth")), Integer.parseInt(size.getAttribute("logicalScreenHeight")),
            java.awt.image.BufferedImage.TYPE_INT_ARGB);
        List<byte[]> frames = new ArrayList<byte[]>();
        List<Integer> delays = new ArrayList<Integer>();
        for (int i = 0; i < count; i++)
        {
            IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode place = (IIOMetadataNode) meta.getElementsByTagName("ImageDescriptor").item(0);
            IIOMetadataNode control = (IIOMetadataNode) meta.getElementsByTagName("GraphicControlExtension").item(0);
            canvas.getGraphics().drawImage(reader.read(i), Integer.parseInt(place.getAttribute("imageLeftPosition")),
                                           Integer.parseInt(place.getAttribute("imageTopPosition")), null);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            ImageIO.write(canvas, "png", png);
            frames.add(png.toByteArray());
            delays.add(Math.max(20, (control == null) ? 100 : 10 * Integer.parseInt(control.getAttribute("delayTime"))));
        }
        in.close();
        this.out.writeByte(3);
        this.out.writeBoolean(true);
        this.out.writeBoolean(wide);
        this.out.writeUTF(first);
        this.out.writeUTF(second);
        this.out.writeInt(count);
        for (int i = 0; i < count; i++)
        {
            this.out.writeInt(delays.get(i));
            StandInServer.writeBytes(this.out, frames.get(i));
        }
        return true;
    } // writeAnimation()

    //----------------------------------------------------------------------------

    /**
     * A form: its action and method, its fields, and its end.
     */
    private void form(Element e, int style, int size) throws IOException
    {
        this.out.writeByte(10);
        this.out.writeUTF(e.absUrl("action"));
        this.out.writeBoolean("post".equalsIgnoreCase(e.attr("method")));
        this.form = e;
        this.values = valuesOf(e.hasAttr("action") ? e.absUrl("action") : this.page);
        walk(e, style, size);
        this.out.writeByte(12);
        this.form = null;
        this.units++;
        this.pendingBreak = true;
    } // form()

    //----------------------------------------------------------------------------

    /**
     * The values to show in the next form or form-less field: those of the event state, or,
     * with "Save form data", those last sent to its action.
     */
    private Map<String, List<String>> valuesOf(String action)
    {
        if (this.state != null)
        {
            return (this.units < this.state.size()) ? parse(this.state.get(this.units)[1]) : null;
        }
        return this.request.saveForms ? this.server.saved.get(action) : null;
    } // valuesOf()

    //----------------------------------------------------------------------------

    /**
     * The name=value pairs of a query, decoded.
     */
    static Map<String, List<String>> parse(String query)
    {
        Map<String, List<String>> values = new HashMap<String, List<String>>();
        for (String pair : query.split("&"))
        {
            int mark = pair.indexOf('=');
            if (mark > 0)
            {
                values.computeIfAbsent(decode(pair.substring(0, mark)), k -> new ArrayList<String>()).add(decode(pair.substring(mark + 1)));
            }
        }
        return values;
    } // parse()

    //----------------------------------------------------------------------------

    private static String decode(String text)
    {
        try
        {
            return URLDecoder.decode(text, "UTF-8");
        }
        catch (IllegalArgumentException | java.io.UnsupportedEncodingException e)
        {
            return text;
        }
    } // decode()

    //----------------------------------------------------------------------------

    /**
     * A field of the open form, or a form of its own: text, password, hidden, submit, image
     * submit, select, and radio buttons or checkboxes of one name as a group.
     */
    private void field(Element e) throws IOException
    {
        if (this.form == null)
        {
            this.values = valuesOf(this.page);
        }
        String tag = e.normalName();
        String type = (tag.equals("input") || tag.equals("button")) ? e.attr("type").toLowerCase() : tag;
        String name = e.attr("name");
        List<String> sent = (this.values == null) ? null : this.values.get(name);
        String value = (sent != null && !sent.isEmpty()) ? sent.get(0) : tag.equals("textarea") ? e.wholeText() : e.attr("value");
        int maxLength = e.hasAttr("maxlength") ? (int) number(e.attr("maxlength"), 256) : 256;
        if (type.equals("radio") || type.equals("checkbox"))
        {
            List<Element> group = new ArrayList<Element>();
            for (Element input : ((this.form == null) ? e.ownerDocument() : this.form).getElementsByTag("input"))
            {
                if (input.attr("type").equalsIgnoreCase(type) && input.attr("name").equals(name) && (this.form != null || input.closest("form") == null))
                {
                    group.add(input);
                }
            }
            if (group.get(0) != e)
            {
                return;
            }
            this.out.writeByte(16);
            this.out.writeInt(group.size());
            this.out.writeBoolean(type.equals("checkbox"));
            this.out.writeUTF(name);
            for (Element input : group)
            {
                String v = input.hasAttr("value") ? input.attr("value") : "on";
                this.out.writeUTF(v);
                this.out.writeUTF(v);
                this.out.writeBoolean((sent == null) ? input.hasAttr("checked") : sent.contains(v));
            }
        }
        else if (tag.equals("select"))
        {
            this.out.writeByte(11);
            this.out.writeByte(e.hasAttr("multiple") ? 7 : 5);
            List<Element> options = e.getElementsByTag("option");
            this.out.writeInt(options.size());
            for (Element option : options)
            {
                String v = option.hasAttr("value") ? option.attr("value") : option.text();
                this.out.writeUTF(name);
                this.out.writeUTF(v);
                this.out.writeUTF(option.text());
                this.out.writeBoolean((sent == null) ? option.hasAttr("selected") : sent.contains(v));
            }
            this.out.writeUTF("");
        }
        else if (type.equals("hidden"))
        {
            this.out.writeByte(11);
            this.out.writeByte(4);
            this.out.writeUTF(name);
            this.out.writeUTF(e.attr("value"));
            this.out.writeUTF("");
        }
        else if (type.equals("image") && download(e.absUrl("src")) != null)
        {
            this.out.writeByte(11);
            this.out.writeByte(3);
            this.out.writeBoolean(true);
            StandInServer.writeBytes(this.out, StandInServer.toPng(download(e.absUrl("src"))));
            this.out.writeUTF(name);
        }
        else if (type.equals("submit") || type.equals("image") || (tag.equals("button") && (type.length() == 0 || type.equals("submit"))))
        {
            String label = tag.equals("button") ? e.text() : e.attr(type.equals("image") ? "alt" : "value");
            this.out.writeByte(11);
            this.out.writeByte(3);
            this.out.writeBoolean(false);
            this.out.writeUTF((label.length() != 0) ? label : (e.text().length() != 0) ? e.text() : "Submit");
            this.out.writeInt(0);
            this.out.writeUTF("");
            this.out.writeUTF(name);
            this.out.writeUTF(e.absUrl("formaction"));
        }
        else if (type.length() == 0 || type.equals("textarea") || type.equals("text") || type.equals("password") || type.equals("email")
                 || type.equals("search") || type.equals("url") || type.equals("number") || type.equals("tel"))
        {
            this.out.writeByte(11);
            this.out.writeByte(type.equals("password") ? 2 : 1);
            this.out.writeUTF(name);
            this.out.writeInt(maxLength);
            this.out.writeUTF(value);
            if (!type.equals("password"))
            {
                this.out.writeBoolean(true);
            }
        }
        else
        {
            return;
        }
        if (this.form == null)
        {
            this.units++;
        }
    } // field()

    //----------------------------------------------------------------------------

    /**
     * A progress bar: the value as a percentage of the maximum.
     */
    private void gauge(Element e) throws IOException
    {
        double max = number(e.attr("max"), 1);
        double value = number(e.attr("value"), 0);
        String label = e.hasAttr("title") ? e.attr("title") : e.text().trim();
        this.out.writeByte(22);
        this.out.writeUTF(label);
        this.out.writeInt(100);
        this.out.writeInt((int) Math.round(Math.max(0, Math.min(1, value / max)) * 100));
    } // gauge()

    //----------------------------------------------------------------------------

    private static double number(String text, double otherwise)
    {
        try
        {
            return Double.parseDouble(text.trim());
        }
        catch (NumberFormatException e)
        {
            return otherwise;
        }
    } // number()

} // Pages
