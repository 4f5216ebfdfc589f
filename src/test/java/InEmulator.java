import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

// Runs a test class inside MicroEmulator's headless runtime: the MIDlet is started from the built
// classes, and the test class is loaded by the MIDlet's own class loader, so that it sees the
// game's classes as the running MIDlet does.
public class InEmulator extends BlockJUnit4ClassRunner
{
    private static ClassLoader loader;

    public InEmulator(Class test) throws Exception
    {
        // The test class is loaded again through the MIDlet's loader, so the statics it uses
        // belong to the running game.
        super(host().loadClass(test.getName()));
    }

    private static synchronized ClassLoader host() throws Exception
    {
        // The emulator starts once; later test classes reuse its loader.
        if (loader == null)
        {
            String path = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath();
            Headless.main(new String[] { "--appclasspath", path, "XConnection" });
            // Waits up to 10 s (200 × 50 ms) for the MIDlet to start.
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++)
            {
                Thread.sleep(50);
            }
            MIDletClassLoader midletLoader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // These classes are exempt from the loader's preprocessing, so they stay the ones the
            // outer JUnit runner knows.
            String[] shared = { "InEmulator", "org.junit.Test", "org.junit.Test$None", "org.junit.runner.RunWith", "org.junit.Assert", "org.junit.Before" };
            for (int i = 0; i < shared.length; i++)
            {
                midletLoader.disableClassPreporcessing(shared[i]);
            }
            loader = midletLoader;
        }
        return loader;
    }
}
