/*
 * Serves as the base activity: it reports resume and pause to the analytics agent using a key and
 * channel from Util, forwards toasts to App, and manages one progress dialog shared by overlapping
 * loads. Show and dismiss requests travel as messages to a handler on the main thread, which keeps
 * a count of open shows. The first counted show builds and shows the dialog, later shows only
 * raise the count, each dismiss lowers it, and reaching zero closes the dialog. When the user
 * cancels, the count is forced so a single dismiss closes it.
 */
package com.obvivio.joke;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obvivio.joke.util.Util;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity implements DialogInterface.OnCancelListener {
    protected static final int MSG_SHOW_PROGRESS_DIALOG = 10001;
    protected static final int MSG_DISMISS_PROGRESS_DIALOG = 10002;

    /**
     * Null whenever no dialog is showing.
     */
    private Dialog mProgressDialog;
    private MyHandler mHandler;
    /**
     * Number of shows the handler has counted and not yet matched by a dismiss; the dialog exists
     * while it is at least 1.
     */
    private int mProgressDialogFlag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate on the main thread, so the show and dismiss methods may be called only
        // after onCreate.
        mHandler = new MyHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the onPause call below, so each visible stretch of the activity is reported.
        MobclickAgent.onResume(this, Util.getUmengKey(this), Util.getChannel(this));
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A show still queued is dropped and a dialog still shown is closed with the activity.
        mHandler.removeCallbacksAndMessages(null);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void showToast(int id) {
        App.getInstance().showToast(id);
    }

    public void showToast(String message) {
        App.getInstance().showToast(message);
    }

    public void showProgressDialog() {
        showProgressDialog(R.string.loading_text);
    }

    public void showProgressDialog(int resId) {
        showProgressDialog(getString(resId));
    }

    /**
     * Only a message is put into the bundle, never a title, so the handler reads a null title and
     * the dialog is left untitled.
     */
    public void showProgressDialog(String message) {
        Message msg = mHandler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG);
        msg.getData().putString("message", message);
        // Shows still queued are collapsed into this one: show, show, dismiss sent before the
        // handler runs leaves a count of 1 then 0, and the dialog closes.
        mHandler.removeMessages(MSG_SHOW_PROGRESS_DIALOG);
        mHandler.sendMessage(msg);
    }

    public void dismissProgressDialog() {
        // Each dismiss is queued on its own, so every load that ends takes its show off the count.
        Message msg = mHandler.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The user closed the dialog, so the dismiss below ends every show still counted.
        mProgressDialogFlag = 1;
        Message msg = mHandler.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);
        // Older queued dismisses are dropped, since once the count is set to 1 this single message
        // is enough to reach zero.
        mHandler.removeMessages(MSG_DISMISS_PROGRESS_DIALOG);
        mHandler.sendMessage(msg);
    }

    private Dialog createProgressDialog(String sTitle, String sMessage) {
        // Inflated without a parent because the dialog becomes its container through
        // setContentView.
        View sRootView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
        TextView sMessageTextView = (TextView) sRootView.findViewById(R.id.tv_message);

        Dialog sDialog = new Dialog(this, R.style.MProgressDiaolg);
        sDialog.setContentView(sRootView);
        // Routes a back-press or outside-touch cancel to onCancel, which resets the count.
        sDialog.setOnCancelListener(this);

        // A title is set only when non-empty, and the message view is made visible only when a
        // message is given.
        if (sTitle != null && sTitle.length() > 0) sDialog.setTitle(sTitle);
        if (sMessage != null) {
            sMessageTextView.setVisibility(View.VISIBLE);
            sMessageTextView.setText(sMessage);
        }

        return sDialog;
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PROGRESS_DIALOG:
                    // Every show raises the count, but only the step from 0 to 1 builds a dialog:
                    // shows at counts 0 and 1 give 1 then 2, and one dialog appears.
                    mProgressDialogFlag++;
                    if (mProgressDialogFlag < 2) {
                        String title = msg.getData().getString("title");
                        String message = msg.getData().getString("message");
                        mProgressDialog = createProgressDialog(title, message);
                        mProgressDialog.show();
                    }
                    break;

                case MSG_DISMISS_PROGRESS_DIALOG:
                    // Guarding for zero keeps the count from going negative when dismisses
                    // outnumber shows, such as loads that finish after a cancel.
                    if (mProgressDialogFlag > 0) {
                        mProgressDialogFlag--;
                        if (mProgressDialogFlag < 1 && mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
