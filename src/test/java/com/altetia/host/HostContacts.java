/*
 * Stands in for the phone's contacts provider inside a test sandbox. The static add builds a batch
 * of inserts that reaches insert through the content resolver. onCreate creates two tables and
 * three views over them. query turns a URI's path into a view, a WHERE clause and bound arguments.
 * insert, update and delete write only the raw_contacts and data tables and then notify the URI.
 * Every query result is copied into a MatrixCursor that watches the authority URI, so later writes
 * reach the observers of earlier results.
 */
package com.altetia.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's contacts provider (authority com.android.contacts), which Robolectric lacks: raw contacts and their data
 * rows kept in an in-memory SQLite database, each raw contact its own contact. It answers the URIs the app and the
 * contacts app use: raw_contacts[/#], data[/#], data/phones[/#], contacts[/#], contacts/lookup/KEY[/#] and
 * phone_lookup/NUMBER; applyBatch is ContentProvider's own. Results come as a copied cursor, as they do from the
 * provider's process on a device (column names match in any case).
 */
public class HostContacts extends ContentProvider {
    /**
     * A correlated subquery on the alias r that gives data1 of one structured-name row of that raw
     * contact, which is where StructuredName.DISPLAY_NAME is stored. Any view that embeds it must
     * alias raw_contacts as r.
     */
    private static final String NAME = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '"
            + StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1)";
    /**
     * Created in onCreate with a null path, so it is in memory and lasts only as long as this
     * provider instance.
     */
    private SQLiteDatabase db;

    /** Registers the provider for the contacts authority (once a sandbox). */
    static void install() {
        // A null client means nothing serves the authority yet, so a second call in the same
        // sandbox does not register the provider again.
        if (Host.app().getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY) == null) {
            Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
        }
    }

    /** The user saves a contact in the phone book, as the contacts app does: the first number as mobile, the second as home, others as work. */
    public static void add(String displayName, String... numbers) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Operation 0 inserts the raw contact; each later row takes RAW_CONTACT_ID by back
        // reference to operation 0, which reads the id from the URI that insert returns.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, displayName).build());
        // For example, add("Ann", "555", "777", "999") stores 555 as TYPE_MOBILE, 777 as TYPE_HOME
        // and 999 as TYPE_WORK in data2, with each number in data1.
        for (int i = 0; i < numbers.length; i++) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, numbers[i])
                    .withValue(Phone.TYPE, i == 0 ? Phone.TYPE_MOBILE : i == 1 ? Phone.TYPE_HOME : Phone.TYPE_WORK).build());
        }
        // ContentProvider's applyBatch runs the operations in order, each through this class's
        // insert.
        Host.app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0,"
                + " version INTEGER DEFAULT 1, starred INTEGER DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0,"
                + " is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0");
        // Adds data1 to data14 as TEXT and data15 as BLOB.
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        db.execSQL(data.append(", data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)").toString());
        // The lookup key is the raw contact id as text: raw contact 7 has lookup "7" and is found
        // by contacts/lookup/7. Rows marked deleted are hidden from this view and from view_data,
        // but they still appear in view_raw_contacts.
        db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id, r._id || '' AS lookup, " + NAME + " AS display_name, "
                + NAME + " AS display_name_alt, EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number, r.starred AS starred, NULL AS photo_id,"
                + " 0 AS times_contacted, 1 AS in_visible_group FROM raw_contacts r WHERE r.deleted = 0");
        db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, r._id AS contact_id, " + NAME + " AS display_name"
                + " FROM raw_contacts r");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, r.account_name, r.account_type,"
                + " r.sourceid, r._id || '' AS lookup, " + NAME + " AS display_name, r.starred AS starred"
                + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The first segment picks the view; a numeric second segment, if any, becomes an _id
        // clause.
        List<String> path = uri.getPathSegments();
        String view;
        String where = null;
        // Starts empty rather than null so that concat can join it with the caller's arguments;
        // concat gives null when both are empty.
        String[] args = new String[0];
        // An empty path gives "", which matches no branch, so the query returns null.
        String first = path.isEmpty() ? "" : path.get(0);
        if (first.equals("phone_lookup") && path.size() > 1) {
            return phoneLookup(path.get(1), projection);
        } else if (first.equals("raw_contacts")) {
            view = "view_raw_contacts";
        } else if (first.equals("data")) {
            view = "view_data";
            if (path.size() > 1 && path.get(1).equals("phones")) {
                where = "mimetype = ?";
                args = new String[] { Phone.CONTENT_ITEM_TYPE };
                // The path is shifted so that an id stays at index 1: data/phones/12 becomes
                // [phones, 12] and filters on _id 12.
                path = path.subList(1, path.size());
            }
        } else if (first.equals("contacts")) {
            view = "view_contacts";
            if (path.size() > 2 && path.get(1).equals("lookup")) {
                where = "lookup = ?";
                args = new String[] { path.get(2) };
                // contacts/lookup/7/7 becomes [7, 7], so both the key and the _id clause apply;
                // contacts/lookup/7 becomes [7] and filters on the key alone.
                path = path.subList(2, path.size());
            }
        } else {
            return null;
        }
        // A segment that is not a number makes Long.parseLong throw NumberFormatException.
        if (path.size() > 1) {
            where = and(where, "_id = " + Long.parseLong(path.get(1)));
        }
        where = and(where, selection);
        // The URI's placeholders come first in the WHERE clause, so their arguments must come
        // before the caller's for the binding to line up.
        args = concat(args, selectionArgs);
        return copy(db.query(view, projection, where, args, null, null, sortOrder));
    }

    private Cursor phoneLookup(String number, String[] projection) {
        // Every phone row of a contact that is not deleted is read, and PhoneNumberUtils.compare
        // decides a match in Java rather than SQL, so numbers written in a different format can
        // still match.
        Cursor phones = db.query("view_data", new String[] { "contact_id", "data1", "data2", "data3" }, "mimetype = ?",
                new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, null);
        // The list is seeded with 0 so the IN list is never empty; _id values start at 1, so 0
        // matches nothing. Matches in contacts 3 and 5 give "0,3,5".
        StringBuilder ids = new StringBuilder("0");
        while (phones.moveToNext()) {
            if (PhoneNumberUtils.compare(number, phones.getString(1))) {
                ids.append(',').append(phones.getLong(0));
            }
        }
        phones.close();
        return copy(db.query("view_contacts", projection, "_id IN (" + ids + ")", null, null, null, null));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // Throws on a failed insert, for example a data row without a mimetype, which is NOT NULL.
        // The keys in values must be column names.
        long id = db.insertOrThrow(table, null, values);
        notifyChange(uri);
        // The returned URI ends in the new id, which is what applyBatch back references parse.
        return ContentUris.withAppendedId(table.equals("data") ? ContactsContract.Data.CONTENT_URI
                : ContactsContract.RawContacts.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The id clause is built without placeholders, so selectionArgs bind only to the caller's
        // selection.
        int count = db.update(table(uri), values, and(idClause(uri), selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        String where = and(idClause(uri), selection);
        int count;
        // Without caller_is_syncadapter=true the row stays but gets deleted = 1, which hides it
        // and its data from the contacts and data views.
        if (table.equals("raw_contacts") && !uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
            // Deleted by a user or an app: marked for its sync adapter, as a device does
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            count = db.update(table, deleted, where, selectionArgs);
        } else {
            if (table.equals("raw_contacts")) {
                // Data rows go first, selected by the same WHERE clause and arguments. After the
                // raw contacts are gone the subquery would match nothing and leave their data rows
                // behind.
                db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + (where == null ? "" : " WHERE " + where) + ")",
                        selectionArgs);
            }
            count = db.delete(table, where, selectionArgs);
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 2 && path.get(0).equals("data")) {
            // For data/ID the type is the row's own mimetype, or null if no row has that id.
            Cursor cursor = db.query("data", new String[] { "mimetype" }, "_id = " + Long.parseLong(path.get(1)), null,
                    null, null, null);
            String type = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();
            return type;
        } else if (path.size() == 2 && path.get(0).equals("contacts")) {
            return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
        } else if (path.size() == 2 && path.get(0).equals("raw_contacts")) {
            return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
        }
        return null;
    }

    private static String table(Uri uri) {
        // An empty path fails here at get(0). Any other first segment is refused, so contacts and
        // phone_lookup cannot be written.
        String first = uri.getPathSegments().get(0);
        if (first.equals("raw_contacts") || first.equals("data")) {
            return first;
        }
        throw new UnsupportedOperationException("the host's contacts provider does not write " + uri);
    }

    private static String idClause(Uri uri) {
        List<String> path = uri.getPathSegments();
        // Takes the last segment, so raw_contacts/5 and data/phones/12 give ids 5 and 12; a bare
        // table URI gives null.
        return path.size() > 1 ? "_id = " + Long.parseLong(path.get(path.size() - 1)) : null;
    }

    private static String and(String a, String b) {
        // Empty and null count alike: and(null, "x") is "x", and("a", "") is "a", and("a", "b") is
        // "(a) AND (b)".
        if (a == null || a.isEmpty()) {
            return b == null || b.isEmpty() ? null : b;
        }
        return b == null || b.isEmpty() ? a : "(" + a + ") AND (" + b + ")";
    }

    private static String[] concat(String[] a, String[] b) {
        // Returns null instead of an empty array when there is nothing to bind.
        if (b == null || b.length == 0) {
            return a.length == 0 ? null : a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Copies every row column by column, keeping SQLite's types: integers as Long, reals as
     * Double, blobs as byte[], and text or NULL through getString. It then closes the database
     * cursor.
     */
    private Cursor copy(Cursor cursor) {
        MatrixCursor copy = new MatrixCursor(cursor.getColumnNames());
        while (cursor.moveToNext()) {
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row[i] = cursor.getLong(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row[i] = cursor.getDouble(i);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        row[i] = cursor.getBlob(i);
                        break;
                    default:
                        row[i] = cursor.getString(i);
                }
            }
            copy.addRow(row);
        }
        cursor.close();
        // Registered at the authority root, so a change notified under any contacts path reaches
        // this cursor's observers.
        copy.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return copy;
    }

    private void notifyChange(Uri uri) {
        // A null observer means no observer is skipped.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
