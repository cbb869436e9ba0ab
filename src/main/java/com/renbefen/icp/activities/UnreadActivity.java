package com.renbefen.icp.activities;

import android.app.Activity;

import com.renbefen.icp.core.basecore.KastApplication;

// The unread Kasts screen that Kast notifications open
public class UnreadActivity extends Activity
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
