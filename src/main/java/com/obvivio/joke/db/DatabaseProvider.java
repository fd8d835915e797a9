/*
 * Exposes the joke and download tables of one SQLite database through content URIs. Each URI is
 * matched to a code: shifted right by BASE_SHIFT, the code indexes TABLE_NAMES, and its low bit
 * separates a whole-table URI from a single-row URI ending in an id. Single-row operations add an
 * _id condition to the caller's selection. All calls share one database, opened lazily through
 * DatabaseHelper and kept for the process. Queries watch the base entity URI, and writes send
 * change notifications; deletes hold theirs back inside a transaction, so applyBatch can notify
 * once at the end.
 */
package com.obvivio.joke.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.obvivio.joke.bean.BaseDbEntity;
import com.obvivio.joke.bean.DownloadTaskInfo;
import com.obvivio.joke.bean.JokeEntity;

import java.util.ArrayList;

public class DatabaseProvider extends ContentProvider {
    /**
     * The authority registered with the URI matcher; URIs under any other authority match nothing
     * and are rejected.
     */
    public static final String DATABASE_AUTHORITY = "com.dkhl.joke.database";
    public static final Uri DATABASE_CONTENT_URI = Uri.parse("content://" + DATABASE_AUTHORITY);
    public static final String DATABASE_NAME = "joke.db";
    public static final String DATABASE_TABLE_JOKE = "joke";
    public static final String DATABASE_TABLE_DOWNLOAD = "download";
    /**
     * Raising this runs onUpgrade, which drops and recreates both tables.
     */
    public static final int DATEBASE_VERSION = 4;

    /**
     * The index into this array is the match code shifted right by BASE_SHIFT, so its order must
     * follow the code blocks: joke for 0, download for 256.
     */
    private static final String[] TABLE_NAMES = new String[] {
            DATABASE_TABLE_JOKE,
            DATABASE_TABLE_DOWNLOAD
    };

    /**
     * Codes for each table sit 256 apart so that match >> 8 yields the table index: JOKE 0 and
     * JOKE_ID 1 give 0, while DOWNLOAD 256 and DOWNLOAD_ID 257 give 1. A third table would start
     * at 512.
     */
    private static final int JOKE = 0;
    private static final int JOKE_ID = JOKE + 1;
    private static final int DOWNLOAD = 256;
    private static final int DOWNLOAD_ID = DOWNLOAD + 1;
    private static final int BASE_SHIFT = 8;

