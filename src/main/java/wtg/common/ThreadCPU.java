/*
 * JNI bindings for per-thread CPU accounting: each thread registers by name, then calls
 * UpdateCPUTime to report.
 */
package wtg.common;

/**
 * Per-thread CPU time accounting of the engine: a thread registers once under a name, then
 * reports its CPU time from time to time.
 */
public class ThreadCPU
{
    public static native void RegisterThread(String name);
    public static native void UpdateCPUTime();

    static {
        NativeUtils.loadLibrary("wtg-common");
    }
}
