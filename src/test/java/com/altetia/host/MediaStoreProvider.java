package com.altetia.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's media store (authority "media"): the pictures in the phone's gallery, each row with its
 * id, file path (DATA) and orientation, as the gallery picker and the thumbnail code query them.
 */
public class MediaStoreProvider extends ContentProvider {
    private final List<String> paths = new ArrayList<>();

    /** Registers the media store in the host. */
    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Puts a picture into the gallery; returns its content URI, as the gallery picker hands it back. */
    public Uri add(File picture) {
        paths.add(picture.getAbsolutePath());
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size());
    }

    /** The file a picture's content URI names. */
    public String path(Uri picture) {
        return paths.get((int) ContentUris.parseId(picture) - 1);
    }

    /**
     * The platform's scan of the file a capture request names as its output (MediaStore.scanFile, for apps that target
     * below Android 11): the file joins the gallery and the request carries its content URI instead.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle scanned = new Bundle();
        scanned.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
        return scanned;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean one = uri.getPathSegments().size() > 3;
        for (int id = 1; id <= paths.size(); id++) {
            if (one && id != ContentUris.parseId(uri)) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                case MediaStore.Images.ImageColumns._ID:
                    row[i] = id;
                    break;
                case MediaStore.Images.ImageColumns.DATA:
                    row[i] = paths.get(id - 1);
                    break;
                default:
                    row[i] = 0;
                    break;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
