/*
 * Stand-in for Android's contacts provider together with the device's Facebook contacts sync,
 * neither of which Robolectric has. It keeps raw contacts and their data rows in SQLite, answers
 * RawContactsEntity queries with the caller's own selection, accepts inserted raw contacts and
 * data rows (addFriend writes a friend as the sync would), notifies RawContacts.CONTENT_URI on
 * every change, and serves a raw contact's display photo from its photo row. Runs register it with
 * Robolectric under ContactsContract.AUTHORITY.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FacebookContactsProvider extends ContentProvider {
    /** The account under which the device's Facebook sync stores friends. */
    public static final String FACEBOOK_ACCOUNT_NAME = "AMAZON_FACEBOOK_ACCOUNT";
    public static final String FACEBOOK_ACCOUNT_TYPE = "com.amazon.account.facebook";

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT_ENTITIES = 2;
    private static final int DATA = 3;
    private static final int DISPLAY_PHOTO = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contact_entities", RAW_CONTACT_ENTITIES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/display_photo", DISPLAY_PHOTO);
    }

    private SQLiteOpenHelper mHelper;

    /**
     * Writes a Facebook friend as the device's contacts sync does: a raw contact under the
     * Facebook account with the friend's id as its source id, a name row, and a photo row holding
     * the photo URL and, when given, the photo itself.
     */
    public static Uri addFriend(final ContentResolver resolver, final String sourceId,
            final String name, final String firstName, final String lastName,
            final String photoUrl, final byte[] photo) {
        final ContentValues rawContact = new ContentValues();
        rawContact.put(RawContacts.ACCOUNT_NAME, FACEBOOK_ACCOUNT_NAME);
        rawContact.put(RawContacts.ACCOUNT_TYPE, FACEBOOK_ACCOUNT_TYPE);
        rawContact.put(RawContacts.SOURCE_ID, sourceId);
        final Uri rawContactUri = resolver.insert(RawContacts.CONTENT_URI, rawContact);
        final long rawContactId = ContentUris.parseId(rawContactUri);

        final ContentValues nameRow = new ContentValues();
        nameRow.put(Data.RAW_CONTACT_ID, rawContactId);
        nameRow.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.DISPLAY_NAME, name);
        nameRow.put(StructuredName.GIVEN_NAME, firstName);
        nameRow.put(StructuredName.FAMILY_NAME, lastName);
        resolver.insert(Data.CONTENT_URI, nameRow);

        final ContentValues photoRow = new ContentValues();
        photoRow.put(Data.RAW_CONTACT_ID, rawContactId);
        photoRow.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photoRow.put(Data.DATA2, photoUrl);
        photoRow.put(Photo.PHOTO, photo);
        resolver.insert(Data.CONTENT_URI, photoRow);
        return rawContactUri;
    }

    @Override
    public boolean onCreate() {
        // No file name: the contacts live in memory for the life of the run.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " account_name TEXT, account_type TEXT, sourceid TEXT,"
                        + " deleted INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
                // The inner join leaves out raw contacts that have no data rows, whereas Android's
                // RawContactsEntity gives such a raw contact one row with null data columns.
                db.execSQL("CREATE VIEW raw_contact_entities AS SELECT raw_contacts._id AS _id,"
                        + " sourceid, account_name, account_type, deleted, data._id AS data_id,"
                        + " mimetype, data1, data2, data3 FROM raw_contacts"
                        + " JOIN data ON data.raw_contact_id = raw_contacts._id");
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        final String table;
        // Only these three tables can be queried here; any other contacts URI, which Android's
        // provider answers, throws.
        switch (MATCHER.match(uri)) {
            case RAW_CONTACT_ENTITIES:
                table = "raw_contact_entities";
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case DATA:
                table = "data";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        return mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final int match = MATCHER.match(uri);
        if (match != RAW_CONTACTS && match != DATA) {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        // Unlike Android's provider, inserting a raw contact here creates no aggregate contact and
        // no other rows.
        final long id = mHelper.getWritableDatabase().insertOrThrow(
                match == RAW_CONTACTS ? "raw_contacts" : "data", null, values);
        // A data row changes its raw contact, so observers of the raw contacts hear of both.
        getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * The mode is ignored and the file is always read-only, while Android's provider also opens a
     * display photo for writing; the bytes here come from the photo row's PHOTO blob rather than
     * from the provider's photo store.
     */
    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode)
            throws FileNotFoundException {
        if (MATCHER.match(uri) != DISPLAY_PHOTO) {
            throw new FileNotFoundException("No file at " + uri);
        }
        final String rawContactId = uri.getPathSegments().get(1);
        final byte[] photo;
        final Cursor cursor = mHelper.getReadableDatabase().query("data",
                new String[] {Photo.PHOTO}, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {rawContactId, Photo.CONTENT_ITEM_TYPE}, null, null, null);
        try {
            photo = cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
        if (photo == null) {
            throw new FileNotFoundException("No display photo for raw contact " + rawContactId);
        }
        try {
            final File file = File.createTempFile("display_photo", ".img", getContext().getCacheDir());
            final FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(photo);
            } finally {
                out.close();
            }
            return new AssetFileDescriptor(
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, photo.length);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Android's provider gives a MIME type for its URIs; this stub gives null for every URI.
     */
    @Override
    public String getType(final Uri uri) {
        return null;
    }

    /**
     * Android's provider deletes contacts; this stub always throws.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Contacts are not deleted here");
    }

    /**
     * Android's provider updates contacts; this stub always throws.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        throw new UnsupportedOperationException("Contacts are not updated here");
    }
}
