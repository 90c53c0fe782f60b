/*
 * Shows a three-row list (ringtone, alarm, notification) with the title of each current default
 * tone. Tapping a row plays or stops a preview, and a long press asks for confirmation and then
 * opens a music-selection screen for that tone type. onResume checks storage read permission and
 * runs loadContents only when access is held; onRequestPermissionsResult runs it once access is
 * granted. Row taps go through selectedSongPlayLogic, which keeps previousViewHolderSelected and
 * the play-button tags in step and calls playRingtone, which owns the single mediaPlayer field. A
 * row's position is the index into toneNames, toneIcons and ringtoneUri, so those arrays must stay
 * in the same order.
 */
package com.fenbefen.selector;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class HomeScreen extends ActionBarActivity {

    /**
     * Row labels. Index i here, in toneIcons and in ringtoneUri all describe row i, and getCount
     * uses this array's length.
     */
    String[] toneNames = {"Ringtone", "Alarm", "Notification"};

    /**
     * Row icons, in the same order as toneNames.
     */
    int[] toneIcons = {R.drawable.phone_ring,
            R.drawable.alarm_clock, R.drawable.notification_loud};

    /**
     * Default tone URIs filled by loadContents: 0 is ringtone, 1 is alarm, 2 is notification. The
     * array is null until loadContents has run.
     */
    Uri[] ringtoneUri;

    /**
     * Set by the first loadContents call, so the fade-in plays once per activity instance even
     * though every onResume rebuilds the list.
     */
    Boolean alreadyDisplayedAnimation = false;

    /**
     * The one preview player. playRingtone releases and replaces it, and onDestroy releases it.
     */
    MediaPlayer mediaPlayer;

    /**
     * The row tapped last. selectedSongPlayLogic compares it by reference, and the completion
     * listener resets its icon when a preview ends.
     */
    ViewHolder previousViewHolderSelected;

    /**
     * One builder is shared by every long press, and each press overwrites its message and buttons
     * before showing it.
     */
    AlertDialog.Builder confirmationDialog;

    /**
     * Activity-private preferences that hold the FirstLaunch flag.
     */
    SharedPreferences checkFirstLaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Home");
        setContentView(R.layout.home_screen);

        /*This part is used to show help dialog for first time launch
        * After first time launch boolean preference "FirstLaunch" will set to false */
        checkFirstLaunch = getPreferences(Context.MODE_PRIVATE);

        // The default is true, so a missing key counts as a first launch.
        Boolean isFirstLaunch = checkFirstLaunch.getBoolean("FirstLaunch", true);

        confirmationDialog = new AlertDialog.Builder(this);

        if (isFirstLaunch) {
            final ImageView imageHint = new ImageView(this);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Created in onCreate on the main thread, so the delayed runnable also runs there and
            // can build UI.
            Handler showAlertDialogAfter5Sec = new Handler();

            /*This alert dialog will be displayed after 5 seconds to display the users without any lag.*/
            showAlertDialogAfter5Sec.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Any exception while building or showing the hint is swallowed, so the hint
                    // is simply skipped.
                    try {
                        imageHint.setImageResource(R.drawable.tone_selector_hint);
                        imageHint.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        builder.setView(imageHint);

                        /*Here setPositiveButton value can be null because it is the last
                        * dialog to be displayed*/
                        builder.setPositiveButton("Got it ...!", null);

                        // The dialog returned by create() is discarded; show() builds and displays
                        // its own dialog.
                        builder.create();
                        builder.show();
                    } catch (Exception e) {
                        //Do nothing
                    }
                }
            }, 5000);
        }

        // Runs on every onCreate, so after the first launch the flag is false whether or not the
        // delayed hint got to show. commit writes synchronously.
        SharedPreferences.Editor editor = checkFirstLaunch.edit();
        editor.putBoolean("FirstLaunch", false);
        editor.commit();
    }

    /**
     * Returns true only when read access is already held, or when the SDK is below M and no
     * runtime request is needed. Otherwise it requests access with code 1 and returns false, and
     * onRequestPermissionsResult loads the list instead.
     */
    private boolean checkPermission() {
        boolean allowed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            } else
                allowed = true;
        } else
            allowed = true;

        return allowed;
    }

    private void loadContents() {
       /* Animation fadeIn Code*/
        AnimationSet animationSet = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(1000);
        animationSet.addAnimation(animation);

        // A delay of 0.5 starts each row's 1000 ms fade half a duration after the previous row:
        // row 0 at 0 ms, row 1 at 500 ms, row 2 at 1000 ms.
        final LayoutAnimationController controller = new LayoutAnimationController(animationSet,
                .5f);

        // Rebuilt on every call, so a default changed on the selection screen appears when
        // onResume reloads the list.
        ringtoneUri = new Uri[3];

        ringtoneUri[0] = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(),
                RingtoneManager.TYPE_RINGTONE);

        ringtoneUri[1] = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(),
                RingtoneManager.TYPE_ALARM);

        ringtoneUri[2] = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(),
                RingtoneManager.TYPE_NOTIFICATION);

        ListView homeListView = (ListView) findViewById(R.id.homeList);
        // A fresh adapter is made on every call. Its getView reads ringtoneUri through
        // getRingtoneTitle, so the array must be filled before this point.
        final homeScreenListAdapter adapter = new homeScreenListAdapter();

        homeListView.setAdapter(adapter);

        /*If activity is loaded first time then only animation controller should start*/
        if (!alreadyDisplayedAnimation) {
            homeListView.setLayoutAnimation(controller);
            alreadyDisplayedAnimation = true;
        }

        homeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tag is the ViewHolder that the adapter's getView stores on each inflated
                // row.
                ViewHolder selectedToneViewHolder = (ViewHolder) view.getTag();

                // The row position doubles as the tone type (0 to 2), matching the ringtoneUri
                // indices.
                selectedSongPlayLogic(selectedToneViewHolder, position);

            }
        });


        homeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Position indexes toneNames directly; with three rows it is 0, 1 or 2.
                confirmationDialog.setMessage("Are you sure want to change " + toneNames[position] +
                        " music ?");
                confirmationDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the selection screen by its action name rather than by class.
                        Intent openMusicSelectionWindow = new Intent("com.fenbefen.selector" +
                                ".MUSIC_SELECTION");

                        openMusicSelectionWindow.putExtra("calledByHomeScreen", true);

                        // Maps the row to a tone type: 0 is ringtone, 1 is alarm, and any other
                        // position is notification.
                        if (position == 0)
                            openMusicSelectionWindow.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                                    RingtoneManager.TYPE_RINGTONE);
                        else if (position == 1)
                            openMusicSelectionWindow.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                                    RingtoneManager.TYPE_ALARM);
                        else
                            openMusicSelectionWindow.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                                    RingtoneManager.TYPE_NOTIFICATION);

                        startActivity(openMusicSelectionWindow);
                    }
                });

                // With a null listener, No only dismisses the dialog.
                confirmationDialog.setNegativeButton("No", null);
                confirmationDialog.create();
                confirmationDialog.show();
                // Returning true consumes the long press, so the item-click listener does not also
                // fire.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the selection screen, so the titles are
        // refreshed.
        if (checkPermission())
            loadContents();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the request code passed in checkPermission.
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadContents();

                } else {

                    // Permission denied, the app cannot work without it.

                    Toast.makeText(getApplicationContext(),
                            "Application cannot continue without Read Access",
                            Toast.LENGTH_SHORT).show();
                    // Denial closes the activity, because the list is never loaded without access.
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu handling is delegated to a helper. Its return value is ignored, and the superclass
        // result is returned.
        Option_Menu_Activities objectOfOptionMenu = new Option_Menu_Activities();
        objectOfOptionMenu.setMenuOperations(item, this, this);
        return super.onOptionsItemSelected(item);
    }


    /*This method is used to return the actual song title from given uri*/
    protected String getRingtoneTitle(int toneType) {

        // "None" is also the text selectedSongPlayLogic checks to decide there is nothing to play.
        // A NullPointerException, raised when the URI entry is null or when getRingtone yields
        // null, leaves this default in place.
        String ringName = "None";

        try {
            if (!ringtoneUri[toneType].equals(null))
                ringName = (RingtoneManager.getRingtone(getBaseContext(), ringtoneUri[toneType]))
                        .getTitle(getBaseContext());
        } catch (NullPointerException e) {
           /*
           * If RingToneManager.getRingtone(...) can't get the title on R.id.toneTitle,
           * it will set the text to "None" as default.
           * This happens when user select none from Default-Ring Tone dialog box.
           */
        }
        return ringName;
    }

    /*This method checks whether the media player is playing
    * and if yes then stops it*/

    protected void stopMediaPlayerIfPlaying() {

        // This method only stops the player; release is left to playRingtone and onDestroy, so a
        // stopped player stays assigned to the field.
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.stop();

    }

    protected void playRingtone(final int toneType) {

        // The old player must be stopped and released before the field is reassigned, or its
        // reference is lost while it still plays and holds its native resources.
        stopMediaPlayerIfPlaying();
        if (mediaPlayer != null)
            mediaPlayer.release();

        // The stream type is set below, before setDataSource and prepare, which is the order
        // MediaPlayer needs.
        mediaPlayer = new MediaPlayer();

        int musicVolume;

        // toneType picks the stream: 0 is ring, 1 is alarm, anything else is notification. The
        // volume keys also control that stream while this activity is in front.
        if (toneType == 0) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            setVolumeControlStream(AudioManager.STREAM_RING);
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            musicVolume = am.getStreamVolume(AudioManager.STREAM_RING);
        } else if (toneType == 1) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            setVolumeControlStream(AudioManager.STREAM_ALARM);
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            musicVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            musicVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        }

        try {
            // A zero volume only shows a warning; playback is still set up.
            if (musicVolume == 0)
                Toast.makeText(getBaseContext(),
                        "Please increase volume level to hear the music",
                        Toast.LENGTH_SHORT).show();

            // Errors from setting the source or preparing are logged and swallowed.
            mediaPlayer.setDataSource(getBaseContext(), ringtoneUri[toneType]);
            mediaPlayer.prepare();
        } catch (Exception e) {
            Log.d("Alex", e.toString());
        }

        // Playback starts in the prepared callback. When the tone ends, the icon of
        // previousViewHolderSelected is reset; by then selectedSongPlayLogic has set that field to
        // the row that started this tone.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();

                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        previousViewHolderSelected.tonePlayButton.setImageResource(
                                R.drawable.play_button);
                        previousViewHolderSelected.tonePlayButton.setTag(R.drawable.play_button);
                    }
                });
            }
        });
    }

    /**
     * Handles three cases: no row tapped yet, the same row tapped again, or a different row. A
     * stop_button tag marks a playing row, and a row titled None only stops playback and shows a
     * toast. Example: tapping Alarm while Ringtone plays resets Ringtone to the play icon, gives
     * Alarm the stop icon, and calls playRingtone(1), which releases the old player.
     */
    protected void selectedSongPlayLogic(ViewHolder selectedToneViewHolder, int toneType) {
        try {
            // First tap: this row is remembered.
            if (previousViewHolderSelected == null) {
                previousViewHolderSelected = selectedToneViewHolder;

                if (selectedToneViewHolder.toneTitle.getText().equals("None")) {
                    stopMediaPlayerIfPlaying();
                    Toast.makeText(getBaseContext(), "No media is set for " +
                            selectedToneViewHolder.toneName.getText() + " to play", Toast.LENGTH_SHORT).show();
                } else {
                    selectedToneViewHolder.tonePlayButton.setImageResource(R.drawable.stop_button);
                    selectedToneViewHolder.tonePlayButton.setTag(R.drawable.stop_button);
                    playRingtone(toneType);
                }
            } else if (previousViewHolderSelected == selectedToneViewHolder) {
                // The tag holds a boxed drawable id, so equals compares values. A row never played
                // has no tag and still shows the play icon.
                if (!Integer.valueOf(R.drawable.stop_button).equals(selectedToneViewHolder.tonePlayButton.getTag())) {
                    if (selectedToneViewHolder.toneTitle.getText().equals("None")) {
                        stopMediaPlayerIfPlaying();
                        Toast.makeText(getBaseContext(), "No media is set for " +
                                selectedToneViewHolder.toneName.getText() + " to play", Toast.LENGTH_SHORT).show();
                    } else {
                        selectedToneViewHolder.tonePlayButton.setImageResource(R.drawable.stop_button);
                        selectedToneViewHolder.tonePlayButton.setTag(R.drawable.stop_button);
                        playRingtone(toneType);
                    }
                } else {
                    // The same row is showing stop, so this tap stops it. The player is only
                    // stopped, not released.
                    stopMediaPlayerIfPlaying();
                    selectedToneViewHolder.tonePlayButton.setImageResource(R.drawable.play_button);
                    selectedToneViewHolder.tonePlayButton.setTag(R.drawable.play_button);

                    if (selectedToneViewHolder.toneTitle.getText().equals("None")) {
                        stopMediaPlayerIfPlaying();
                        Toast.makeText(getBaseContext(), "No media is set for " +
                                selectedToneViewHolder.toneName.getText() + " to play", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // A different row: the previous row gets the play icon even if it was not playing.
                previousViewHolderSelected.tonePlayButton.setImageResource(
                        R.drawable.play_button);
                previousViewHolderSelected.tonePlayButton.setTag(R.drawable.play_button);

                if (selectedToneViewHolder.toneTitle.getText().equals("None")) {
                    stopMediaPlayerIfPlaying();
                    Toast.makeText(getBaseContext(), "No media is set for " +
                            selectedToneViewHolder.toneName.getText() + " to play", Toast.LENGTH_SHORT).show();
                } else {
                    selectedToneViewHolder.tonePlayButton.setImageResource(R.drawable.stop_button);
                    selectedToneViewHolder.tonePlayButton.setTag(R.drawable.stop_button);
                    playRingtone(toneType);
                }
                // Updated after playRingtone but before any completion, so a completion resets the
                // newly chosen row.
                previousViewHolderSelected = selectedToneViewHolder;
            }
        } catch (NullPointerException e) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The preview stops when the screen is left, but the player is not released until the next
        // playRingtone or onDestroy.
        stopMediaPlayerIfPlaying();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopMediaPlayerIfPlaying();
        // The player is released after being stopped; the field keeps its reference.
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    /**
     * A fixed three-row adapter. getItem and getItemId return placeholders, and rows are
     * identified only by position.
     */
    public class homeScreenListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return toneNames.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

          /*list_view_inflator.xml has the following layout and ids
      * ImageView R.id.tone_icon
      * TextView R.id.toneName
      * TextView R.id.toneTitle
      * ImageView R.id.tone_play_icon*/

            ViewHolder toneViewHolder = null;

            // A recycled view keeps its ViewHolder in its tag, so findViewById runs only when a
            // row is inflated. The play icon and its tag are not reset here.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_view_inflator,
                        parent, false);

                toneViewHolder = new ViewHolder();

                toneViewHolder.toneName = (TextView) convertView.findViewById(R.id.toneName);
                toneViewHolder.toneTitle = (TextView) convertView.findViewById(R.id.toneTitle);
                toneViewHolder.toneIcon = (ImageView) convertView.findViewById(R.id.tone_icon);
                toneViewHolder.tonePlayButton = (ImageView) convertView.findViewById(R.id.tone_play_icon);

                convertView.setTag(toneViewHolder);
            } else {
                toneViewHolder = (ViewHolder) convertView.getTag();
            }

            toneViewHolder.toneIcon.setImageResource(toneIcons[position]);
            toneViewHolder.toneName.setText(toneNames[position]);
            // The title is read from ringtoneUri on each bind; the "None" fallback shown here
            // drives the checks in selectedSongPlayLogic.
            toneViewHolder.toneTitle.setText(getRingtoneTitle(position));

            return convertView;
        }
    }
}
