/*
 * Shows the store layout, applies the shared screen setup anchored on the title view, and then
 * starts the update check with this activity.
 */
package com.ralbenex.store;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The store's main screen. Once it is shown, it checks for an app update. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SystemUi.setupScreen(this, findViewById(R.id.tv_screen_title));
        UpdateChecker.check(this);
    }
}
