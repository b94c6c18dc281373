/*
 * Wraps one MIDI clip whose bytes are read into memory once, with a static current holding the
 * clip most recently asked to play. play stops the current clip's player, and closes it when that
 * is a different clip, before starting this one. Muting closes the current player but keeps
 * current and its loop count, so unmuting can restart looping music. run rebuilds this clip's
 * player from its path while holding the object's lock, then wakes any threads waiting on it.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager
    implements Runnable, PlayerListener
{
    public volatile Player player;
    public int loops;
    public String path;
    public ByteArrayInputStream data;
    public static SoundManager current;
    public static boolean muted;
    /**
     * Unmuting restarts music only while this is true.
     */
    public static boolean enabled = false;

    public static SoundManager load(String s) throws IOException
    {
        SoundManager soundmanager = new SoundManager();
        try
        {
        	//读资源到bytearrayinputstream存在soundmanager.data
            soundmanager.path = s;
            // Any read failure is swallowed and leaves data null; play then throws inside its
            // catch block and plays nothing.
            soundmanager.data = ResourceLoader.readResource(s);
        }
        catch(Throwable throwable) { }
        return soundmanager;
    }

    public final void play(int i)
    {
        try
        {
            if(!muted)
            {
                if(current != null && current.player != null)
                {
                    // The player is stopped before it is closed.
                    if(current.player.getState() == Player.STARTED)
                    {
                        current.player.stop();
                    }
                    // Playing the same clip again keeps its prefetched player instead of building
                    // a new one.
                    if(current != this)
                    {
                        current.player.close();
                        current.player = null;
                    }
                }
                if(player == null)
                {
                	//Streams a specific media. The data is passed as an InputStream,which must present the content of the media in the format specified by the type string.
                    data.reset();
                    player = Manager.createPlayer(data, "audio/midi");
                }
                if(player != null)
                {
                	//尚未到PREFETCHED(300)时先预取
                    if(player.getState() < Player.PREFETCHED)
                    {
                        player.prefetch();
                    }
                    // A count of 0 becomes -1, which loops without end; play(1) plays once and
                    // play(3) plays three times.
                    player.setLoopCount(i != 0 ? i : -1);
                    player.start();
                }
            }
        }
        catch(Throwable throwable) { }
        // These are recorded even when muted or after a failure, so setMuted(false) and the resume
        // in Scene.waitFrame know which clip to restart.
        current = this;
        loops = i;
    }

    public static void stop()
    {
        if(current != null)
        {
            try
            {
                if(current.player != null)
                {
                	//STARTED(400)时先停止
                    if(current.player.getState() == Player.STARTED)
                    {
                        current.player.stop();
                    }
                    current.player.close();
                    current.player = null;
                }
            }
            catch(Throwable throwable) { }
            // Clearing current means a later unmute or pause resume has nothing to restart.
            current = null;
        }
    }
    //关的时候停current的player，开的时候play
    public static void setMuted(boolean flag)
    {
        if(muted != flag)
        {
            muted = flag;
            if(current != null)
            {
                if(muted)
                {
                    try
                    {
                        if(current.player != null)
                        {
                            current.player.close();
                            current.player = null;
                        }
                    }
                    catch(Throwable throwable)
                    {
                        Scene.showMessage(throwable.toString());
                    }
                } else
                if(current.loops == 0 && enabled)
                {
                    current.play(current.loops);
                }
            }
        }
    }
    //重新SoundManager.load(path)，取其player
    public final void run()
    {
        synchronized(this)
        {
            try
            {
                SoundManager soundmanager = SoundManager.load(path);
                // The fresh player is built before the old one is closed, so a failure here leaves
                // the existing player in place.
                soundmanager.player = Manager.createPlayer(soundmanager.data, "audio/midi");
                if(player != null)
                {
                    player.close();
                }
                player = soundmanager.player;
            }
            catch(Throwable throwable) { }
            finally
            {
                // Runs even after a failure, so any thread waiting on this object is always woken.
                notifyAll();
            }
        }
    }

    public final void playerUpdate(Player player1, String s, Object obj)
    {
    }

    private SoundManager()
    {
    }

}
