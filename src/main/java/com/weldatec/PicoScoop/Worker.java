package com.weldatec.PicoScoop;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

/**
 * One request to the server. setup(), begin() and the write methods build the request; start()
 * posts it on a thread of its own and hands each reply code to the listener, which reads that
 * message's payload through the read methods.
 */
final class Worker implements Runnable
{

    private Display               display;
    private ByteListener          listener;
    private MIDlet                midlet;
    private byte                  code;
    private boolean               resumed;
    private boolean               rewriteUrls;
    private byte                  cacheMode;
    private String                currentUrl;
    private String                statusLabel;
    private ByteArrayOutputStream request;
    private DataOutputStream      out;
    private HttpConnection        connection;
    private DataInputStream       in;
    private byte[]                received;
    private int                   length;
    private int                   position;
    private boolean               ended;
    private Thread                thread;
    private volatile boolean      stopped;
    private boolean               aborted;

    public Worker()
    {
        this.request = new ByteArrayOutputStream();
        this.out = new DataOutputStream(this.request);
        this.resumed = false;
        this.stopped = false;
        this.received = new byte[1024];
        this.in = new DataInputStream(new Reply());
    } // Worker()

    //----------------------------------------------------------------------------

    /**
     * Keep what the request header needs; the fourth, seventh and ninth arguments are not used
     * by this client.
     */
    public final void setup(Display display, PicoScoop midlet, byte code, boolean refreshNow,
                            boolean rewriteUrls, byte cacheMode, boolean offline, String currentUrl,
                            boolean secure, String statusLabel)
    {
        this.display = display;
        this.listener = midlet;
        this.midlet = midlet;
        this.code = code;
        this.rewriteUrls = rewriteUrls;
        this.cacheMode = cacheMode;
        this.currentUrl = currentUrl;
        this.statusLabel = statusLabel;
    } // setup()

    //----------------------------------------------------------------------------

    /**
     * Mark this request as the one that resumes the start-up begun by an earlier request.
     */
    public final void resume()
    {
        this.resumed = true;
    } // resume()

    //----------------------------------------------------------------------------

    /**
     * Write the request header.
     */
    public final void begin()
    {
        Settings settings = PicoScoop.settings;
        try
        {
            this.out.writeByte(this.code);
            this.out.writeBoolean(this.resumed);
            this.out.writeBoolean(this.rewriteUrls);
            this.out.writeByte(this.cacheMode);
            this.out.writeUTF((this.currentUrl == null) ? "" : this.currentUrl);
            this.out.writeUTF(PicoScoop.platform);
            this.out.writeUTF(PicoScoop.profiles);
            this.out.writeUTF(PicoScoop.configuration);
            this.out.writeUTF(PicoScoop.locale);
            this.out.writeUTF(PicoScoop.encoding);
            this.out.writeUTF(PicoScoop.timeZone);
            this.out.writeUTF(PicoScoop.jarSize);
            this.out.writeBoolean(settings.identifyAsFirefox);
            this.out.writeBoolean(settings.cookiesEnabled);
            this.out.writeBoolean(settings.saveFormData);
            this.out.writeBoolean(settings.animatedGifs);
            this.out.writeBoolean(settings.javaScriptEnabled);
            this.out.writeBoolean(settings.gifSupported);
            this.out.writeBoolean(settings.jpegSupported);
        }
        catch (IOException e)
        {
        }
    } // begin()

    //----------------------------------------------------------------------------

    public final void writeString(String data)
    {
        try
        {
            this.out.writeUTF(data);
        }
        catch (IOException e)
        {
        }
    } // writeString()

    //----------------------------------------------------------------------------

    public final void writeInt(int data)
    {
        try
        {
            this.out.writeInt(data);
        }
        catch (IOException e)
        {
        }
    } // writeInt()

    //----------------------------------------------------------------------------

    public final void writeBoolean(boolean data)
    {
        try
        {
            this.out.writeBoolean(data);
        }
        catch (IOException e)
        {
        }
    } // writeBoolean()

    //----------------------------------------------------------------------------

    /**
     * Show the status screen, if any, and send the request on a thread of its own.
     */
    public final void start()
    {
        if (this.statusLabel != null)
        {
            Form status = new Form(this.statusLabel);
            status.append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
            this.display.setCurrent(status);
        }
        this.thread = new Thread(this);
        this.thread.start();
    } // start()

    //----------------------------------------------------------------------------

