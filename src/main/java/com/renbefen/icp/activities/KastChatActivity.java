package com.renbefen.icp.activities;

import android.app.Activity;

import com.renbefen.icp.core.basecore.KastApplication;

// The chat screen that chat notifications open
public class KastChatActivity extends Activity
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
