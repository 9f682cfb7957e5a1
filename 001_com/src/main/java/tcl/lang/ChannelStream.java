package tcl.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Channel backed by a Java input stream or output stream.
 */

public class ChannelStream extends Channel
{

    private InputStream in;
    private PrintStream out;

    public final static String STDOUT = "stdout";
    public final static String STDERR = "stderr";
    public final static String STDIN = "stdin";

    /**
     * Each constructor sets exactly one stream, so mode ends up only read-only or write-only.
     */
    public ChannelStream(InputStream in)
    {
        this.in = in;
        open();
    }

    public ChannelStream(OutputStream out)
    {
        // PrintStream does not throw IOException; write errors show only through checkError.
        this.out = new PrintStream(out);
        open();
    }

    private void open()
    {
        // line buffering
        setBuffering(TclIO.BUFF_LINE);
        if (in == null && out != null) {
            // write only
            mode = TclIO.WRONLY;
        } else if (in != null && out == null) {
            // read only
            mode = TclIO.RDONLY;
        } else if (in != null && out != null) {
            // read and write
            mode = TclIO.RDWR;
        } else {
            // Reached, for example, when a null stream is passed.
            throw new RuntimeException("no input nor output streams defined for the channel");
        }
    }

    @Override
    void write(Interp interp, TclObject outData) throws IOException, TclException
    {
        checkWrite(interp);

        String s = outData.toString();
        out.print(s);
        /* Flush if requested */
        if (buffering == TclIO.BUFF_NONE || (buffering == TclIO.BUFF_LINE && s.endsWith("\n"))) {
            out.flush();
        }

    }

    @Override
    void close() throws IOException
    {
        super.close();
        if (out != null) {
            out.flush();
        }
    }

    @Override
    String getChanType()
    {
        // Always reported as "tty", whatever the underlying stream.
        return "tty";
    }

    @Override
    protected InputStream getInputStream()
    {
        return this.in;
    }

    @Override
    protected OutputStream getOutputStream()
    {
        return this.out;
    }

    /**
     * Replaces the channel registered under the given name with the passed in
     * channel and returns the old channel. It is the callers responsibility to
     * swap back the previous channel by calling this method again.
     * 
     * @param replacement
     * @return the old Channel
     */

    public static Object replaceChannel(Interp interp, Channel replacement, String name)
    {
        Channel oldChannel = TclIO.getChannel(interp, name);

        // The old channel is unregistered before the replacement takes its name, so the name maps
        // to one channel.
        TclIO.unregisterChannel(interp, oldChannel);
        replacement.setChanName(name);
        TclIO.registerChannel(interp, replacement);

        return oldChannel;
    }
    
    public static Object replaceChannel2(Interp interp, Object replacementO, String name)
    {
        // Throws ClassCastException if replacementO is not a Channel.
        Channel replacement=(Channel)replacementO;
        Channel oldChannel = TclIO.getChannel(interp, name);

        TclIO.unregisterChannel(interp, oldChannel);
        replacement.setChanName(name);
        TclIO.registerChannel(interp, replacement);

        return oldChannel;
    }
}
