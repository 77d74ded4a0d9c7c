/*
 * Shows the invalid-installation layout and gives its one button a click listener built with code
 * 10 and this activity.
 */
package com.zalberio.completetrainerapps.activities;

import android.os.Bundle;

import com.zalberio.completeeartrainer.R;

import unnamed.ActivityClickListener;
import unnamed.AppActivity;

public class InvalidInstallationActivity extends AppActivity {
    public static final int DEFAULT_ID;

    static {
        DEFAULT_ID = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invalid_installation);

        findViewById(R.id.invalid_installation_button).setOnClickListener(new ActivityClickListener(10, this));
    }
}
