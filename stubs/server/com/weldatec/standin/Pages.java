/*
 * Part of the stand-in server (see StandInServer): fetches a page for the device and turns it
 * into page records, plainly, with jsoup. It renders nothing else: no CSS, layout or scripts.
 */
package com.weldatec.standin;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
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

    /** The device's cookies, kept only while it has "Cookies enabled". */
    private final Map<String, String> cookies;

    private DataOutputStream        out;
    private StandInServer.Request   request;
    private boolean                 pendingBreak;

    Pages(Map<String, String> cookies)
    {
        this.cookies = cookies;
    } // Pages()

    //----------------------------------------------------------------------------

    /**
     * Fetch url for the device (POST with the query when it is not null) and write the records
     * of what comes back.
     */
    void write(DataOutputStream out, StandInServer.Request request, String url, String query)
        throws IOException
    {
        this.out = out;
        this.request = request;
        this.pendingBreak = false;
        out.flush();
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
            if (doc.title().length() != 0)
            {
                Records.title(out, doc.title());
            }
            walk(doc.body(), 0, 0);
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
            c.cookies(this.cookies);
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
            this.cookies.putAll(response.cookies());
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
        String url = (href.startsWith("mailto:")) ? href : a.absUrl("href");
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
        byte[] data;
        try
        {
            data = fetch(connect(src)).bodyAsBytes();
        }
        catch (IOException | IllegalArgumentException e)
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
