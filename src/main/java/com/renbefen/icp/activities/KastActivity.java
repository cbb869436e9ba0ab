/*
 * Every screen that extends this class keeps the app-wide visibility flag in step with its own
 * resume and pause.
 */
package com.renbefen.icp.activities;

import android.app.Activity;

import com.renbefen.icp.core.basecore.KastApplication;

// A screen of the app: while one shows, the app is visible
public class KastActivity extends Activity
{
    @Override
    protected void onResume() {
        super.onResume();
        KastApplication.app.appVisible = true;
    }

    @Override
    protected void onPause() {
        KastApplication.app.appVisible = false;
        super.onPause();
    }
}
