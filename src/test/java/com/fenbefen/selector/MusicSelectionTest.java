/*
 * Exercises the music selection screen on real folders. The @Before step builds a tree of folders
 * and files under fixed paths, registers which files the shadow player can open and grants read
 * access. The @After step deletes only the topmost paths the run itself created. Helpers build the
 * screen from an intent, read its list after running the main looper, tap rows by their shown name
 * and send short or long back presses. Tests cover listings, navigation, preview and player
 * release, the picker result, setting a default end to end with the home screen, the
 * write-settings and read-access paths, cancel and recreation.
 */
package com.fenbefen.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs against the fixed device paths that the screen reads. Each test makes the folders that are
 * missing on this machine, with its own files, and removes them afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicSelectionTest {

    /**
     * Made when missing, so the root has a built-in folder to list as Internal Ringtones.
     */
    static final File RINGTONES = new File("/system/media/audio/ringtones");
    static final File SDCARD = new File("/sdcard");
    /**
     * Listed at the root by its folder name, usbdisk, with the USB icon.
     */
    static final File USB = new File("/storage/usbdisk");
    static final File FOLDER = new File(SDCARD, "ToneSelectorTest");
    /**
     * The only file registered as playable in makeStorage; Broken.ogg is left unregistered, so
     * playing it fails.
     */
    static final File SONG = new File(FOLDER, "Beat.mp3");

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Topmost paths this run created, in creation order; only these are deleted afterwards, so
     * anything already on the machine stays.
     */
    final List<File> made = new ArrayList<>();
    ActivityController<MusicSelection> controller;

    @Before
    public void makeStorage() throws IOException {
        // FOLDER is made before its subfolders, so when the sdcard folder already exists FOLDER
        // itself is recorded as the top, and deleting it removes the whole test tree.
        for (File file : new File[]{RINGTONES, SDCARD, USB, FOLDER, new File(FOLDER, "Sub"),
                new File(FOLDER, "Empty")}) {
            make(file, true);
        }
        // The listing test expects only Beat, Broken and the folders here: the dot-file, the .txt
        // file and the extensionless README stay out, and deep.mp3 shows only inside Sub.
        for (String name : new String[]{"Beat.mp3", "Broken.ogg", ".hidden.mp3", "notes.txt",
                "README", "Sub/deep.mp3"}) {
            make(new File(FOLDER, name), false);
        }
        make(new File(USB, "ring.wav"), false);
        // Registered both as a plain path and as a file Uri string: the selection screen plays by
        // path, while the home screen plays the set default as a file Uri, as the last tests
        // check.
        for (String playable : new String[]{SONG.getPath(), Uri.fromFile(SONG).toString()}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playable),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Makes a missing file or folder, and keeps the topmost folder made to remove it later. */
    void make(File file, boolean directory) throws IOException {
        // Walks up to the highest missing ancestor: making /storage/usbdisk when /storage is
        // absent records /storage, so one delete later removes both. The filesystem root always
        // exists, so the walk ends.
        File top = file;
        while (!top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        // A path that already exists is neither recreated nor recorded, so it is never deleted.
        if (!file.exists()) {
            made.add(top);
            // Fails the test at once when the path cannot be created, rather than letting the
            // listings come out wrong later.
            assertTrue(directory ? file.mkdirs() : file.createNewFile());
        }
    }

    @After
    public void removeStorage() {
        for (File file : made) {
            delete(file);
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty folder; listFiles gives null for
     * a plain file or a missing path, which is treated as having no children.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }

    MusicSelection start(Intent intent) {
        // setup takes the screen through create, start and resume; the controller is kept so tests
        // can pause, recreate or destroy it.
        controller = Robolectric.buildActivity(MusicSelection.class, intent).setup();
        return controller.get();
    }

    /**
     * The same action and extras that the home screen sends after a confirmed long press, so the
     * screen behaves as when opened from home.
     */
    static Intent fromHome(int toneType) {
        return new Intent("com.fenbefen.selector.MUSIC_SELECTION")
                .putExtra("calledByHomeScreen", true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, toneType);
    }

    static ListView list(Activity screen) {
        // Runs pending main-looper work first, so the list reflects the last tap or folder change.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) screen.findViewById(R.id.music_selection_list);
    }

    static List<String> names(Activity screen) {
        ListView list = list(screen);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.toneName));
        }
        return names;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row with that name and returns it. */
    static View tap(Activity screen, String name) {
        // The position is looked up by the shown name, so the tap follows the list's current
        // order.
        int position = names(screen).indexOf(name);
        ListView list = list(screen);
        View row = list.getChildAt(position);
        // Triggers the item-click listener; the idle afterwards lets posted updates show before
        // the returned row is checked.
        list.performItemClick(row, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    static void back(Activity screen, boolean longPress) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        screen.dispatchKeyEvent(down);
        // A short press is a down followed by an up; a long press is the same down repeated once
        // at 500 ms with the long-press flag, and no up.
        screen.dispatchKeyEvent(longPress
                ? KeyEvent.changeTimeRepeat(down, 500, 1, KeyEvent.FLAG_LONG_PRESS)
                : KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
    }

    static String path(Activity screen) {
        // The path bar shows the current folder, and an empty string at the root.
        return text(screen.getWindow().getDecorView(), R.id.path_viewer);
    }

    static void openFolder(Activity screen) {
        tap(screen, "sdcard");
        tap(screen, FOLDER.getName());
    }

    @Test
    public void rootListsTheTypesBuiltInFolderAndVolumesSortedWithIcons() {
        MusicSelection screen = start(fromHome(RingtoneManager.TYPE_RINGTONE));

        // Volumes show only their last path segment, while the built-in folder gets a label; the
        // icon of each row is checked in turn.
        assertEquals(Arrays.asList("sdcard", "usbdisk", "Internal Ringtones"), names(screen));
        ListView list = list(screen);
        assertEquals(R.drawable.sdcard, image(list.getChildAt(0), R.id.tone_icon));
        assertEquals(R.drawable.usbstorage, image(list.getChildAt(1), R.id.tone_icon));
        assertEquals(R.drawable.directory_ringtone, image(list.getChildAt(2), R.id.tone_icon));
    }

    @Test
    public void folderListsSubfoldersAndListedAudioSortedWithTitles() throws IOException {
        // Gives Beat a title tag, which its row shows in the title line.
        ShadowMediaMetadataRetriever.addMetadata(SONG.getPath(),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Beat");
        // Made in this test only, so Tune appears here but not in the recreation test's listing.
        make(new File(FOLDER, "Tune.aac"), false);
        MusicSelection screen = start(fromHome(RingtoneManager.TYPE_RINGTONE));

        openFolder(screen);

        assertEquals(FOLDER.getPath(), path(screen));
        // Files show without extensions, in one name order with the folders; hidden, .txt and
        // extensionless files are left out.
        assertEquals(Arrays.asList("Beat", "Broken", "Empty", "Sub", "Tune"), names(screen));
        View beat = list(screen).getChildAt(0);
        assertEquals("Morning Beat", text(beat, R.id.toneTitle));
        assertEquals(View.VISIBLE, beat.findViewById(R.id.toneTitle).getVisibility());
        // The no-music notice stays hidden while the folder has entries and shows for the empty
        // one.
        assertEquals(View.INVISIBLE,
                screen.findViewById(R.id.no_music_info_layout).getVisibility());

        tap(screen, "Empty");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_music_info_layout).getVisibility());
    }

    @Test
    public void backGoesUpOneLevelAndLeavesFromTheRoot() {
        MusicSelection screen = start(fromHome(RingtoneManager.TYPE_RINGTONE));
        openFolder(screen);

        // Each short back goes up one level: FOLDER to /sdcard, then to the root, whose path is
        // empty.
        back(screen, false);
        assertEquals(SDCARD.getPath(), path(screen));
        back(screen, false);
        assertEquals("", path(screen));
        tap(screen, "Internal Ringtones");
        // Back from the built-in folder returns to the root rather than closing.
        back(screen, false);
        assertEquals("", path(screen));
        assertFalse(screen.isFinishing());
        back(screen, false);
        assertTrue(screen.isFinishing());

        MusicSelection deep = start(fromHome(RingtoneManager.TYPE_RINGTONE));
        openFolder(deep);
        // A long back press closes the screen even two levels deep.
        back(deep, true);
        assertTrue(deep.isFinishing());
    }

    @Test
    public void tapPlaysAFileOnTheTypesStreamAndTapAgainStops() {
        MusicSelection screen = start(fromHome(RingtoneManager.TYPE_ALARM));
        openFolder(screen);

        View row = tap(screen, "Beat");
        assertTrue(screen.mediaPlayer.isPlaying());
        assertEquals(AudioManager.STREAM_ALARM,
                shadowOf(screen.mediaPlayer).getTheAudioStreamType());
        // The playing row's name takes this highlight colour, and its icon becomes stop.
        assertEquals(Color.parseColor("#7FD7E3"),
                ((TextView) row.findViewById(R.id.toneName)).getCurrentTextColor());
        assertEquals(R.drawable.stop_button, image(row, R.id.tone_play_icon));

        tap(screen, "Beat");
        assertFalse(screen.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play_button, image(row, R.id.tone_play_icon));

        tap(screen, "Beat");
        MediaPlayer playing = screen.mediaPlayer;
        // After a pause and resume, tapping another file must still leave the earlier player
        // released.
        controller.pause().resume();
        tap(screen, "Broken");
        // Broken.ogg has no media info, so opening it fails and the screen toasts instead of
        // playing.
        assertEquals("Audio code not supported", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());

        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(screen.mediaPlayer).getState());
    }

    @Test
    public void tapPlaysTheTappedFileInANewFolderOrARecycledRow() throws IOException {
        File chime = new File(FOLDER, "Chime.mp3");
        File deep = new File(FOLDER, "Sub/deep.mp3");
        make(chime, false);
        // Registered by plain path only, which is enough for playback from the list.
        for (File file : new File[]{chime, deep}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        MusicSelection screen = start(fromHome(RingtoneManager.TYPE_RINGTONE));
        openFolder(screen);

        tap(screen, "Beat");
        tap(screen, "Sub");
        // Beat is still playing when Sub opens; tapping deep must play deep, checked through the
        // player's data source.
        tap(screen, "deep");
        assertTrue(screen.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(deep.getPath()),
                shadowOf(screen.mediaPlayer).getDataSource());

        back(screen, false);
        View beat = tap(screen, "Beat");
        // The list hands Beat's row view over to show Chime.
        int position = names(screen).indexOf("Chime");
        ListView list = list(screen);
        // getView with Beat's row as the convert view rebinds that view to Chime; the click must
        // play the file at the clicked position, not the one the reused view showed before.
        list.performItemClick(screen.adapter.getView(position, beat, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(chime.getPath()),
                shadowOf(screen.mediaPlayer).getDataSource());
    }

    @Test
    public void pickerReturnsThePreviewedFilesUri() {
        MusicSelection screen = start(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
        // With nothing previewed yet, set only toasts.
        screen.setButton.performClick();
        assertEquals("Please select an music to set tone", ShadowToast.getTextOfLatestToast());

        openFolder(screen);
        tap(screen, "Beat");
        // Set returns the previewed file's Uri as the picker result and closes.
        screen.setButton.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Uri.fromFile(SONG), shadowOf(screen).getResultIntent()
                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void setMakesTheFileTheDefaultAndHomeShowsAndPlaysIt() {
        ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
        ListView homeList = (ListView) home.get().findViewById(R.id.homeList);
        // Long-presses row 2, the notification, and confirms, so the selection screen opens the
        // way home opens it.
        homeList.getOnItemLongClickListener().onItemLongClick(homeList, homeList.getChildAt(2), 2, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Home is paused and stopped as when another screen covers it, and it is restarted below
        // to show the new default.
        home.pause().stop();
        MusicSelection screen = start(shadowOf(home.get()).getNextStartedActivity());

        openFolder(screen);
        tap(screen, "Beat");
        screen.setButton.performClick();
        // Lets any work the set action posted to the main looper finish before the default is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Uri.fromFile(SONG),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(screen.isFinishing());

        home.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        View notificationRow = ((ListView) home.get().findViewById(R.id.homeList)).getChildAt(2);
        // The restarted home screen shows the new default by file name and can play it, which
        // relies on the file Uri registered in makeStorage.
        assertEquals("Beat.mp3", text(notificationRow, R.id.toneTitle));
        ((ListView) home.get().findViewById(R.id.homeList)).performItemClick(notificationRow, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.get().mediaPlayer.isPlaying());
    }

    @Test
    public void setWithoutSettingsAccessOpensTheSettingsScreen() {
        // Marks write-settings access as refused for this app, so the screen cannot change a
        // default.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        MusicSelection screen = start(fromHome(RingtoneManager.TYPE_RINGTONE));
        openFolder(screen);
        tap(screen, "Beat");
        screen.setButton.performClick();

        Intent settings = shadowOf(screen).getNextStartedActivity();
        // Set then opens the system page for granting that access to this package and leaves the
        // screen open.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.fenbefen.selector"), settings.getData());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void cancelAsksAndYesCloses() {
        MusicSelection screen = start(fromHome(RingtoneManager.TYPE_RINGTONE));

        screen.cancelButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit Confirmation", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        screen.cancelButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recreatedScreenShowsTheSameFolder() {
        MusicSelection screen = start(fromHome(RingtoneManager.TYPE_RINGTONE));
        openFolder(screen);

        // Recreation must keep the folder that was open rather than going back to the root.
        controller.recreate();

        assertEquals(FOLDER.getPath(), path(controller.get()));
        assertEquals(Arrays.asList("Beat", "Broken", "Empty", "Sub"), names(controller.get()));
    }

    @Test
    public void refusedReadAccessClosesTheScreen() {
        // Revoked before the build, so the screen has to ask; the denied answer below then toasts
        // and finishes.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MusicSelection screen = start(fromHome(RingtoneManager.TYPE_RINGTONE));

        screen.onRequestPermissionsResult(1,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("Application cannot continue without Read Access",
                ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
