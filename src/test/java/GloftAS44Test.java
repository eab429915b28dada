/*
 * Boots the MIDlet once per test run through MicroEmulator's headless host. It checks that
 * GloftAS44.version matches the descriptor's MIDlet-Version and that a pause followed by a start
 * keeps the same Engine, then destroys the MIDlet. The sound and sprite tests call the same start
 * helper first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.FileInputStream;
import java.util.jar.Manifest;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet as MicroEmulator's headless host starts, pauses, resumes and ends it; exit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GloftAS44Test
{
    /**
     * Set by the first start call and reused by every later one, across test classes.
     */
    static GloftAS44 midlet;

    /** Starts the MIDlet once for the whole test run, as the host does, and waits for its title track. */
    static GloftAS44 start() throws InterruptedException {
        if (midlet == null) {
            // The system class loader option makes the MIDlet's classes the same ones whose static
            // fields the tests read.
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "GloftAS44.jad", "GloftAS44" });
            midlet = (GloftAS44) MIDletBridge.getCurrentMIDlet();
            // Polls up to 200 times at 20 ms, about 4 seconds, for the drawing thread's request of
            // track 1.
            for (int i = 0; i < 200 && Engine.currentSound != 1; ++i) {
                Thread.sleep(20);
            }
            assertEquals("the title track is requested at start", 1, Engine.currentSound);
        }
        return midlet;
    }

    @Test
    public void startBuildsOneEngineThatAResumeKeeps() throws Exception {
        final MIDletAccess access = MIDletBridge.getMIDletAccess(start());
        final Engine engine = GloftAS44.engine;
        // The descriptor is read with Manifest, since a .jad uses the same name: value lines.
        final String descriptorVersion = new Manifest(new FileInputStream("GloftAS44.jad")).getMainAttributes().getValue("MIDlet-Version");
        assertEquals(descriptorVersion, GloftAS44.version);
        access.pauseApp();
        access.startApp();
        assertSame(engine, GloftAS44.engine);
        assertEquals(descriptorVersion, GloftAS44.version);
    }

    /**
     * The z prefix sorts this test after the other one under NAME_ASCENDING, so the MIDlet is
     * destroyed last.
     */
    @Test
    public void zExitReachesNotifyDestroyed() throws Exception {
        MIDletBridge.getMIDletAccess(start()).destroyApp(true);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
