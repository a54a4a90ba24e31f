/*
 * Replacement for ActiveAndroid's ContentProvider: answers content://<package>/<table> with
 * that table's rows, and is told of every change so that loaders reload.
 */
package com.activeandroid.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;

public class ContentProvider extends android.content.ContentProvider {

    public static Uri createUri(Class<?> type, Long id) {
        Uri.Builder uri = new Uri.Builder().scheme("content")
                .authority(ActiveAndroid.getContext().getPackageName())
                .appendPath(ActiveAndroid.getTableName(type));
        if (id != null) {
            uri.appendPath(id.toString());
        }
        return uri.build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = ActiveAndroid.getDatabase().query(uri.getPathSegments().get(0), projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Throws here for getType, insert, delete and update, whereas ActiveAndroid's own provider
     * carries these out on the model's table.
     */
    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("The models are read only through query");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Models are saved with Model.save()");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Models are deleted with Model.delete()");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Models are saved with Model.save()");
    }
}
