/*
 * Serves tests as an in-memory ContentProvider that Robolectric installs under any authority.
 * Robolectric.setupContentProvider creates a new instance on each call, so registering an
 * authority again gives an empty provider. Inserted rows are kept per URI path. query either
 * answers a /threadID look-up with a one-row cursor or returns every stored row for the path,
 * ignoring selection, arguments and sort order.
 */
package de.melverel.diagnostics.transfer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Test provider: keeps inserted rows per path in memory and answers the SMS provider's
 * "threadID" look-up with one id per recipient.
 */
public class MemoryProvider extends ContentProvider {
    /**
     * Keyed by the URI path. String.valueOf turns a null path into "null" rather than throwing.
     */
    private final Map<String, List<ContentValues>> rows = new HashMap<>();
    /**
     * Recipients in first-seen order; a recipient's thread id is its index plus one.
     */
    private final List<String> threads = new ArrayList<>();

    public static MemoryProvider register(String authority) {
        return Robolectric.setupContentProvider(MemoryProvider.class, authority);
    }

    /**
     * Returns the live list, created on first use, so tests can inspect what insert appended.
     */
    public List<ContentValues> rows(Uri uri) {
        return rows.computeIfAbsent(String.valueOf(uri.getPath()), k -> new ArrayList<>());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Recipients a, b, a get ids 1, 2, 1, which is why messages to the same address share a
        // thread.
        if ("/threadID".equals(uri.getPath())) {
            String recipient = uri.getQueryParameter("recipient");
            if (!threads.contains(recipient)) {
                threads.add(recipient);
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{threads.indexOf(recipient) + 1L});
            return cursor;
        }
        List<ContentValues> list = rows(uri);
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        // With a projection, the cursor has exactly those columns in that order, and keys a row
        // lacks give null. Without one, it has the union of all stored keys in first-seen order.
        if (projection != null) {
            columns.addAll(java.util.Arrays.asList(projection));
        } else {
            for (ContentValues values : list) {
                columns.addAll(values.keySet());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues values : list) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                row.add(values.get(column));
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are copied, so later changes by the caller do not alter the stored row.
        rows(uri).add(new ContentValues(values));
        // The returned id is the row's 1-based position in its path's list, for example 3 for the
        // third insert.
        return ContentUris.withAppendedId(uri, rows(uri).size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
