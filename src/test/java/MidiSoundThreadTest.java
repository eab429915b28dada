/*
 * Drives the sound worker of the started MIDlet through Engine.keyPressed and a few direct writes
 * to Engine fields. After each key it waits until all three MidiSoundThread request fields are
 * back at -1. The tests check which players each bank loads, the volume limits, which ids may
 * start over a current track, and how stop and end of media leave currentSound.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.Test;

/** The sound thread as the started MIDlet runs it, driven through the game canvas's keys. */
public class MidiSoundThreadTest
{
    Engine engine;
    MidiSoundThread thread;

    @Before
    public void startWithNothingPlaying() throws Exception {
        GloftAS44Test.start();
        engine = GloftAS44.engine;
        thread = engine.soundThread;
        // Stopping first clears any track an earlier test left current, and the volume is then
        // reset to 3.
        press(Canvas.KEY_POUND);
        Engine.volume = 3;
    }

    /** Presses a key on the canvas and returns once the sound thread has served what it posted. */
    void press(final int keyCode) throws InterruptedException {
        engine.keyPressed(keyCode);
        // Waits up to 500 times 10 ms. The fields are read under the thread's monitor, the lock
        // keyPressed holds when it posts a load.
        for (int i = 0; i < 500; ++i) {
            synchronized (thread) {
                if (MidiSoundThread.loadRequest == -1 && MidiSoundThread.stopRequest == -1 && MidiSoundThread.playRequest == -1) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("request not served");
    }

    /**
     * Plays by index. In the main bank the index equals the id, while in the alternate bank index
     * 1 gives id 15.
     */
    void play(final int id) throws InterruptedException {
        engine.nextSound = id;
        press(engine.getKeyCode(Canvas.FIRE));
    }

    static void assertLoaded(final int from, final int to) {
        // Slot id must hold a player exactly when it lies between from and to, for all 16 ids.
        for (int id = 0; id < 16; ++id) {
            assertEquals("player " + id, id >= from && id <= to, MidiSoundThread.players[id] != null);
        }
    }

    @Test
    public void starSwitchesBanksAndEachLoadReplacesTheWholeSet() throws Exception {
        assertLoaded(0, 13);
        // A track is started before the switch so the test can check that the switch leaves none
        // current.
        play(4);
        press(Canvas.KEY_STAR);
        assertLoaded(14, 15);
        assertEquals(-1, Engine.currentSound);
        play(1);
        assertEquals("FIRE plays the alternate bank's ids", 15, Engine.currentSound);
        press(Canvas.KEY_STAR);
        assertLoaded(0, 13);
    }

    @Test
    public void playRulesAndVolumeKeys() throws Exception {
        // Four DOWN presses take the volume from 3 to 0.
        for (int i = 0; i < 4; ++i) {
            press(engine.getKeyCode(Canvas.DOWN));
        }
        assertEquals(0, Engine.volume);
        play(4);
        assertEquals("nothing plays at volume 0", -1, Engine.currentSound);
        // Six UP presses from 0 stop at 5, which checks the upper limit.
        for (int i = 0; i < 6; ++i) {
            press(engine.getKeyCode(Canvas.UP));
        }
        assertEquals(5, Engine.volume);
        play(4);
        assertEquals(4, Engine.currentSound);
        assertEquals("FIRE moves on to the next id", 5, engine.nextSound);
        play(5);
        assertEquals("only 2, 9, 3 or 6 start over a current track", 4, Engine.currentSound);
        // Each of 9, 3, 6 and 2 replaces the track before it. Once 2 is current, 9 no longer
        // starts.
        for (int id : new int[] { 9, 3, 6, 2 }) {
            play(id);
            assertEquals(id, Engine.currentSound);
        }
        play(9);
        assertEquals("nothing starts while 2 is current", 2, Engine.currentSound);
    }

    @Test
    public void poundStopsAndEndOfMediaStopsAllButFourTracks() throws Exception {
        play(4);
        press(Canvas.KEY_POUND);
        assertEquals(-1, Engine.currentSound);
        assertEquals("a stopped player is back to PREFETCHED", Player.PREFETCHED, MidiSoundThread.players[4].getState());
        for (int id : new int[] { 4, 1, 2, 9, 14 }) {
            Engine.currentSound = id;
            // The listener is called directly with END_OF_MEDIA and a null player. Of these five
            // ids, only 4 is cleared from currentSound.
            thread.playerUpdate(null, PlayerListener.END_OF_MEDIA, null);
            assertEquals(id == 4 ? -1 : id, Engine.currentSound);
        }
        // Reset so the next test starts with nothing current.
        Engine.currentSound = -1;
    }
}
