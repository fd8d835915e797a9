/*
 * Models one joke, text or image, in three forms: a row of the joke table, a Parcelable, and the
 * result of parsing a server JSON object. parseJokeInfo builds an entity from JSON,
 * toContentValues turns it into column values for the provider, and restore rebuilds it from a
 * cursor queried with CONTENT_PROJECTION. Which columns get written depends on type: only image
 * jokes store the image type, path and size. CONTENT_PROJECTION, restore and the parcel methods
 * must all keep the same fields in the same order.
 */
package com.obvivio.joke.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class JokeEntity extends BaseDbEntity implements Parcelable {

    /**
     * Values of type. parseJokeInfo copies the server's type number directly, so only
     * JOKE_TYPE_IMAGE selects the image column set and every other number is stored as text.
     */
    public static final int JOKE_TYPE_TEXT = 0;
    public static final int JOKE_TYPE_IMAGE = 1;

    /**
     * Values of imageType, taken from the server's isGif field.
     */
    public static final int IMAGE_TYPE_NORMAL = 0;
    public static final int IMAGE_TYPE_GIF = 1;

    /**
     * The joke path segment is the one the provider's URI matcher maps to its joke table.
     */
    public static final Uri CONTENT_URI = Uri.parse(BaseDbEntity.CONTENT_URI + "/joke");
    public static final Parcelable.Creator<JokeEntity> CREATOR = new Creator<JokeEntity>() {
        @Override
        public JokeEntity createFromParcel(Parcel source) {
            // Reads in the same order writeToParcel writes, so the two lists must change together.
            JokeEntity sJokeEntity = new JokeEntity();
            sJokeEntity.mId = source.readLong();
            sJokeEntity.sId = source.readLong();
            sJokeEntity.date = source.readString();
            sJokeEntity.headPath = source.readString();
            sJokeEntity.imageType = source.readInt();
            sJokeEntity.nickName = source.readString();
            sJokeEntity.imagePath0 = source.readString();
            sJokeEntity.imageWidth = source.readInt();
            sJokeEntity.imageHeight = source.readInt();
            sJokeEntity.content = source.readString();
            sJokeEntity.up = source.readInt();
            sJokeEntity.down = source.readInt();
            sJokeEntity.type = source.readInt();
            sJokeEntity.from = source.readInt();
            return sJokeEntity;
        }

        @Override
        public JokeEntity[] newArray(int size) {
            return new JokeEntity[size];
        }
    };

    /**
     * Column names shared with the provider's CREATE TABLE statement; note that FROM names the
     * column sFrom.
     */
    public static final String SERVER_ID = "sid";
    public static final String DATE = "date";
    public static final String HEAD_PATH = "headPath";
    public static final String IMAGE_TYPE = "imageType";
    public static final String NICK_NAME = "nickName";
    public static final String IMAGEPATH0 = "imagePath0";
    public static final String MAGE_WIDTH = "imageWidth";
    public static final String IMAGE_HEIGHT = "imageHeight";
    public static final String CONTENT = "content";
    public static final String UP = "up";
    public static final String DOWN = "down";
    public static final String TYPE = "type";
    public static final String FROM = "sFrom";

    public long sId;
    public String date;
    public String headPath;
    public int imageType;
    public String nickName;
    public String imagePath0;
    public int imageWidth;
    public int imageHeight;
    public String content;
    public int up;
    public int down;
    public int type;
    public int from;

    @Override
    public ContentValues toContentValues() {
        // Any type other than JOKE_TYPE_IMAGE, including unknown numbers, takes the text branch.
        if (type == JOKE_TYPE_IMAGE) {
            return getImageJokeContentValues();
        } else {
            return getTextJokeContentValues();
        }
    }

    private ContentValues getImageJokeContentValues() {
        ContentValues sContentValues = new ContentValues();
        sContentValues.put(SERVER_ID, sId);
        sContentValues.put(DATE, date);
        sContentValues.put(HEAD_PATH, headPath);
        sContentValues.put(IMAGE_TYPE, imageType);
        sContentValues.put(NICK_NAME, nickName);
        sContentValues.put(IMAGEPATH0, imagePath0);
        sContentValues.put(MAGE_WIDTH, imageWidth);
        sContentValues.put(IMAGE_HEIGHT, imageHeight);
        sContentValues.put(CONTENT, content);
        sContentValues.put(UP, up);
        sContentValues.put(DOWN, down);
        sContentValues.put(TYPE, type);
        sContentValues.put(FROM, from);
        return sContentValues;
    }

    /**
     * Omits the four image columns. An inserted text joke leaves them empty in the table, and an
     * update built from this leaves those columns as they were.
     */
    private ContentValues getTextJokeContentValues() {
        ContentValues sContentValues = new ContentValues();
        sContentValues.put(SERVER_ID, sId);
        sContentValues.put(DATE, date);
        sContentValues.put(HEAD_PATH, headPath);
        sContentValues.put(NICK_NAME, nickName);
        sContentValues.put(CONTENT, content);
        sContentValues.put(UP, up);
        sContentValues.put(DOWN, down);
        sContentValues.put(TYPE, type);
        sContentValues.put(FROM, from);
        return sContentValues;
    }

    @Override
    public JokeEntity restore(Cursor cursor) {
        // Indices 0 to 13 follow CONTENT_PROJECTION; a cursor with another column order would fill
        // the wrong fields.
        mId = cursor.getLong(0);
        sId = cursor.getLong(1);
        date = cursor.getString(2);
        headPath = cursor.getString(3);
        imageType = cursor.getInt(4);
        nickName = cursor.getString(5);
        imagePath0 = cursor.getString(6);
        imageWidth = cursor.getInt(7);
        imageHeight = cursor.getInt(8);
        content = cursor.getString(9);
        up = cursor.getInt(10);
        down = cursor.getInt(11);
        type = cursor.getInt(12);
        from = cursor.getInt(13);
        return this;
    }

    @Override
    public String[] getContentProjection() {
        return CONTENT_PROJECTION;
    }

    public static final String[] CONTENT_PROJECTION = new String[] {
            "_id",
            SERVER_ID,
            DATE,
            HEAD_PATH,
            IMAGE_TYPE,
            NICK_NAME,
            IMAGEPATH0,
            MAGE_WIDTH,
            IMAGE_HEIGHT,
            CONTENT,
            UP,
            DOWN,
            TYPE,
            FROM
    };

    /**
     * Returns null rather than throwing. Any key that is missing or not convertible makes the
     * JSONObject getter throw, which is caught here, and an oversized image is rejected as well.
     * Every key is required, including picUrl, width and height for text jokes.
     */
    public static JokeEntity parseJokeInfo(JSONObject data) {
        JokeEntity sJokeEntity = null;
        try {
            sJokeEntity = new JokeEntity();
            sJokeEntity.sId = data.getLong("id");
            sJokeEntity.date = data.getString("createTime");
            sJokeEntity.headPath = data.getString("headUrl");
            sJokeEntity.imageType = data.getInt("isGif");
            sJokeEntity.nickName = data.getString("author");
            sJokeEntity.imagePath0 = data.getString("picUrl");
            sJokeEntity.imageWidth = data.getInt("width");
            sJokeEntity.imageHeight = data.getInt("height");
            sJokeEntity.content = data.getString("content");
            sJokeEntity.up = data.getInt("love");
            sJokeEntity.down = data.getInt("hate");
            sJokeEntity.type = data.getInt("type");
            sJokeEntity.from = data.getInt("fromType");

            //过滤一些不合法的图片数据
            if (sJokeEntity.imageWidth >= 4096 || sJokeEntity.imageHeight >= 4096) {
                sJokeEntity = null;
            }
        } catch (Exception e) {
            // The partly filled object is discarded so callers never receive half-parsed data.
            sJokeEntity = null;
            e.printStackTrace();
        }
        return sJokeEntity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel.
        dest.writeLong(mId);
        dest.writeLong(sId);
        dest.writeString(date);
        dest.writeString(headPath);
        dest.writeInt(imageType);
        dest.writeString(nickName);
        dest.writeString(imagePath0);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeString(content);
        dest.writeInt(up);
        dest.writeInt(down);
        dest.writeInt(type);
        dest.writeInt(from);
    }
}
