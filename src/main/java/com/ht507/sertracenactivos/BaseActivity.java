/*
 * Base activity that owns one shared, indeterminate loading dialog. The dialog is built on the
 * first showProgressDialog call and reused after that, hideProgressDialog only hides it, and
 * onDestroy closes it.
 */
package com.ht507.sertracenactivos;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    private ProgressDialog mProgressDialog;

    /**
     * Calling this again while the dialog is already showing reuses the same instance, so no
     * second dialog is stacked.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    /**
     * This is a no-op before the first show and when the dialog is already hidden.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed, not hidden, so that its window goes with the activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

}
