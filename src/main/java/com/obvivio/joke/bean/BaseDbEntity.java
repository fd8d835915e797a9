package com.obvivio.joke.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvivio.joke.db.DatabaseProvider;

/**
 * Base of the rows kept by DatabaseProvider; subclasses append their table to CONTENT_URI.
 */
public abstract class BaseDbEntity {
    public static final Uri CONTENT_URI = DatabaseProvider.DATABASE_CONTENT_URI;

    public long mId;

    public abstract ContentValues toContentValues();

    public abstract BaseDbEntity restore(Cursor cursor);

    public abstract String[] getContentProjection();
}
