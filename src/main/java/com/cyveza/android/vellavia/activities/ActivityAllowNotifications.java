/*
 * Shows one button that asks the system for the post-notifications permission, and once it is
 * granted sends the user to ActivitySwitcher and closes this screen.
 */
package com.cyveza.android.vellavia.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.cyveza.android.vellavia.R;

/**
 * The activity which asks the user for permission to post notifications.
 */
public class ActivityAllowNotifications extends Activity  {
    /** Logger tag. */
    private static final String TAG = ActivityAllowNotifications.class.getSimpleName();

    private View allowButton;

    @Override
    public void onBackPressed() {
        // Back always leads to ActivitySwitcher, and finish() removes this screen from the back
        // stack.
        Intent intent = new Intent(this, ActivitySwitcher.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_allow_notifications);

        allowButton = findViewById(R.id.allow_notifications);
        allowButton.setOnClickListener((v) -> {
            // Request code 1 is the tag that onRequestPermissionsResult checks, so the two values
            // must stay equal.
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            // An empty grantResults array counts as a denial, because the length check comes
            // first. On denial the screen stays open so the button can be tapped again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Notifications permission granted");
                // Reuses the back path to leave for ActivitySwitcher.
                onBackPressed();
            }
            else {
                Log.d(TAG, "Notifications permission not granted");
            }
        }
    }
}
