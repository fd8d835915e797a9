/*
 * Robolectric tests of MainActivity's three-page pager. They check which fragment backs each page,
 * how the bottom menu items switch pages and carry the selected state, that actionMain opens a
 * given page, and that the back key asks for confirmation before the activity finishes. assertPage
 * ties the pager's current item to the selected menu item.
 */
package com.obvivio.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {



    private MainActivity start(Intent intent) {
        return TestSupport.build(MainActivity.class, intent).setup().get();
    }

    /** Asserts the pager's page and that only that page's menu item is selected. */
    private static void assertPage(MainActivity activity, int page) {
        assertEquals(page, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(page == 0, activity.findViewById(R.id.menu_image_joke).isSelected());
        assertEquals(page == 1, activity.findViewById(R.id.menu_text_joke).isSelected());
        assertEquals(page == 2, activity.findViewById(R.id.menu_more).isSelected());
    }

    @Test
    public void opensOnImagePageAndMenuSwitchesPages() {
        MainActivity sActivity = start(null);
        // The pager has three pages: two joke lists and then the more page.
        assertEquals(3, ((ViewPager) sActivity.findViewById(R.id.pager)).getAdapter().getCount());
        // Fragments are looked up by the tag "android:switcher:<pager id>:<page>".
        String sTag = "android:switcher:" + R.id.pager + ":";
        assertTrue(sActivity.getSupportFragmentManager().findFragmentByTag(sTag + 0) instanceof JokeListFragment);
        assertTrue(sActivity.getSupportFragmentManager().findFragmentByTag(sTag + 1) instanceof JokeListFragment);
        assertTrue(sActivity.getSupportFragmentManager().findFragmentByTag(sTag + 2) instanceof MoreFragment);
        assertPage(sActivity, 0);
        sActivity.findViewById(R.id.menu_text_joke).performClick();
        assertPage(sActivity, 1);
        sActivity.findViewById(R.id.menu_more).performClick();
        assertPage(sActivity, 2);
        sActivity.findViewById(R.id.menu_image_joke).performClick();
        assertPage(sActivity, 0);
    }

    @Test
    public void actionMainOpensOnGivenPage() {
        MainActivity sFirst = start(null);
        // actionMain with page 1 starts MainActivity; the intent is taken from the shadow and used
        // to start a second instance, which must open on page 1.
        MainActivity.actionMain(sFirst, 1);
        Intent sIntent = shadowOf(sFirst).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), sIntent.getComponent().getClassName());
        assertPage(start(sIntent), 1);
    }

    @Test
    public void backAsksBeforeExit() {
        MainActivity sActivity = start(null);
        // The back key is consumed and shows a confirmation dialog instead of finishing the
        // activity.
        assertTrue(sActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog sDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sDialog.isShowing());
        assertEquals(sActivity.getString(R.string.dialog_exist_message), shadowOf(sDialog).getMessage().toString());
        // The negative button closes the dialog and keeps the activity.
        sDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(sDialog.isShowing());
        assertFalse(sActivity.isFinishing());
        sActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The positive button in a second dialog finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(sActivity.isFinishing());
    }
}
