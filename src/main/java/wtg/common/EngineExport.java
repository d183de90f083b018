/*
 * Declares the Java entry points into the wtg-common native library as static native methods, plus
 * a static initializer that loads that library when the class is first initialized. There is no
 * Java logic here. Every call hands its arguments straight to native code, so the class works as a
 * flat call table grouped by name prefix: engine lifecycle, tests, login, wd_on_*, xfer_on_* and
 * calls from the UI.
 */
package wtg.common;

public class EngineExport
{
    static {
        NativeUtils.loadLibrary("wtg-common");
    }

    public static native void init_engine();
    public static native void uninit_engine();

    public static native void perform_test(String id, String data, boolean block);
    public static native void clear_test_history();
    public static native void re_run_tests();
    public static native void on_result_available(int id);

    public static native void attempt_interact_login(String user, String password, String server,
                                                     String domain, short type, String web_domain,
                                                     String custom_field, boolean save);
    public static native void attempt_interact_token_login();
    public static native void accept_or_reject_virtual_connection(int id, boolean result);
    public static native void report_software_use(long affiliation, String software);
    public static native void WTG_E_engine_event_with_str_data(short event, String reason);

    public static native void on_native_event(short event);
    public static native void WTG_E_accept_or_reject_remote_access(String reason);

    public static native void WTG_E_wd_on_disconnect();
    public static native void WTG_E_wd_on_connect(String host, boolean encrypted);
    public static native void WTG_E_wd_on_listen(String ip, String port);
    public static native void WTG_E_wd_on_discover(String[] shares);

    public static native void WTG_E_xfer_on_detect_content_paths(boolean stop);
    public static native void WTG_E_xfer_on_import_data_status(long handle, boolean success, short r_handle, short once);
    public static native void WTG_E_xfer_on_file_created(String reference);
    public static native void WTG_E_xfer_on_file_deleted(String reference);
    public static native void WTG_E_xfer_on_back();

    public static native void WTG_E_xfer_on_export_data(long handle, String marker, short p_handle, int offset);
    public static native void WTG_E_xfer_on_export_data_status(long handle, boolean success, short height, short once);

    public static native void WTG_E_call_from_UI(String long_handlePtr, String function, String result);
}
