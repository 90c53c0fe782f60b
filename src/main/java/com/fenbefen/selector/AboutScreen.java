package com.fenbefen.selector;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

/**
 * Shows the app's name and its version, opened from the About menu item.
 */
public class AboutScreen extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("About");
        setContentView(R.layout.about_screen);

        TextView versionTextView = (TextView) findViewById(R.id.about_version);
        versionTextView.setText("Version " + BuildConfig.VERSION_NAME);
    }
}