    /**
     * Post the request, then hand each reply code to the listener until the reply ends.
     */
    public final void run()
    {
        final InputStream net;
        try
        {
            byte[] body = this.request.toByteArray();
            this.connection = (HttpConnection) Connector.open(this.midlet.getAppProperty("PicoScoop-Server"));
            this.connection.setRequestMethod(HttpConnection.POST);
            this.connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream os = this.connection.openOutputStream();
            os.write(body);
            os.close();
            net = this.connection.openInputStream();
        }
        catch (Exception e)
        {
            if (!this.stopped)
            {
                Alert alert = new Alert("Connection failed", "The server could not be reached: " + e.getMessage(), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                this.display.setCurrent(alert);
            }
            this.close();
            return;
        }
        // The reply is received on a thread of its own, so that a stop ends the listener's reads
        // at once even where the connection cannot be closed under a blocked read.
        new Thread()
        {
            public void run()
            {
                receive(net);
            }
        }.start();
        try
        {
            int b;
            while (!this.stopped && (b = this.in.read()) != -1)
            {
                this.listener.onByte((byte) b);
            }
        }
        catch (Exception e)
        {
        }
    } // run()

    //----------------------------------------------------------------------------

    /**
     * Keep what arrives for the listener, until the reply ends or the worker is stopped.
     */
    private void receive(InputStream net)
    {
        byte[] chunk = new byte[1024];
        try
        {
            int n;
            while (!this.stopped && (n = net.read(chunk)) != -1)
            {
                synchronized (this)
                {
                    if (this.length + n > this.received.length)
                    {
                        byte[] more = new byte[2 * (this.length + n)];
                        System.arraycopy(this.received, 0, more, 0, this.length);
                        this.received = more;
                    }
                    System.arraycopy(chunk, 0, this.received, this.length, n);
                    this.length += n;
                    this.notifyAll();
                }
            }
        }
        catch (IOException e)
        {
        }
        synchronized (this)
        {
            this.ended = true;
            this.notifyAll();
        }
        this.close();
    } // receive()

    //----------------------------------------------------------------------------

    private void close()
    {
        try
        {
            if (this.connection != null)
            {
                this.connection.close();
            }
        }
        catch (Exception e)
        {
        }
    } // close()

    //----------------------------------------------------------------------------

    /**
     * Stop delivering reply codes; with abort, the listener's reads also fail from now on, so
     * that a read that waits for the server ends at once.
     */
    public final void requestStop(boolean abort)
    {
        synchronized (this)
        {
            this.stopped = true;
            this.aborted = abort;
            this.notifyAll();
        }
    } // requestStop()

    //----------------------------------------------------------------------------

    /**
     * Wait for the worker's thread to end.
     */
    public final void join() throws InterruptedException
    {
        if (this.thread != null && this.thread != Thread.currentThread())
        {
            this.thread.join();
        }
    } // join()

    //----------------------------------------------------------------------------

    public final byte readByte()
    {
        try
        {
            return this.in.readByte();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    } // readByte()

    //----------------------------------------------------------------------------

    public final boolean readBoolean()
    {
        try
        {
            return this.in.readBoolean();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    } // readBoolean()

    //----------------------------------------------------------------------------

    public final int readInt()
    {
        try
        {
            return this.in.readInt();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    } // readInt()

    //----------------------------------------------------------------------------

    /**
     * Read one string; at the end of the reply this throws IOException.
     */
    public final String readString() throws IOException
    {
        return this.in.readUTF();
    } // readString()

    //----------------------------------------------------------------------------

    public final byte[] readBytes(int length)
    {
        byte[] data = new byte[length];
        try
        {
            this.in.readFully(data);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
        return data;
    } // readBytes()

    //----------------------------------------------------------------------------

    /**
     * The reply as the listener reads it: a read waits for what has not arrived yet, ends at the
     * end of the reply once the screens set so far have been shown, and fails once the worker is
     * aborted.
     */
    private final class Reply extends InputStream implements Runnable
    {
        private boolean asked;
        private boolean shown;

        public int read() throws IOException
        {
            synchronized (Worker.this)
            {
                // The host's event thread fails when a screen's commands change while it shows
                // that screen, so the end waits for a call queued behind the screens set so far.
                while (!aborted && position == length && !(ended && shown))
                {
                    if (ended && !asked)
                    {
                        asked = true;
                        display.callSerially(this);
                    }
                    try
                    {
                        Worker.this.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                if (aborted)
                {
                    throw new IOException("stopped");
                }
                return (position == length) ? -1 : (received[position++] & 0xFF);
            }
        } // read()

        //------------------------------------------------------------------------

        /**
         * Called once the screens set before the end of the reply have been shown.
         */
        public void run()
        {
            synchronized (Worker.this)
            {
                shown = true;
                Worker.this.notifyAll();
            }
        } // run()
    } // Reply

} // Worker
