/*
 * Starts and stops the application as a MIDlet. startApp builds the shared Engine and stores the
 * MIDlet-Version property only when no Engine exists yet, so a restart after pauseApp reuses it.
 */
import javax.microedition.midlet.MIDlet;

public class GloftAS44 extends MIDlet
{
    public static Engine engine;
    public static String version;
    public static long instanceCount;
    
    static {
        GloftAS44.instanceCount = 2306987691549659413L;
    }
    
    public GloftAS44() {
        ++GloftAS44.instanceCount;
    }
    
    public final void pauseApp() {
        this.notifyPaused();
    }
    
    public final void startApp() {
        if (GloftAS44.engine == null) {
            GloftAS44.engine = new Engine(this);
            GloftAS44.version = this.getAppProperty("MIDlet-Version");
        }
    }
    
    public final void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }
}
