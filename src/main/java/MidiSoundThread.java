/*
 * Plays MIDI sounds on a separate thread: callers store a request in a static field and notify,
 * and run serves it while holding this object's monitor. loadSounds reads an offset-indexed
 * resource into one prefetched Player per sound id. playSound starts a player with a volume and
 * loop count and records its id in Engine.currentSound, and stopSound halts whichever player that
 * field names. playerUpdate stops the current sound when it ends or reports an error, except while
 * Engine.currentSound is 1, 14, 2 or 9.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiSoundThread extends Thread implements PlayerListener
{
    /**
     * run loops while this is true, but it is tested only after wait returns, so clearing it ends
     * the thread only after one more notify.
     */
    public static boolean running;
    static byte[][] soundData;
    /**
     * One prefetched Player per sound id in 16 slots. The first loadSounds creates the slots, and
     * each later one closes and clears them.
     */
    static Player[] players;
    public static int trackIdle;
    public static int trackLoop;
    public static int trackOnce;
    public static int trackRepeat;
    /**
     * Multiplies Engine.volume after start: a volume of 5 gives level 85, and VolumeControl clamps
     * anything above 100, so 6 gives 100.
     */
    public static int volumeScale;
    /**
     * Pending requests, where -1 means none; run sets each back to -1 after serving it.
     */
    static int playRequest;
    static int stopRequest;
    static int loadRequest;
    public VolumeControl volumeControl;
    
    static {
        MidiSoundThread.running = true;
        MidiSoundThread.trackIdle = 0;
        MidiSoundThread.trackLoop = 1;
        MidiSoundThread.trackOnce = 2;
        MidiSoundThread.trackRepeat = 3;
        MidiSoundThread.volumeScale = 17;
        MidiSoundThread.playRequest = -1;
        MidiSoundThread.stopRequest = -1;
        MidiSoundThread.loadRequest = -1;
    }
    
    /**
     * Runs on the player's event thread but needs this object's monitor, so it waits while run is
     * serving a request. Every catch in this class resets the engine graphics clip to 240 by 320
     * and paints a black pixel at the origin.
     */
    public final synchronized void playerUpdate(final Player player, final String event, final Object eventData) {
        try {
            if ((event == PlayerListener.END_OF_MEDIA || event.equals(PlayerListener.ERROR)) && Engine.currentSound != 1 && Engine.currentSound != 14 && Engine.currentSound != 2 && Engine.currentSound != 9) {
                this.stopSound();
            }
        }
        catch (Exception ex) {
            Engine.graphics.setClip(0, 0, 240, 320);
            Engine.graphics.setColor(0);
            Engine.graphics.fillRect(0, 0, 1, 1);
        }
    }
    
    /**
     * Holds the monitor except inside wait, so the request setters block until the current request
     * is served. Each wake-up handles at most one request, checked in the order load, stop, play;
     * any other pending field stays set until the next notify.
     */
    public final synchronized void run() {
        while (MidiSoundThread.running) {
            if (MidiSoundThread.loadRequest != -1) {
                this.loadSounds(MidiSoundThread.loadRequest);
                MidiSoundThread.loadRequest = -1;
            }
            else if (MidiSoundThread.stopRequest != -1) {
                this.stopSound();
                MidiSoundThread.stopRequest = -1;
            }
            else if (MidiSoundThread.playRequest != -1) {
                this.playSound(MidiSoundThread.playRequest);
                MidiSoundThread.playRequest = -1;
            }
            try {
                this.wait();
            }
            catch (Exception ex) {
                Engine.graphics.setClip(0, 0, 240, 320);
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(0, 0, 1, 1);
            }
        }
    }
    
    /**
     * Overwrites a play request that has not been served yet, so only the latest id is played.
     */
    final synchronized void requestPlay(final int playRequest) {
        MidiSoundThread.playRequest = playRequest;
        this.notify();
    }
    
    /**
     * Any value other than -1 marks a stop; 0 is only a flag.
     */
    final synchronized void requestStop() {
        MidiSoundThread.stopRequest = 0;
        this.notify();
    }
    
    /**
     * An index of -2 loads the two-entry /sound1.bin through Engine.altSoundIds. Any other index
     * loads the 14-entry /sound.bin through Engine.soundIds, from position index to the end of
     * that array.
     */
    public final void loadSounds(final int index) {
        ByteArrayInputStream stream = null;
        DataInputStream dataInputStream = null;
        try {
            int position = 0;
            String path;
            byte[] ids;
            int first;
            int length;
            int entryCount;
            if (index == -2) {
                path = "/sound1.bin";
                ids = Engine.altSoundIds;
                first = 0;
                length = ids.length;
                entryCount = 2;
            }
            else {
                path = "/sound.bin";
                ids = Engine.soundIds;
                first = index;
                length = ids.length;
                entryCount = 14;
            }
            dataInputStream = Engine.openResource(path);
            // The first unsigned short, ahead of the offset table, is skipped.
            dataInputStream.readUnsignedShort();
            // offset table; the alternate file's entries follow the 14 of the main file
            final int[] offsets = new int[17];
            // Each table entry is the end of one sound, measured from the data after the table, so
            // sound id spans offsets[id] to offsets[id+1]. The main file fills offsets[1..14]. The
            // alternate file fills only offsets[15] and [16], so id 14 spans 0 to offsets[15] and
            // id 15 spans offsets[15] to offsets[16].
            offsets[0] = 0;
            for (int i = 1; i < entryCount + 1; ++i) {
                offsets[i + (index == -2 ? 14 : 0)] = dataInputStream.readUnsignedShort();
            }
            if (MidiSoundThread.players == null) {
                MidiSoundThread.players = new Player[16];
                MidiSoundThread.soundData = new byte[16][];
            }
            else {
                // Stops the old sound and closes every old player before reloading, while
                // currentSound still names the playing id; it is reset to -1 below.
                this.stopSound();
                for (int j = 0; j < 16; ++j) {
                    if (MidiSoundThread.players[j] != null) {
                        MidiSoundThread.players[j].close();
                        MidiSoundThread.players[j] = null;
                    }
                    MidiSoundThread.soundData[j] = null;
                }
            }
            // No sound is current after a reload, and playSound accepts any id while currentSound
            // is -1.
            Engine.currentSound = -1;
            for (int k = first; k < length; ++k) {
                final byte id = ids[k];
                // position is where the stream stands relative to the start of the data. Each skip
                // therefore moves forward from the end of the sound read before, in the order the
                // ids array lists them.
                dataInputStream.skip(offsets[id] - position);
                final byte[] data = new byte[offsets[id + 1] - offsets[id]];
                dataInputStream.readFully(data);
                position = offsets[id + 1];
                if (id >= 0) {
                    stream = new ByteArrayInputStream(data);
                    MidiSoundThread.players[id] = Manager.createPlayer(stream, "audio/midi");
                    stream.close();
                    // Prefetching here means playSound's start does not have to acquire the
                    // player's resources first.
                    MidiSoundThread.players[id].prefetch();
                }
            }
            Engine.closeStream(dataInputStream);
            dataInputStream = null;
        }
        catch (Exception ex) {
            Engine.graphics.setClip(0, 0, 240, 320);
            Engine.graphics.setColor(0);
            Engine.graphics.fillRect(0, 0, 1, 1);
            try {
                if (stream != null) {
                    Engine.closeStream(stream);
                }
                if (dataInputStream != null) {
                    Engine.closeStream(dataInputStream);
                }
            }
            catch (Exception ex2) {
                Engine.graphics.setClip(0, 0, 240, 320);
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(0, 0, 1, 1);
            }
        }
        Engine.yieldTime();
    }
    
    /**
     * Any exception, such as players still being null or an id outside 0..15, yields null, which
     * playSound treats as nothing to play.
     */
    private static Player getPlayer(final int id) {
        Player player;
        try {
            player = MidiSoundThread.players[id];
        }
        catch (Exception ex) {
            Engine.graphics.setClip(0, 0, 240, 320);
            Engine.graphics.setColor(0);
            Engine.graphics.fillRect(0, 0, 1, 1);
            player = null;
        }
        Engine.yieldTime();
        return player;
    }
    
    public final void playSound(final int id) {
        // Sounds play only with a nonzero volume and never while sound 2 is current. If another
        // sound is current, only ids 2, 9, 3 and 6 replace it; for example, with sound 5 current a
        // request for 4 is ignored.
        if (Engine.volume != 0 && Engine.currentSound != 2 && (Engine.currentSound == -1 || id == 2 || id == 9 || id == 3 || id == 6)) {
            try {
                this.stopSound();
                final Player player = getPlayer(id);
                if (player != null) {
                    this.volumeControl = (VolumeControl)player.getControl("VolumeControl");
                    this.volumeControl.setLevel(Engine.volume);
                    player.addPlayerListener(this);
                    // A loop count of -1 repeats without end, and 3 plays the clip three times in
                    // all.
                    if (id == 1) {
                        player.setLoopCount(-1);
                    }
                    else if (id == 9) {
                        player.setLoopCount(3);
                    }
                    player.start();
                    Engine.currentSound = id;
                    // The level is set to the unscaled volume before start and to volume times
                    // volumeScale after it.
                    this.volumeControl.setLevel(Engine.volume * MidiSoundThread.volumeScale);
                }
            }
            catch (Exception ex) {
                Engine.graphics.setClip(0, 0, 240, 320);
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(0, 0, 1, 1);
                // A failure stops whatever currentSound names and clears it.
                this.stopSound();
            }
        }
    }
    
    /**
     * Does nothing when no sound is current or its player is missing. currentSound returns to -1
     * even when stop throws a MediaException, but not when any other exception escapes.
     */
    public final void stopSound() {
        final int current = Engine.currentSound;
        if (current < 0 || MidiSoundThread.players == null || MidiSoundThread.players[current] == null) {
            return;
        }
        try {
            // Removing the listener before stopping keeps events caused by this stop out of
            // playerUpdate.
            MidiSoundThread.players[current].removePlayerListener(this);
            try {
                if (MidiSoundThread.players[current].getState() == Player.STARTED) {
                    MidiSoundThread.players[current].stop();
                    // If the player has not yet reached PREFETCHED, the thread yields once.
                    if (MidiSoundThread.players[current].getState() != Player.PREFETCHED) {
                        Thread.yield();
                    }
                }
            }
            catch (MediaException ex) {
                Engine.graphics.setClip(0, 0, 240, 320);
                Engine.graphics.setColor(0);
                Engine.graphics.fillRect(0, 0, 1, 1);
                ex.printStackTrace();
            }
            Engine.currentSound = -1;
        }
        catch (Exception ex2) {
            Engine.graphics.setClip(0, 0, 240, 320);
            Engine.graphics.setColor(0);
            Engine.graphics.fillRect(0, 0, 1, 1);
        }
    }
}
