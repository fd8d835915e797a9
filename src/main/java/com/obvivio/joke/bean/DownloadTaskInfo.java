/*
 * Describes one download task both as a row of the download table and as a Parcelable, so the same
 * fields can pass through the content provider and between Android components. toContentValues
 * writes every column except the row id, for use in an insert or update. restore reads a cursor
 * queried with CONTENT_PROJECTION back by column position. The parcel form also carries the row id
 * and percent; percent has no table column, so it survives only in memory and in parcels.
 */
package com.obvivio.joke.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 下载任务
 */
public class DownloadTaskInfo extends BaseDbEntity implements Parcelable{
    /**
     * Values for downloadStatus, stored as an integer in the status column.
     */
    public static final int DOWNLOAD_STATUS_IDLE = 0;
    public static final int DOWNLOAD_STATUS_DOWNING = 1;
    public static final int DOWNLOAD_STATUS_PAUSE = 2;
    public static final int DOWNLOAD_STATUS_FAILD = 3;
    public static final int DOWNLOAD_STATUS_FINISH = 4;

    /**
     * Values for type start at 1, so a task whose type was never set keeps 0 and matches neither.
     */
    public static final int DOWNLOAD_TYPE_NORMAL = 1;
    public static final int DOWNLOAD_TYPE_IMAGE_JOKE = 2;

    /**
     * The download path segment is the one the provider's URI matcher maps to its download table.
     */
    public static final Uri CONTENT_URI = Uri.parse(BaseDbEntity.CONTENT_URI + "/download");
    public static final Parcelable.Creator<DownloadTaskInfo> CREATOR = new Creator<DownloadTaskInfo>() {
        @Override
        public DownloadTaskInfo createFromParcel(Parcel source) {
            // Fields are read in exactly the order writeToParcel writes them. Adding or moving a
            // field needs the same change in both places, or every later value is read from the
            // wrong slot.
            DownloadTaskInfo sDownloadTaskInfo = new DownloadTaskInfo();
            sDownloadTaskInfo.mId = source.readLong();
            sDownloadTaskInfo.sId = source.readString();
            sDownloadTaskInfo.url = source.readString();
            sDownloadTaskInfo.title = source.readString();
            sDownloadTaskInfo.size = source.readLong();
            sDownloadTaskInfo.downloadStatus = source.readInt();
            sDownloadTaskInfo.type = source.readInt();
            sDownloadTaskInfo.time = source.readLong();
            sDownloadTaskInfo.percent = source.readInt();
            return sDownloadTaskInfo;
        }

        @Override
        public DownloadTaskInfo[] newArray(int size) {
            return new DownloadTaskInfo[size];
        }
    };

    public static final String COLUMN_SERVER_ID = "sId";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TIME = "time";

    public String sId;
    public String url;
    public String title;
    public long size;
    public int downloadStatus;
    /**
     * Progress is held only in memory and parcels. It has no table column, so restore leaves it as
     * it was.
     */
    public int percent;
    public int type;
    public long time;

    @Override
    public ContentValues toContentValues() {
        // mId is left out so the database assigns _id on insert.
        ContentValues sContentValues = new ContentValues();
        sContentValues.put(COLUMN_SERVER_ID, sId);
        sContentValues.put(COLUMN_URL, url);
        sContentValues.put(COLUMN_TITLE, title);
        sContentValues.put(COLUMN_SIZE, size);
        sContentValues.put(COLUMN_STATUS, downloadStatus);
        sContentValues.put(COLUMN_TYPE, type);
        sContentValues.put(COLUMN_TIME, time);
        return sContentValues;
    }

    @Override
    public DownloadTaskInfo restore(Cursor cursor) {
        // Positions 0 to 7 follow CONTENT_PROJECTION, so the cursor must come from a query with
        // that projection. Any other column order silently fills the wrong fields.
        mId = cursor.getLong(0);
        sId = cursor.getString(1);
        url = cursor.getString(2);
        title = cursor.getString(3);
        size = cursor.getLong(4);
        downloadStatus = cursor.getInt(5);
        type = cursor.getInt(6);
        time = cursor.getLong(7);
        return this;
    }

    @Override
    public String[] getContentProjection() {
        return CONTENT_PROJECTION;
    }

    /**
     * The order here fixes the indices restore reads; _id comes first and becomes mId.
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
            "_id",
            COLUMN_SERVER_ID,
            COLUMN_URL,
            COLUMN_TITLE,
            COLUMN_SIZE,
            COLUMN_STATUS,
            COLUMN_TYPE,
            COLUMN_TIME
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(sId);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeLong(size);
        dest.writeInt(downloadStatus);
        dest.writeInt(type);
        dest.writeLong(time);
        dest.writeInt(percent);
    }
}
