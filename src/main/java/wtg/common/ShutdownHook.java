/*
 * Registers, at most once per process, a JVM shutdown hook that calls EngineExport.uninit_engine
 * on a thread named wtg-shutdown and ignores anything it throws.
 */
package wtg.common;

/**
 * Stops the engine when the process exits, so its threads end before the library goes away.
 * Installed once per process, however often the library is loaded.
 */
public class ShutdownHook
{
    private static boolean installed = false;

    public static synchronized void Install()
    {
        // The method is synchronized around the flag, so concurrent first calls still add only one
        // hook.
        if (installed) {
            return;
        }
        installed = true;

        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EngineExport.uninit_engine();
                } catch (Throwable ignored) {
                }
            }
        }, "wtg-shutdown"));
    }
}
