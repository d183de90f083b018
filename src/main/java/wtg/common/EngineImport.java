/*
 * Static entry points that the native engine calls into Java: HTTP through the host's proxy,
 * broadcasts for the UI and for the foreground app, the automatic-diagnostics flag read from
 * native storage, and a few transfer tasks. Asynchronous answers follow one protocol.
 * putResultAndNotify stores the value in results under the request id and then calls
 * EngineExport.on_result_available so the engine can fetch it. The host sets the static fields
 * proxy, interactInterface and peerHandler before the engine relies on them; if proxy is null,
 * http_request only logs.
 */
package wtg.common;

import android.content.Intent;

import de.melverel.diagnostics.BroadcastManager;
import de.melverel.diagnostics.transfer.wifip2p.WifiPeerHandler;
import de.melverel.diagnostics.unified.AppCallback;
import de.melverel.diagnostics.unified.InteractInterface;
import de.melverel.diagnostics.unified.UnifiedBGProxy;
import de.melverel.diagnostics.utils.OSUtils;
import de.melverel.diagnostics.utils.io.Logger;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Java half of the engine bridge: what the engine calls on the platform. Results asked for by a
 * request id are kept in {@link #results} and announced with EngineExport.on_result_available.
 */
public class EngineImport
{
    /** HTTP access lent by the host app. */
    public static UnifiedBGProxy proxy;
    /** Remote support calls of the host app. */
    public static InteractInterface interactInterface;
    /** Last Wi-Fi scan answer, as JSON, read by the engine after on_result_available. */
    public static String wifiScanResults;
    /** Id of the virtual connection the engine asked to accept. */
    public static int nVirutalConnecionId;
    /** Wi-Fi Direct handler the engine drives. */
    public static WifiPeerHandler peerHandler;
    /** Results by request id (String, Integer or Boolean), taken by the engine. */
    public static final Map<Integer, Object> results = new ConcurrentHashMap<>();

    /**
     * True while the engine has automatic diagnostics switched on (bool "auto_diagnostics" in its
     * persistent "app" table).
     */
    public static boolean isAutoDiagnosticsOn()
    {
        // Each call creates its own storage handle and releases it with Storage_Clear before
        // returning, so no handle is held between calls.
        NativeHandle.GlobalStorage storage = Storage.Storage_Create();
        NativeHandle.TableHandle table = Storage.Storage_Table_GetPersistent(storage);
        boolean on = false;
        // A missing "app" table and a missing key both give false, and only a stored true gives
        // true.
        if (Storage.Storage_Table_Has(table, "app")) {
            NativeHandle.TableHandle app = Storage.Storage_Table_Get(table, "app");
            // The Has check runs first, so Storage_Get_Bool is called only when the key exists.
            on = Storage.Storage_Has_Bool(app, "auto_diagnostics") && Storage.Storage_Get_Bool(app, "auto_diagnostics");
        }
        Storage.Storage_Clear(storage);
        return on;
    }

    /**
     * Makes an HTTP request through the host's proxy. The answer to a request of the engine (id
     * not 0) is its result; otherwise it goes out as ACTION_TDC_USERID for the login.
     */
    public static void http_request(String url, String method, String body, final int id)
    {
        // Without a proxy the request is dropped and the callback never runs, so an engine waiting
        // on this id gets no result.
        if (proxy == null) {
            Logger.error("http_request", "no proxy set");
            return;
        }

        AppCallback callback = new AppCallback() {
            @Override
            public void onResponse(int code, String response) {
                // A nonzero id is the engine's request id and receives the body; a null response
                // is stored as "" because ConcurrentHashMap rejects null values.
                if (id != 0) {
                    putResultAndNotify(id, response == null ? "" : response);
                } else {
                    Intent intent = new Intent("de.melverel.diagnostics.ACTION_TDC_USERID");
                    // On this path the response is sent as it is and may be null.
                    intent.putExtra("extra_key_http_request_params", response);
                    BroadcastManager.getInstance(wtg.Context.get()).sendBroadcast(intent);
                }
            }
        };

        // Method names are matched case-sensitively. Anything other than "PUT" or "POST",
        // including "post", becomes a GET and the body is ignored.
        switch (method) {
            case "PUT":
                proxy.httpPut(url, body, callback);
                break;
            case "POST":
                proxy.httpPost(url, body, callback);
                break;
            default:
                proxy.httpGet(url, callback);
                break;
        }
    }

    /** Hands an engine event to the page (WebviewFragment's ACTION_UI_EVENT). */
    public static void send_event_to_ui(String name, String payload)
    {
        Intent intent = new Intent("de.melverel.diagnostics.ACTION_UI_EVENT");
        intent.putExtra("key_ui_event_name", name);
        intent.putExtra("key_ui_event_payload", payload);
        BroadcastManager.getInstance(wtg.Context.get()).sendBroadcast(intent);
    }

    /**
     * The three overloads differ only in the stored type, which is how the engine gets a String,
     * Integer or Boolean back by id. A later result under the same id replaces the earlier one.
     */
    public static void putResultAndNotify(int reqId, String result)
    {
        // The value is stored before notifying, so the engine's lookup from the callback finds it.
        results.put(reqId, result);
        EngineExport.on_result_available(reqId);
    }

    public static void putResultAndNotify(int reqId, int result)
    {
        results.put(reqId, result);
        EngineExport.on_result_available(reqId);
    }

    public static void putResultAndNotify(int reqId, boolean result)
    {
        results.put(reqId, result);
        EngineExport.on_result_available(reqId);
    }

    public static void setPeerHandler(WifiPeerHandler handler)
    {
        peerHandler = handler;
    }

    /**
     * Sends the foreground app of OSUtils.runningServices (its "fg" row) as ACTION_FG_APP_CHANGE
     * with key_fg_app {"pkgid": ...}; a request id above 0 also gets it as its result ("" when no
     * app can be found, and then nothing is sent).
     */
    public static void detect_foreground_app(int reqId)
    {
        android.content.Context context = wtg.Context.get();
        String fgApp = null;
        try {
            // Expects an "apps" object keyed by the name in "fg", where each entry has an "appid".
            // Any missing key or wrong type throws into the catch and leaves fgApp null.
            JSONObject running = OSUtils.runningServices(context);
            if (running.has("apps")) {
                String pkgid = running.getJSONObject("apps").getJSONObject(running.getString("fg")).getString("appid");
                // For example, appid com.example.app gives {"pkgid":"com.example.app"}.
                fgApp = new JSONObject().put("pkgid", pkgid).toString();
            }
        } catch (Exception e) {
            Logger.error("detect_foreground_app", e.toString());
        }

        if (fgApp != null) {
            Intent intent = new Intent("de.melverel.diagnostics.ACTION_FG_APP_CHANGE");
            intent.putExtra("key_fg_app", fgApp);
            BroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        // A request id of 0 or below only broadcasts, and the engine then gets no result.
        if (reqId > 0) {
            putResultAndNotify(reqId, fgApp == null ? "" : fgApp);
        }
    }

    public static void resumeSMSTask(String path)
    {
        new de.melverel.diagnostics.transfer.support.RestoreSMS(path, true).execute();
    }

    public static File getInstalledAppsList()
    {
        return de.melverel.diagnostics.transfer.backup.AppsListBackup.writeInstalledAppsList();
    }

    public static void startDetectingContentPaths()
    {
        de.melverel.diagnostics.transfer.support.ContentPathsDetector.start();
    }
}
