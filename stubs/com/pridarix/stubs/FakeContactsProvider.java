/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), for tests only. It
 * holds one contact with one phone number: a query of the contact's URI (what the contact picker
 * returns) gives its name, number and number type, and a phone lookup of that number gives its name.
 */
package com.pridarix.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

public class FakeContactsProvider extends ContentProvider {

    static String name, number;

    /** Registers the provider with one contact and returns the URI the contact picker hands back. */
    public static Uri install(String contactName, String phoneNumber) {
        name = contactName;
        number = phoneNumber;
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Data._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE });
        boolean lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());
        if (!lookup || number.equals(uri.getLastPathSegment())) {
            c.addRow(new Object[] { 1, name, number, Phone.TYPE_MOBILE });
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_ITEM_TYPE;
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
