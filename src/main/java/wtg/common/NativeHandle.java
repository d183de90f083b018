/*
 * Wraps the address of a native object in a long so Java code can pass it back to native calls.
 * Equality and hashing depend only on that address. The nested subclasses differ only in the type
 * name their toString prints. When the garbage collector finalizes a handle, the native clear
 * method is called to release the object.
 */
package wtg.common;

public class NativeHandle
{
    @Override
    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }

    public native void clear();

    /**
     * Zero marks an empty handle, which is the state of a freshly constructed one.
     */
    protected long pointer = 0;

    @Override
    public boolean equals(Object compare)
    {
        // Equality needs both addresses to be non-zero and the same, so an empty handle is not
        // even equal to itself. The subclass is ignored: a GlobalStorage and a TableHandle with
        // the same address compare equal.
        if (!(compare instanceof NativeHandle))
            return false;
        NativeHandle native_compare = (NativeHandle) compare;
        return pointer != 0 && native_compare.pointer != 0 && pointer == native_compare.pointer;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit address into 32 bits by XOR of its high and low halves. For example,
        // 0x100000002 gives 1 ^ 2 = 3.
        return (int) (pointer ^ (pointer >>> 32));
    }

    public static class GlobalStorage extends NativeHandle
    {
        @Override
        public String toString() {
            return "WTG::Handle::Ptr<GlobalStorage>@" + Long.toHexString(pointer);
        }
    }

    public static class NetworkInterfaceInfo extends NativeHandle
    {
        @Override
        public String toString() {
            return "WTG::Handle::Ptr<NetworkInterfaceInfo>@" + Long.toHexString(pointer);
        }
    }

    public static class NotificationRegistrationClass extends NativeHandle
    {
        @Override
        public String toString() {
            return "WTG::Handle::Ptr<NotificationRegistrationClass>@" + Long.toHexString(pointer);
        }
    }

    public static class NotificationTable extends NativeHandle
    {
        @Override
        public String toString() {
            return "WTG::Handle::Ptr<NotificationTable>@" + Long.toHexString(pointer);
        }
    }

    public static class StorageSQLReadHandle extends NativeHandle
    {
        @Override
        public String toString() {
            return "WTG::Handle::Ptr<StorageSQLReadHandle>@" + Long.toHexString(pointer);
        }
    }

    public static class TableHandle extends NativeHandle
    {
        @Override
        public String toString() {
            return "WTG::Handle::Ptr<TableHandle>@" + Long.toHexString(pointer);
        }
    }

    public static class ThreadCPUScope extends NativeHandle
    {
        @Override
        public String toString() {
            return "WTG::Handle::Ptr<ThreadCPUScope>@" + Long.toHexString(pointer);
        }
    }
}
