/*
 * Checks DatabaseUtil's paging and its re-save behaviour through the content provider, on the
 * store that TestSupport empties before each test. The jokes helper sets each joke's type from the
 * parity of its sid, so one save fills both types with predictable ids.
 */
package com.obvivio.joke.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.database.Cursor;

import com.obvivio.joke.App;
import com.obvivio.joke.TestSupport;
import com.obvivio.joke.bean.JokeEntity;
import com.obvivio.joke.bean.SettingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilTest extends TestSupport {



    @Test
    public void pagesAreNewestFirstOfOneTypeAndPageSize() {
        // saved out of order, both types mixed
        DatabaseUtil.saveJokeList(jokes(new long[] {5, 2, 1, 9, 6, 3, 7, 4}, "a"));
        // Set after the save, so the page size is taken when getJokeList runs, not when the data
        // is saved.
        SettingInfo.getInstance().pageSize = 3;

        // Odd sids are the image jokes 9,7,5,3,1 and even sids are the text jokes 6,4,2. With a
        // page size of 3, argument 0 gives 9,7,5. Argument 5 gives only the sids below 5, which
        // are 3 and 1. For text, argument 2 leaves nothing, so the size is 0.
        assertEquals(Arrays.asList(9L, 7L, 5L), sids(DatabaseUtil.getJokeList(JokeEntity.JOKE_TYPE_IMAGE, 0)));
        assertEquals(Arrays.asList(3L, 1L), sids(DatabaseUtil.getJokeList(JokeEntity.JOKE_TYPE_IMAGE, 5)));
        assertEquals(Arrays.asList(6L, 4L, 2L), sids(DatabaseUtil.getJokeList(JokeEntity.JOKE_TYPE_TEXT, 0)));
        assertEquals(0, DatabaseUtil.getJokeList(JokeEntity.JOKE_TYPE_TEXT, 2).size());
        JokeEntity sJoke = DatabaseUtil.getJokeList(JokeEntity.JOKE_TYPE_IMAGE, 0).get(0);
        assertEquals("a9", sJoke.content);
        assertEquals("pic9.png", sJoke.imagePath0);
    }

    @Test
    public void savingAJokeAgainKeepsOneRowWithTheNewContent() {
        DatabaseUtil.saveJokeList(jokes(new long[] {3, 4}, "old"));
        // a cursor read before the save hears of it
        Cursor sWatched = App.getInstance().getContentResolver().query(JokeEntity.CONTENT_URI, null, null, null, null);
        // A one-element array lets the anonymous observer record the change in a variable that is
        // final.
        final boolean[] sChanged = new boolean[1];
        sWatched.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                sChanged[0] = true;
            }
        });
        DatabaseUtil.saveJokeList(jokes(new long[] {3, 4, 5}, "new"));
        // Idling runs any notification that was posted to the main looper before the flag is
        // checked.
        TestSupport.idle();
        assertTrue(sChanged[0]);
        sWatched.close();

        Cursor sCursor = App.getInstance().getContentResolver().query(JokeEntity.CONTENT_URI,
                new String[] {JokeEntity.SERVER_ID}, JokeEntity.SERVER_ID + "=?", new String[] {"3"}, null);
        // Exactly one row for sid 3 after two saves: saving again replaces the row instead of
        // adding a duplicate.
        assertEquals(1, sCursor.getCount());
        sCursor.close();
        ArrayList<JokeEntity> sList = DatabaseUtil.getJokeList(JokeEntity.JOKE_TYPE_IMAGE, 0);
        // The image jokes are now 3 (saved again) and 5 (new), so newest first gives 5,3. Sid 3
        // now carries the content "new3".
        assertEquals(Arrays.asList(5L, 3L), sids(sList));
        assertEquals("new3", sList.get(1).content);
        assertEquals("new4", DatabaseUtil.getJokeList(JokeEntity.JOKE_TYPE_TEXT, 0).get(0).content);
    }

    /** Odd sids are picture jokes, even ones text jokes. */
    private static ArrayList<JokeEntity> jokes(long[] sids, String content) {
        ArrayList<JokeEntity> sList = new ArrayList<JokeEntity>();
        for (long sId : sids) {
            JokeEntity sJoke = new JokeEntity();
            sJoke.sId = sId;
            sJoke.type = sId % 2 == 1 ? JokeEntity.JOKE_TYPE_IMAGE : JokeEntity.JOKE_TYPE_TEXT;
            sJoke.content = content + sId;
            // Text jokes get no picture path.
            sJoke.imagePath0 = sJoke.type == JokeEntity.JOKE_TYPE_IMAGE ? "pic" + sId + ".png" : null;
            sList.add(sJoke);
        }
        return sList;
    }
}
