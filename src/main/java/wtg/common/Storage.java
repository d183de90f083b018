/*
 * Declares the JNI bindings to the engine's native key/value store and loads wtg-common when the
 * class first initializes. Callers create a GlobalStorage and take the persistent root table from
 * it. They then walk or create named subtables and read or write typed values. Finally they
 * release the handle with Storage_Clear, as EngineImport.isAutoDiagnosticsOn does.
 */
package wtg.common;

/**
 * The engine's key/value store: nested tables holding typed values. The persistent root lives as
 * long as the process; a GlobalStorage handle is released with Storage_Clear.
 */
public class Storage
{
    public static native NativeHandle.GlobalStorage Storage_Create();
    public static native void Storage_Clear(NativeHandle.GlobalStorage storage);

    public static native NativeHandle.TableHandle Storage_Table_GetPersistent(NativeHandle.GlobalStorage storage);
    public static native NativeHandle.TableHandle Storage_Table_Create(NativeHandle.TableHandle table, String name);
    public static native NativeHandle.TableHandle Storage_Table_Get(NativeHandle.TableHandle table, String name);
    public static native boolean Storage_Table_Has(NativeHandle.TableHandle table, String name);

    public static native void Storage_Set_String(NativeHandle.TableHandle table, String key, String value);
    public static native void Storage_Set_Bool(NativeHandle.TableHandle table, String key, boolean value);
    public static native void Storage_Set_Integer(NativeHandle.TableHandle table, String key, long value);

    public static native boolean Storage_Get_Bool(NativeHandle.TableHandle table, String key);
    public static native boolean Storage_Has_Bool(NativeHandle.TableHandle table, String key);

    static {
        // Runs before any native method of this class can be called, so the bindings resolve on
        // first use.
        NativeUtils.loadLibrary("wtg-common");
    }
}
