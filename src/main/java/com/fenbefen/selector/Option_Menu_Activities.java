/*
 * Handles action-bar menu choices. Up finishes the given activity, About opens AboutScreen, Rate
 * Us opens the app's store page with ACTION_VIEW, and Share sends a plain-text invitation with
 * ACTION_SEND.
 */
package com.fenbefen.selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

public class Option_Menu_Activities {

    /**
     * HomeScreen passes itself as both context and activity. Unmatched ids fall through, and every
     * call returns true.
     */
    public boolean setMenuOperations(MenuItem item,Context context,Activity activity)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                activity.finish();
                break;

            case R.id.about :
                context.startActivity(new Intent(context, AboutScreen.class));
                break;

            case R.id.rate_us :
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.fenbefen.selector")));
                break;

            case R.id.share_app :

                String sharingText = "Try \"Tone Selector (Ringtone/Alarm)\" this app lets you to set your favourite music as Ringtone" +
                        "/Alarm/Notifications " +
                        "\n\nhttps://play.google.com/store/apps/details?id=com.fenbefen.selector";

                Intent shareApp = new Intent();
                shareApp.setAction(Intent.ACTION_SEND);
                shareApp.putExtra(Intent.EXTRA_TEXT,sharingText);
                shareApp.setType("text/plain");
                context.startActivity(shareApp);
                break;
        }
        return true;
    }
}
