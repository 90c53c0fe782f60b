/*
 * Drives the home screen under Robolectric. It checks the list of the three tone types, the
 * delayed first-launch hint, closing on refused read access, tap-to-preview with player release,
 * the long-press hand-off to the selection screen and the options menu. setPlayableRingtone and
 * startHome prepare device state before a test builds the screen. row and tap work on the list's
 * visible children, then run the main looper so posted work lands before any assertion. The
 * controller field keeps the last screen built, so a test can take it through pause, stop and
 * destroy.
 */
package com.fenbefen.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.fenbefen.selector.MusicSelectionTest.image;
import static com.fenbefen.selector.MusicSelectionTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * A file Uri whose last segment is what the home list shows as the ringtone title.
     */
    static final String TONE = "file:///sdcard/Music/Morning.mp3";

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<HomeScreen> controller;

    /** Sets the default ringtone to a file that the player can open, as a device needs. */
    void setPlayableRingtone() {
        // Registers a 60000 ms clip with no preparation delay for this source; the shadow player
        // refuses a source it has no info for, so the ringtone row could not start playback
        // without it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TONE),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Points the system default ringtone at the registered file; the alarm default is left
        // unset, which is why its row reads None.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, TONE);
    }

    HomeScreen startHome() {
        // Granted before the build so the screen already has read access;
        // refusedReadAccessClosesTheScreen builds without it to reach the request path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(HomeScreen.class).setup();
        // idle runs only tasks already due, so the delayed hint is not reached here;
        // hintShowsFiveSecondsAfterTheFirstLaunchOnly advances time itself.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * The child index equals the adapter position only while the first row sits at the top, which
     * holds for this three-row list.
     */
    static View row(HomeScreen home, int position) {
        return ((ListView) home.findViewById(R.id.homeList)).getChildAt(position);
    }

    static void tap(HomeScreen home, int position) {
        ListView list = (ListView) home.findViewById(R.id.homeList);
        // Fires the list's item-click listener with this row and position, then idles so the play
        // state and icons are updated before assertions.
        list.performItemClick(row(home, position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeListShowsEachToneTitleAndNoneWhenUnset() {
        setPlayableRingtone();

        HomeScreen home = startHome();

        assertEquals("Home", home.getTitle().toString());
        assertEquals("Ringtone", text(row(home, 0), R.id.toneName));
        assertEquals("Morning.mp3", text(row(home, 0), R.id.toneTitle));
        assertEquals("Alarm", text(row(home, 1), R.id.toneName));
        assertEquals("None", text(row(home, 1), R.id.toneTitle));
        assertEquals("Notification", text(row(home, 2), R.id.toneName));
        assertNotNull(((ListView) home.findViewById(R.id.homeList)).getLayoutAnimation());
    }

    @Test
    public void hintShowsFiveSecondsAfterTheFirstLaunchOnly() {
        startHome();
        // Advancing 4900 ms and then 100 ms puts the hint exactly at the 5000 ms mark: absent just
        // before it, showing right at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());
        assertEquals("Got it ...!", hint.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        // Clears the remembered latest dialog, so the null check below sees only the second
        // launch, which must not show the hint even after 10 s.
        ShadowAlertDialog.reset();
        startHome();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedReadAccessClosesTheScreen() {
        // Built without granting read access, so the screen asks for it; request code 1 is passed
        // back below when answering.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);

        home.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("Application cannot continue without Read Access",
                ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
    }

    @Test
    public void tapPlaysTheToneAndTapAgainStopsIt() {
        setPlayableRingtone();
        HomeScreen home = startHome();

        tap(home, 0);
        // Kept to check later that another preview ends this player rather than reusing it.
        MediaPlayer first = home.mediaPlayer;
        assertTrue(first.isPlaying());
        // Row 0 is the ringtone, so its preview goes to the ring stream.
        assertEquals(AudioManager.STREAM_RING,
                shadowOf(home.mediaPlayer).getTheAudioStreamType());
        assertEquals(R.drawable.stop_button, image(row(home, 0), R.id.tone_play_icon));

        tap(home, 0);
        assertFalse(home.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play_button, image(row(home, 0), R.id.tone_play_icon));

        // Row 1 is the unset alarm: tapping it only toasts, because there is nothing to play.
        tap(home, 1);
        assertEquals("No media is set for Alarm to play", ShadowToast.getTextOfLatestToast());

        tap(home, 0);
        // Playing again has taken the earlier player to END, so this preview runs on a new
        // MediaPlayer.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Destroying the screen must release the current player as well.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(home.mediaPlayer).getState());
    }

    @Test
    public void longPressYesOpensTheSelectionForThatToneType() {
        HomeScreen home = startHome();
        ListView list = (ListView) home.findViewById(R.id.homeList);

        // Calls the long-click listener directly for row 1, the alarm, which asks for confirmation
        // first.
        list.getOnItemLongClickListener().onItemLongClick(list, row(home, 1), 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure want to change Alarm music ?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.fenbefen.selector.MUSIC_SELECTION", started.getAction());
        assertTrue(started.getBooleanExtra("calledByHomeScreen", false));
        assertEquals(RingtoneManager.TYPE_ALARM,
                started.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        // Resolves the custom action through the manifest, to show that it reaches MusicSelection.
        assertEquals(MusicSelection.class.getName(), app.getPackageManager()
                .resolveActivity(started, 0).activityInfo.name);
    }

    @Test
    public void menuOpensAboutRatingAndSharingAndUpCloses() {
        HomeScreen home = startHome();

        home.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        Intent about = shadowOf(home).getNextStartedActivity();
        // Builds the About screen from the intent the menu sent, to read the version it takes from
        // BuildConfig.
        AboutScreen aboutScreen = Robolectric.buildActivity(AboutScreen.class, about).setup().get();
        assertEquals("Version 1.4",
                ((TextView) aboutScreen.findViewById(R.id.about_version)).getText().toString());

        home.onOptionsItemSelected(new RoboMenuItem(R.id.rate_us));
        Intent rate = shadowOf(home).getNextStartedActivity();
        // The rating item opens the app's store page through a view intent.
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.fenbefen.selector"),
                rate.getData());

        home.onOptionsItemSelected(new RoboMenuItem(R.id.share_app));
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone Selector"));

        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(home.isFinishing());
    }
}
