package com.fenladex.money.data.repository;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.fenladex.money.data.DataManager;

import java.io.InputStream;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Reads the phone's contacts through the ContentResolver: the name and first phone number of a
 * picked contact, and a contact's photo. Reading needs the READ_CONTACTS permission, which the
 * caller asks for; without it the query fails and the error reaches onError.
 */
public final class ContactsService extends BackupBase {

    public ContactsService(DataManager dataManager) {
        super(dataManager);
    }

    /**
     * Emits the contact the uri points at (as the contact picker returns it), or null when the uri
     * matches no contact. The phone is null when the contact has no number.
     */
    public Observable<ContactInfo> getContactInfo(final Uri contactUri) {
        return wrap(Observable.fromCallable(new Callable<ContactInfo>() {
            @Override
            public ContactInfo call() {
                ContentResolver resolver = getApp().getContentResolver();
                Cursor cursor = resolver.query(contactUri, new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER}, null, null, null);
                if (cursor == null) {
                    return null;
                }
                long id;
                String name;
                boolean hasPhone;
                try {
                    if (!cursor.moveToFirst()) {
                        return null;
                    }
                    id = cursor.getLong(0);
                    name = cursor.getString(1);
                    hasPhone = !cursor.isNull(2) && cursor.getInt(2) > 0;
                } finally {
                    cursor.close();
                }
                String phone = hasPhone ? findPhone(resolver, id) : null;
                return new ContactInfo(id, name, phone);
            }
        }));
    }

    /**
     * Emits the contact's photo, or null when the contact has none.
     */
    public Observable<Bitmap> getContactPhoto(final long contactId) {
        return wrap(Observable.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(
                        getApp().getContentResolver(), uri);
                if (stream == null) {
                    return null;
                }
                try {
                    return BitmapFactory.decodeStream(stream);
                } finally {
                    stream.close();
                }
            }
        }));
    }

    /**
     * The contact's first phone number, or null.
     */
    private static String findPhone(ContentResolver resolver, long contactId) {
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A picked contact: its id (for the photo), display name and phone number.
     */
    public static final class ContactInfo {
        private final long id;
        private final String name;
        private final String phone;

        public ContactInfo(long id, String name, String phone) {
            this.id = id;
            this.name = name;
            this.phone = phone;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }
    }
}
