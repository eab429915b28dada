/*
 * Runs an animated sprite with sound on a full-screen canvas. The constructor sets up an
 * off-screen buffer, posts the main sound bank's load, and starts the sound worker and then a
 * drawing thread. run builds the sprite's images for every palette and waits until the sound
 * thread has cleared the load request. It then asks for track 1 and loops: it advances the frame,
 * redraws the buffer and repaints. keyPressed talks to the sound worker through MidiSoundThread's
 * static request fields, and to the drawing loop through the sprite's current palette.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen game canvas: starts the sound worker and draws into a 240x320 buffer from its own
 * thread; keys post sound requests and choose the sprite's palette.
 */
public final class Engine extends Canvas implements Runnable
{
    /**
     * Graphics of the off-screen buffer, set by the constructor. run and closeStream draw through
     * it, so neither works before an Engine exists.
     */
    public static Graphics graphics;
    /**
     * Id of the track the tests read as playing. Its starting value, -1, stands for none.
     */
    public static int currentSound;
    /**
     * Starts at 3, and the UP and DOWN keys keep it between 0 and 5.
     */
    public static int volume;
    /**
     * Ids that FIRE steps through in the main bank, 0 to 13. altSoundIds holds the alternate
     * bank's 14 and 15.
     */
    static byte[] soundIds;
    static byte[] altSoundIds;
    final Image buffer;
    final MidiSoundThread soundThread;
    Sprite sprite;
    /**
     * Current frame of action 0. tick counts how many loop passes it has been shown.
     */
    int frame;
    int tick;
    /**
     * Index into the current bank's id table, not an id. FIRE plays the id it points at and then
     * moves it on.
     */
    int nextSound;
    /**
     * Kept between 0 and paletteCount - 1 by the LEFT and RIGHT keys.
     */
    int palette;
    boolean altBank;
    
    static {
        Engine.currentSound = -1;
        Engine.volume = 3;
        Engine.soundIds = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
        Engine.altSoundIds = new byte[] { 14, 15 };
    }
    
    Engine(final MIDlet midlet) {
        this.setFullScreenMode(true);
        // The buffer is a fixed 240x320, and every clip and fill in this class uses that size.
        this.buffer = Image.createImage(240, 320);
        Engine.graphics = this.buffer.getGraphics();
        Display.getDisplay(midlet).setCurrent(this);
        // The thread serves one request a wake-up, so the main bank's load is posted before it starts.
        MidiSoundThread.loadRequest = 0;
        this.soundThread = new MidiSoundThread();
        // The sound worker starts first, then the drawing thread, which waits in run until the
        // posted load is served.
        this.soundThread.start();
        new Thread(this).start();
    }
    
    /**
     * Copies the resource into memory in reads of up to 1024 bytes and returns a stream over the
     * copy. The loop stops at the first read that returns 0 or -1. For example, a 2500-byte
     * resource could arrive as 1024, 1024 and 452 bytes.
     */
    static DataInputStream openResource(final String path) throws IOException {
        // Read whole, so that available() gives the resource's length as it does on a phone.
        final InputStream in = Engine.class.getResourceAsStream(path);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] chunk = new byte[1024];
        for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
            out.write(chunk, 0, n);
        }
        in.close();
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }
    
    /**
     * Closes the stream without throwing. On an IOException it paints one black pixel at 0, 0 of
     * the buffer and returns.
     */
    static void closeStream(final InputStream in) {
        try {
            in.close();
        }
        catch (IOException ex) {
            Engine.graphics.setClip(0, 0, 240, 320);
            Engine.graphics.setColor(0);
            Engine.graphics.fillRect(0, 0, 1, 1);
        }
    }
    
    static void yieldTime() {
        Thread.yield();
    }
    
    /**
     * Drawing loop, run on the thread the constructor starts. It returns only if interrupted while
     * sleeping.
     */
    public final void run() {
        this.sprite = new Sprite(0);
        // Images for every palette are built before the first frame, and only the call for the
        // last palette passes true.
        for (int i = 0; i < this.sprite.paletteCount; ++i) {
            this.sprite.buildImages(i, 0, -1, -1, i == this.sprite.paletteCount - 1);
        }
        // A play posted before the main bank is loaded would wait for the next wake-up.
        while (MidiSoundThread.loadRequest != -1) {
            Engine.yieldTime();
        }
        // Track 1 is the one the MIDlet test waits for as the title track.
        this.soundThread.requestPlay(1);
        while (true) {
            // getFrameAttr gives how many ticks a frame lasts. With 20, ticks 1 to 19 keep the
            // frame, and the 20th resets tick and moves on, about a second at 50 ms a tick. The
            // modulo wraps to frame 0 after the last frame.
            if (++this.tick >= this.sprite.getFrameAttr(0, this.frame)) {
                this.tick = 0;
                this.frame = (this.frame + 1) % this.sprite.getFrameCount(0);
            }
            // The clip is reset to the whole buffer before each black clear, because the Graphics
            // is shared static state that other code also sets.
            Engine.graphics.setClip(0, 0, 240, 320);
            Engine.graphics.setColor(0);
            Engine.graphics.fillRect(0, 0, 240, 320);
            // Action 0's current frame is anchored at the buffer's centre, 120, 160.
            this.sprite.drawFrame(Engine.graphics, 0, this.frame, 120, 160, 0, 0, 0);
            if (GloftAS44.version != null) {
                Engine.graphics.setColor(0xFFFFFF);
                Engine.graphics.drawString(GloftAS44.version, 2, 2, Graphics.TOP | Graphics.LEFT);
            }
            this.repaint();
            try {
                // The 50 ms sleep holds the loop to at most about 20 passes a second, and an
                // interrupt ends the thread.
                Thread.sleep(50);
            }
            catch (InterruptedException ex) {
                return;
            }
        }
    }
    
    /**
     * Copies the buffer as run last left it.
     */
    protected final void paint(final Graphics g) {
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    protected final void keyPressed(final int keyCode) {
        // STAR toggles the bank and restarts the index at 0, which keeps it inside the two-entry
        // alternate table.
        if (keyCode == Canvas.KEY_STAR) {
            this.altBank = !this.altBank;
            this.nextSound = 0;
            // notify needs the sound thread's monitor, and the request is written under the same
            // lock. -2 asks for the alternate bank and 0 for the main one.
            synchronized (this.soundThread) {
                MidiSoundThread.loadRequest = this.altBank ? -2 : 0;
                this.soundThread.notify();
            }
            return;
        }
        if (keyCode == Canvas.KEY_POUND) {
            this.soundThread.requestStop();
            return;
        }
        final int action = this.getGameAction(keyCode);
        if (action == Canvas.FIRE) {
            final byte[] ids = this.altBank ? Engine.altSoundIds : Engine.soundIds;
            // In the main bank with nextSound at 13, this plays id 13 and wraps the index to 0.
            this.soundThread.requestPlay(ids[this.nextSound]);
            this.nextSound = (this.nextSound + 1) % ids.length;
        }
        else if (action == Canvas.UP && Engine.volume < 5) {
            ++Engine.volume;
        }
        else if (action == Canvas.DOWN && Engine.volume > 0) {
            --Engine.volume;
        }
        else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            // LEFT adds paletteCount - 1, which modulo paletteCount steps back without going
            // negative. With 3 palettes, palette 0 goes to 2.
            final int step = action == Canvas.LEFT ? this.sprite.paletteCount - 1 : 1;
            this.palette = (this.palette + step) % this.sprite.paletteCount;
            this.sprite.setCurrentPalette(this.palette);
        }
    }
}