    /**
     * Shared by every provider call and by clearTable; it is set once by getDatabase and never
     * closed here.
     */
    private static SQLiteDatabase mDatabase;
    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_JOKE, JOKE);
        mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_JOKE + "/#", JOKE_ID);
        mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_DOWNLOAD, DOWNLOAD);
        mUriMatcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_DOWNLOAD + "/#", DOWNLOAD_ID);
    }

    /**
     * Synchronized so that two threads calling it for the first time cannot open two helpers.
     * Later calls return the cached handle and ignore the context passed in.
     */
    private static synchronized SQLiteDatabase getDatabase(Context context) {
        if (null != mDatabase) {
            return mDatabase;
        }
        DatabaseHelper sDbHelper = new DatabaseHelper(context);
        mDatabase = sDbHelper.getWritableDatabase();
        return mDatabase;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    protected void notifyChange(Uri uri, ContentObserver observer) {
        Context sContext = getContext();
        ContentResolver sResolver = sContext.getContentResolver();
        sResolver.notifyChange(uri, observer);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        Context sContext = getContext();
        SQLiteDatabase sDatabase = getDatabase(sContext);
        // The operations run by super.applyBatch call back into insert, update and delete on this
        // same database handle, so they all join this transaction.
        sDatabase.beginTransaction();

        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            // Reached only if every operation applied. An exception skips this line, so
            // endTransaction in the finally block rolls back the whole batch.
            sDatabase.setTransactionSuccessful();
            // One notification on the base URI covers the whole batch, including deletes, whose
            // own notifications are held back while the transaction is open.
            notifyChange(BaseDbEntity.CONTENT_URI, null);
            return results;
        } finally {
            sDatabase.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        String type = null;

        // Joke types use the authority in the MIME subtype while download types use the table
        // name; unmatched URIs throw.
        switch (mUriMatcher.match(uri)) {
            case JOKE:
                type = "vnd.android.cursor.dir/" + DATABASE_AUTHORITY;
                break;
            case JOKE_ID:
                type = "vnd.android.cursor.item/" + DATABASE_AUTHORITY;
                break;
            case DOWNLOAD:
                type = "vnd.android.cursor.dir/" + DATABASE_TABLE_DOWNLOAD;
                break;
            case DOWNLOAD_ID:
                type = "vnd.android.cursor.item/" + DATABASE_TABLE_DOWNLOAD;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    @Override
    public Cursor query(final Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        final int match = mUriMatcher.match(uri);
        // For an unmatched URI, match is -1 and so is table, but the default branch throws before
        // TABLE_NAMES is indexed.
        int table = match >> BASE_SHIFT;
        Cursor sCursor = null;
        Context sContext = getContext();
        SQLiteDatabase sDatabase = getDatabase(sContext);
        Uri notificationUri = BaseDbEntity.CONTENT_URI;

        switch (match) {
            case JOKE:
            case DOWNLOAD:
                sCursor = sDatabase.query(TABLE_NAMES[table], projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            case JOKE_ID:
            case DOWNLOAD_ID:
                // parseId reads the last path segment, so download/12 queries _id=12, combined
                // with any selection.
                long id = ContentUris.parseId(uri);
                sCursor = sDatabase.query(TABLE_NAMES[table], projection,
                        whereWithId(id, selection), selectionArgs, null, null,
                        sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Every cursor watches the base URI rather than its own, so notifications on the base URI
        // or below it, as sent by delete and applyBatch, make the cursor report a change. Cursors
        // from a temporary provider are not registered.
        if ((sCursor != null) && !isTemporary()) {
            sCursor.setNotificationUri(getContext().getContentResolver(),
                    notificationUri);
        }
        return sCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        final int match = mUriMatcher.match(uri);
        int table = match >> BASE_SHIFT;
        int count = 0;
        Context sContext = getContext();
        SQLiteDatabase sDatabase = getDatabase(sContext);

        switch (match) {
            case JOKE:
            case DOWNLOAD:
                count = sDatabase.update(TABLE_NAMES[table], values, selection,
                        selectionArgs);
                break;
            case JOKE_ID:
            case DOWNLOAD_ID:
                long id = ContentUris.parseId(uri);
                count = sDatabase.update(TABLE_NAMES[table], values,
                        whereWithId(id, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies the URI exactly as given, and only when some row changed. Unlike delete, update
        // notifies even inside a transaction.
        if (count > 0) {
            notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int match = mUriMatcher.match(uri);
        int table = match >> BASE_SHIFT;
        int count = 0;
        Context sContext = getContext();
        SQLiteDatabase sDatabase = getDatabase(sContext);
        switch (match) {
            case JOKE:
            case DOWNLOAD:
                count = sDatabase.delete(TABLE_NAMES[table], selection,
                        selectionArgs);
                break;
            case JOKE_ID:
            case DOWNLOAD_ID:
                long id = ContentUris.parseId(uri);
                count = sDatabase.delete(TABLE_NAMES[table],
                        whereWithId(id, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Inside a transaction, such as the one applyBatch opens, this notification is left to the
        // batch's single one.
        if ((count > 0) && !sDatabase.inTransaction()) {
            // The first path segment is the table path, so both joke/7 and joke notify the base
            // URI plus /joke.
            String volume = uri.getPathSegments().get(0);
            Uri suri = Uri.parse(BaseDbEntity.CONTENT_URI + "/" + volume);
            notifyChange(suri, null);
        }
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri sNewUri = null;
        final int match = mUriMatcher.match(uri);
        int table = match >> BASE_SHIFT;
        Context sContext = getContext();
        SQLiteDatabase sDatabase = getDatabase(sContext);
        switch (match) {
            case JOKE:
            case DOWNLOAD:
                // Only whole-table URIs insert; an id URI falls to the default branch and throws.
                // The new row id is appended to the given URI, so joke becomes joke followed by
                // that id.
                long id = sDatabase.insert(TABLE_NAMES[table], null, values);
                sNewUri = ContentUris.withAppendedId(uri, id);
                notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return sNewUri;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATEBASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade from any older version drops both tables, with all stored jokes and
            // downloads, then rebuilds them at the current schema.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_JOKE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DOWNLOAD);
            createAllTables(db);
        }

        /**
         * Creates all table.
         * 
         * @param db the database to create
         */
        private void createAllTables(SQLiteDatabase db) {
            createJokeListTable(db);
            createDownloadTable(db);
        }

        /**
         * Creates joke lists table.
         */
        private void createJokeListTable(SQLiteDatabase db) {
            // Table column order does not matter to restore, because queries name their columns
            // through CONTENT_PROJECTION.
            String command = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_JOKE + "(" +
                "_id INTEGER PRIMARY KEY autoincrement, " +
                JokeEntity.SERVER_ID + " INTEGER, " +
                JokeEntity.DATE + " TEXT, " +
                JokeEntity.HEAD_PATH + " TEXT, " +
                JokeEntity.IMAGE_TYPE + " INTEGER, " +
                JokeEntity.NICK_NAME + " TEXT, " +
                JokeEntity.IMAGEPATH0 + " TEXT, " +
                JokeEntity.MAGE_WIDTH + " INTEGER, " +
                JokeEntity.IMAGE_HEIGHT + " INTEGER, " +
                JokeEntity.CONTENT + " TEXT, " +
                JokeEntity.UP + " INTEGER, " +
                JokeEntity.DOWN + " INTEGER, " +
                JokeEntity.TYPE + " INTEGER, " +
                JokeEntity.FROM + " INTEGER)";
            db.execSQL(command);
            createIndex(db, DATABASE_TABLE_JOKE, JokeEntity.IMAGE_TYPE);
            createIndex(db, DATABASE_TABLE_JOKE, JokeEntity.SERVER_ID);
        }

        /**
         * Creates download table.
         */
        private void createDownloadTable(SQLiteDatabase db) {
            // sId is TEXT here, matching DownloadTaskInfo's String server id, unlike the INTEGER
            // server id of the joke table.
            String command = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_DOWNLOAD + "(" +
                "_id INTEGER PRIMARY KEY autoincrement, " +
                DownloadTaskInfo.COLUMN_SERVER_ID + " TEXT, " +
                DownloadTaskInfo.COLUMN_URL + " TEXT, " +
                DownloadTaskInfo.COLUMN_TITLE + " TEXT, " +
                DownloadTaskInfo.COLUMN_SIZE + " INTEGER, " +
                DownloadTaskInfo.COLUMN_STATUS + " INTEGER, " +
                DownloadTaskInfo.COLUMN_TYPE + " INTEGER, " +
                DownloadTaskInfo.COLUMN_TIME + " INTEGER)";
            db.execSQL(command);
            createIndex(db, DATABASE_TABLE_DOWNLOAD, DownloadTaskInfo.COLUMN_URL);
        }

        /**
         * Creates index for the specified column of the table.
         * 
         * @param db the database to use
         * @param tableName the table's name
         * @param columnName the column to index
         */
        private void createIndex(SQLiteDatabase db, String tableName, String columnName) {
            // Builds, for example, create index joke_sid on joke (sid); with no IF NOT EXISTS. Its
            // callers run only from onCreate and onUpgrade, right after the table is freshly
            // created.
            String indexSql = "create index " + tableName +
                    "_" + columnName + " on " + tableName +
                    " (" + columnName +
                    ");";
            db.execSQL(indexSql);
        }
    }

    /**
     * Runs directly on the shared database rather than through the content resolver, so no
     * observers are notified. tableName is placed into the SQL text unquoted, so it must be one of
     * the table name constants.
     */
    public static void clearTable(Context ctx, String tableName) {
        SQLiteDatabase sDatabase = getDatabase(ctx);
        String sql = "delete from " + tableName;
        sDatabase.execSQL(sql);
        // Reset the autoincrement counter of the table
        sql = "update sqlite_sequence set seq=0 where name=?";
        // With seq at 0, the next insert gets _id 1. A table that has never held a row has no
        // sqlite_sequence entry, so the update changes nothing.
        sDatabase.execSQL(sql, new Object[] {tableName});
    }

    /**
     * With id 5 and selection status=4, this gives _id=5 AND (status=4). The parentheses stop an
     * OR in the caller's selection from widening the match beyond that row. A null selection
     * leaves just _id=5.
     */
    private String whereWithId(long id, String selection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("_id=");
        sb.append(id);
        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }
}
