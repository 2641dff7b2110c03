/*
 * Stand-in for the device's media player, which MicroEmulator lacks: the MMAPI Manager members
 * that PicoScoop calls. Ahead of MicroEmulator's Manager on the classpath when running and
 * testing, never in the MIDlet jar. Its players play nothing aloud (this machine has no sound
 * device); see StandInPlayer.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager
{

    private static final String[] TYPES = { "audio/x-wav", "audio/wav", "video/mp4", "video/3gpp", "video/mpeg" };

    private Manager()
    {
    } // Manager()

    //----------------------------------------------------------------------------

    /**
     * The content types that the stand-in player takes, whatever the protocol.
     */
    public static String[] getSupportedContentTypes(String protocol)
    {
        return (String[]) TYPES.clone();
    } // getSupportedContentTypes()

    //----------------------------------------------------------------------------

    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        return new StandInPlayer(locator);
    } // createPlayer()

    //----------------------------------------------------------------------------

    static boolean supports(String type)
    {
        for (int i = 0; i < TYPES.length; i++)
        {
            if (TYPES[i].equals(type))
            {
                return true;
            }
        }
        return false;
    } // supports()

} // Manager
