package com.amazon.socialplatform;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * The sending app's side of a share: files behind content URIs, as another app hands them on.
 */
public class TestMediaProvider extends ContentProvider {
    /**
     * The URIs built by put carry this authority, and it is the one registered with Robolectric,
     * so resolver calls on those URIs reach this class.
     */
    static final String AUTHORITY = "com.example.gallery.media";

    /** Stores the bytes as a file of the given name and returns its content URI. */
    public static Uri put(final Context context, final String name, final byte[] bytes) throws IOException {
        // Registering on every call is what makes the returned URI resolvable, even on the first
        // put of a test.
        Robolectric.setupContentProvider(TestMediaProvider.class, AUTHORITY);
        // Writing under an existing name replaces that file's earlier bytes.
        try (FileOutputStream out = new FileOutputStream(new File(directory(context), name))) {
            out.write(bytes);
        }
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    /** A small real PNG image, stored under the name. */
    public static Uri putPng(final Context context, final String name) throws IOException {
        // A 64 by 48 image filled with one color keeps the bytes small while still decoding as a
        // real PNG.
        final Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return put(context, name, png.toByteArray());
    }

    private static File directory(final Context context) {
        final File directory = new File(context.getCacheDir(), "shared-media");
        // mkdirs is called every time and its result is not checked; it also runs on openFile, so
        // reads never depend on an earlier put having created the folder.
        directory.mkdirs();
        return directory;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        // The mode argument is ignored and the file always opens read-only; a name with no file
        // behind it makes ParcelFileDescriptor.open throw FileNotFoundException.
        return ParcelFileDescriptor.open(new File(directory(getContext()), uri.getLastPathSegment()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(final Uri uri) {
        final String name = uri.getLastPathSegment();
        // Chosen by file extension alone: clip.mp4 gives video/mp4, park.png gives image/png, and
        // any other name, such as photo.gif, gives image/jpeg.
        return name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
    }

    @Override
    public boolean onCreate() {
        // Returning true marks the provider as loaded; it needs no setup because each file is
        // located from the context when it is opened.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // There are no rows to query, so a null cursor comes back.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Files are added only through put, so inserting through the resolver adds nothing and
        // returns null.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deleting through the resolver removes nothing and reports zero rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updating through the resolver changes nothing and reports zero rows.
        return 0;
    }
}
