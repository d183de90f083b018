package wtg;

public class Context
{
    /**
     * Holds one process-wide context. It stays null until set is called, so callers of get must
     * handle null.
     */
    private static android.content.Context context = null;

    /**
     * Sets the current Android context.
     * Used in methods that require a context i.e. WLAN.
     *
     * @param context The context.
     */
    public static void set(android.content.Context context)
    {
        Context.context = context;
    }

    /**
     * Gets the current Android context.
     * @return The Android context or null.
     */
    public static android.content.Context get()
    {
        return context;
    }
}
