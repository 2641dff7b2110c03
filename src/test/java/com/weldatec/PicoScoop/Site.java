/*
 * Runs an HTTP server on a free loopback port for tests. put, html and rss register one response
 * per path, and handle answers each request from that map while appending one line to requests and
 * one to headers. Pages can be registered while requests arrive, because the map is concurrent and
 * each request looks up its path anew. A path with no page gets a 404 with no body. url builds
 * addresses from the bound port, and directory writes a temporary folder whose feed list points at
 * those addresses.
 */
package com.weldatec.PicoScoop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: small pages served on a free loopback port, with a record of what was asked.
 */
final class Site
{

    private final HttpServer            server;
    /**
     * Per path: content type, body bytes, delay in ms as an Integer, and extra header pairs, in
     * that order; handle casts by these positions.
     */
    private final Map<String, Object[]> pages = new ConcurrentHashMap<String, Object[]>();
    /** One line a request: method, path and query, then the request body, if any. */
    final List<String>                  requests = Collections.synchronizedList(new ArrayList<String>());
    /** One line a request: its User-Agent, then its Cookie header. */
    final List<String>                  headers = Collections.synchronizedList(new ArrayList<String>());

    Site() throws IOException
    {
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 leaves the
        // queue length to the system default.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", this::handle);
        // A cached pool lets a delayed page sleep without holding up other requests.
        this.server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        this.server.start();
    } // Site()

    //----------------------------------------------------------------------------

    String url(String path)
    {
        return "http://localhost:" + this.server.getAddress().getPort() + path;
    } // url()

    //----------------------------------------------------------------------------

    /** Serve body at path, after delay ms; more headers as name, value pairs. */
    void put(String path, String type, byte[] body, int delay, String... more)
    {
        this.pages.put(path, new Object[] { type, body, delay, more });
    } // put()

    //----------------------------------------------------------------------------

    void html(String path, String html)
    {
        put(path, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), 0);
    } // html()

    //----------------------------------------------------------------------------

    /** An RSS feed whose items are title, link and description triples. */
    void rss(String path, String title, String... items)
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + title
                                              + "</title><description>About " + title + "</description>");
        // Items are taken in whole triples and leftovers are dropped; for example, 7 strings give
        // 2 items.
        for (int i = 0; i + 2 < items.length; i += 3)
        {
            xml.append("<item><title>" + items[i] + "</title><link>" + items[i + 1] + "</link><description>" + items[i + 2]
                       + "</description></item>");
        }
        put(path, "application/rss+xml", (xml + "</channel></rss>").getBytes(StandardCharsets.UTF_8), 0);
    } // rss()

    //----------------------------------------------------------------------------

    /** A data folder for the stand-in server whose directory lists these feeds (category, name, path). */
    File directory(String... feeds) throws IOException
    {
        File dir = Files.createTempDirectory("standin").toFile();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i + 2 < feeds.length; i += 3)
        {
            // Tab-separated: category, 1-based position, name, absolute feed url, and "About" plus
            // the name. For example, the second triple gets position 2.
            lines.append(feeds[i] + "\t" + (i / 3 + 1) + "\t" + feeds[i + 1] + "\t" + url(feeds[i + 2]) + "\tAbout " + feeds[i + 1] + "\n");
        }
        Files.write(new File(dir, "directory.txt").toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        // The path is relative to the working directory, so stubs/splash.png must exist there or
        // the copy throws.
        Files.copy(new File("stubs/splash.png").toPath(), new File(dir, "splash.png").toPath());
        return dir;
    } // directory()

    //----------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The whole body is read first, so a POST's form data lands in the recorded line.
        for (int n; (n = in.read(buffer)) > 0;)
        {
            body.write(buffer, 0, n);
        }
        String query = exchange.getRequestURI().getRawQuery();
        // For example, a POST to /save?x=1 with body a=b records "POST /save?x=1 a=b".
        this.requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + ((query == null) ? "" : "?" + query)
                          + ((body.size() == 0) ? "" : " " + body.toString("UTF-8")));
        // An absent header is appended as the text null.
        this.headers.add(exchange.getRequestHeaders().getFirst("User-Agent") + " " + exchange.getRequestHeaders().getFirst("Cookie"));
        // Only the path selects the page, so the query string never changes the response.
        Object[] page = this.pages.get(exchange.getRequestURI().getPath());
        if (page == null)
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        try
        {
            // The delay runs on the request's thread; an interrupt cuts it short, and the page is
            // still sent.
            Thread.sleep((Integer) page[2]);
        }
        catch (InterruptedException e)
        {
        }
        String[] more = (String[]) page[3];
        // Headers are added, not set, so a name given twice sends twice; an odd last name is
        // ignored.
        for (int i = 0; i + 1 < more.length; i += 2)
        {
            exchange.getResponseHeaders().add(more[i], more[i + 1]);
        }
        byte[] data = (byte[]) page[1];
        // This is set after the extra headers, so it replaces any Content-Type passed among them.
        exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    } // handle()

} // Site
