/*
 * Lets the user browse storage folders, preview audio files and choose one as a ringtone, alarm or
 * notification tone. onCreate reads the intent extras and checks read permission, then
 * loadContents builds the first listing and wires the Set and Cancel buttons; onResume runs
 * loadResumeContents, which prepares the player and binds the list. A tap on a folder goes to
 * populateFilesAndFoldersLogic, and a tap on a file goes to selectedSongPlayLogic and playMusic.
 * The list data is sdCardFiles plus two per-position maps, textColor and playOrStopButton, which
 * the adapter reads when it draws a row. The text of pathDisplayTextView holds the current
 * directory, and empty text means the root list. Set either returns the chosen file URI as the
 * activity result or, when started from the home screen, scans the file and writes it as the
 * system default.
 */
package com.fenbefen.selector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MusicSelection extends ActionBarActivity {
    /**
     * Created in loadResumeContents, replaced for each track in playMusic, reset by
     * stopMediaPlayerIfPlaying and released in onDestroy.
     */
    MediaPlayer mediaPlayer;
    musicSelectionListAdapter adapter;
    /**
     * Entries shown in the list, indexed by ListView position: directories and audio files with a
     * supported extension, sorted by path.
     */
    ArrayList<File> sdCardFiles;
    /**
     * Hex color string for each list position, parsed in getView so that a recycled row shows the
     * state of the position it now displays.
     */
    SparseArray<String> textColor;
    /**
     * Drawable id of the play or stop icon for each list position, read in getView for the same
     * purpose as textColor.
     */
    SparseIntArray playOrStopButton;
    @SuppressWarnings("CanBeFinal")
    String selectedSongPath = "";
    /**
     * Read from RingtoneManager.EXTRA_RINGTONE_TYPE and 0 when the extra is absent. It selects the
     * audio stream, the system tone folders shown at the root, and which default is written.
     */
    int extraRingtonePickedType;
    /**
     * Current volume of the stream chosen by setMediaStream. When the type matches no branch, it
     * keeps its earlier value.
     */
    int currentAudioTrackVolume;
    /**
     * True means Set writes the system default tone. False means Set hands the file URI back to
     * the caller through setResult.
     */
    Boolean calledByHomeScreen;
    TextView pathDisplayTextView;
    TextView setButton, cancelButton;
    /**
     * One builder is reused for every Cancel press, so its title, message and buttons are set
     * again each time.
     */
    AlertDialog.Builder confirmationDialog;

    /**
     * Opened in setTone and disconnected in onScanCompleted.
     */
    MediaScannerConnection conn;

    /**
     * Kept so that onRequestPermissionsResult can run loadContents later with the Bundle that
     * onCreate received.
     */
    Bundle savedInstanceState;
    /**
     * Set by loadContents so that the permission callback does not build the listing a second
     * time.
     */
    Boolean alreadyCreateExecuted = false;
    /**
     * True while a permission request is pending, so onResume does not issue a second request
     * before the first one is answered.
     */
    Boolean alreadyRequestOpen = false;

    /**
     * Holder of the row selected last, with its position field recording the list position it was
     * chosen at. Null means nothing is selected, and navigation or back clears it.
     */
    ViewHolder previousViewHolderSelected;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("lastDisplayedPath", pathDisplayTextView.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_selection_window);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        confirmationDialog = new AlertDialog.Builder(this);
        adapter = new musicSelectionListAdapter();

        // If the keys are absent, calledByHomeScreen defaults to false and the ringtone type reads
        // as 0.
        Bundle extrasFromIntent = getIntent().getExtras();
        calledByHomeScreen = extrasFromIntent.getBoolean("calledByHomeScreen", false);
        extraRingtonePickedType = extrasFromIntent.getInt(RingtoneManager.EXTRA_RINGTONE_TYPE);

        pathDisplayTextView = (TextView) findViewById(R.id.path_viewer);
        pathDisplayTextView.setMaxLines(1);

        setButton = (TextView) findViewById(R.id.btn_ok);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        setButton.setText("Set");
        cancelButton.setText("Cancel");

        // When permission is not yet granted, loading is deferred to the permission callback,
        // which needs this Bundle.
        this.savedInstanceState = savedInstanceState;
        // Without permission a request is now in flight, and onRequestPermissionsResult does the
        // loading.
        if (checkPermission()) {
            loadContents(savedInstanceState);
        }
    }

    /**
     * On API 23 and later, READ_EXTERNAL_STORAGE is checked at runtime; if it is missing, a
     * request with code 1 starts, the pending flag is set and false is returned. Lower API levels
     * grant at install time, so the result is true.
     */
    private boolean checkPermission() {
        boolean permissionAlreadyGranted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = this.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
                permissionAlreadyGranted = false;
                alreadyRequestOpen = true;
            } else {
                permissionAlreadyGranted = true;
            }
        } else {
            permissionAlreadyGranted = true;
        }
        return permissionAlreadyGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    alreadyRequestOpen = false;
                    if (!alreadyCreateExecuted) {
                        loadContents(savedInstanceState);
                    }
                    loadResumeContents();
                } else {
                    Toast.makeText(getApplicationContext(), "Application cannot continue without Read Access", Toast.LENGTH_SHORT).show();
                    finish();

                }
                return;
            }
        }
    }

    /**
     * Runs on every resume. The first resume creates the player, later ones keep the one that
     * onStop reset, and the list is bound to the adapter again.
     */
    private void loadResumeContents() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // Applies the tone type's stream to the player and to the hardware volume keys.
        setMediaStream();
        ListView musicSelectionList = (ListView) findViewById(R.id.music_selection_list);
        musicSelectionList.setDividerHeight(5);
        musicSelectionList.setAdapter(adapter);
        musicSelectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes sdCardFiles: folders are opened, and files go to selection
                // and playback through the holder that getView stored as the row tag.
                if (sdCardFiles.get(position).isDirectory()) {
                    populateFilesAndFoldersLogic(position, false);
                } else {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    selectedSongPlayLogic(holder, position);
                }
            }
        });
    }

    /**
     * Builds the first listing and attaches the button handlers. With a saved Bundle, empty
     * collections are created first because populateFilesAndFolders clears existing ones rather
     * than making new ones. An empty saved path means the root list; a path such as
     * "/sdcard/Music" is shown again and listed.
     */
    private void loadContents(Bundle savedInstanceState) {
        alreadyCreateExecuted = true;
        if (savedInstanceState != null) {
            sdCardFiles = new ArrayList<>();
            textColor = new SparseArray<>();
            playOrStopButton = new SparseIntArray();
            if (savedInstanceState.getString("lastDisplayedPath").equals("")) {
                getAllAvailableSdCards();
            } else {
                pathDisplayTextView.setText(savedInstanceState.getString("lastDisplayedPath"));
                populateFilesAndFolders(new File(savedInstanceState.getString("lastDisplayedPath")));
            }
        } else {
            getAllAvailableSdCards();
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 100 ms vibration gives feedback before the confirmation is shown.
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100);
                confirmationDialog.setTitle("Exit Confirmation");
                confirmationDialog.setMessage("Are you sure wanna exit without setting a tone?");
                confirmationDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(100);
                        finish();
                    }
                });
                // A null listener makes "No" simply dismiss the dialog.
                confirmationDialog.setNegativeButton("No", null);
                confirmationDialog.create();
                confirmationDialog.show();
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Still empty here means no file has prepared and started, since only onPrepared
                // sets the path.
                if (selectedSongPath.equals("")) {
                    Toast.makeText(getBaseContext(), "Please select an music to set tone", Toast.LENGTH_SHORT).show();
                } else {
                    Uri uri = Uri.fromFile(new File(selectedSongPath));
                    // Writing a system default requires WRITE_SETTINGS on API 23 and later.
                    // Without it, the user is sent to that settings screen for this package while
                    // the activity stays open, so Set can be pressed again after granting.
                    if (calledByHomeScreen) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.System.canWrite(getApplicationContext())) {
                                // Playback stops before the scan so that the preview does not keep
                                // playing while the tone is set.
                                stopMediaPlayerIfPlaying();
                                setTone();
                            } else {
                                stopMediaPlayerIfPlaying();
                                Intent managePermissionSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                managePermissionSettings.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                managePermissionSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(managePermissionSettings);
                            }
                        } else {
                            stopMediaPlayerIfPlaying();
                            setTone();
                        }
                    } else {
                        // Picker case: the plain file URI is returned under
                        // EXTRA_RINGTONE_PICKED_URI with RESULT_OK. The vibration pattern is no
                        // delay, 100 ms on, 100 ms off, 100 ms on, with -1 meaning no repeat.
                        Intent intent = new Intent();
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
                        setResult(RESULT_OK, intent);
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(new long[]{0, 100, 100, 100}, -1);
                        finish();
                    }
                }

            }
        });
    }

    /**
     * Registers the chosen file with the media scanner so that it gets a media content URI, then
     * uses that URI in onScanCompleted. The scan is asked for through the static scanFile call
     * with the same client. conn's own onMediaScannerConnected does nothing, and conn is
     * disconnected once the result arrives.
     */
    private void setTone() {
        MediaScannerConnection.MediaScannerConnectionClient mediaScannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {

            @Override
            public void onMediaScannerConnected() {

            }

            @Override
            public void onScanCompleted(String path, Uri scannedSongsUri) {
                // Only the three matching types write a default. A missing extra, read as 0, or
                // TYPE_ALL writes nothing, but the activity still vibrates and finishes.
                if (calledByHomeScreen) {
                    if (extraRingtonePickedType == RingtoneManager.TYPE_RINGTONE) {
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, scannedSongsUri);
                    } else if (extraRingtonePickedType == RingtoneManager.TYPE_ALARM) {
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, scannedSongsUri);
                    } else if (extraRingtonePickedType == RingtoneManager.TYPE_NOTIFICATION) {
                        RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, scannedSongsUri);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, scannedSongsUri);
                    setResult(RESULT_OK, intent);
                }
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(new long[]{0, 100, 100, 100}, -1);
                // Disconnected before finish so the scanner binding does not outlive the activity.
                conn.disconnect();
                finish();
            }
        };
        conn = new MediaScannerConnection(getBaseContext(), mediaScannerConnectionClient);
        conn.connect();
        MediaScannerConnection.scanFile(getBaseContext(), new String[]{selectedSongPath}, null, mediaScannerConnectionClient);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu handling is handed to Option_Menu_Activities with this activity passed twice, and
        // the superclass result is returned whatever that call does.
        Option_Menu_Activities objectOfOptionMenu = new Option_Menu_Activities();
        objectOfOptionMenu.setMenuOperations(item, this, this);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the tone type to a stream: ringtone to STREAM_RING, alarm to STREAM_ALARM, notification
     * to STREAM_NOTIFICATION, and TYPE_ALL to STREAM_MUSIC. It sets the player stream and the
     * volume-key stream and reads that stream's volume. Any other value changes none of the three.
     */
    private void setMediaStream() {
        if (extraRingtonePickedType == RingtoneManager.TYPE_RINGTONE) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            setVolumeControlStream(AudioManager.STREAM_RING);
            currentAudioTrackVolume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING);
        } else if (extraRingtonePickedType == RingtoneManager.TYPE_ALARM) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            setVolumeControlStream(AudioManager.STREAM_ALARM);
            currentAudioTrackVolume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM);
        } else if (extraRingtonePickedType == RingtoneManager.TYPE_NOTIFICATION) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
            currentAudioTrackVolume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        } else if (extraRingtonePickedType == RingtoneManager.TYPE_ALL) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            currentAudioTrackVolume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while a request is pending. Otherwise permission is checked again on each
        // resume, since it can be revoked in settings while the activity is in the background.
        if (!alreadyRequestOpen) {
            if (checkPermission()) {
                loadResumeContents();
            }
        }
    }

    /**
     * Handles a tap on a file row in three cases: a first selection, a tap on the selected row
     * that toggles play and stop, and a tap on another row that clears the old one. Each change to
     * the view is mirrored into textColor and playOrStopButton at that position so that scrolling
     * redraws it. Example: tapping row 2 highlights it in #7FD7E3, shows stop and plays; tapping
     * row 2 again stops and turns it white; tapping row 5 whitens row 2 and plays row 5.
     */
    private void selectedSongPlayLogic(ViewHolder holder, int position) {
        if (previousViewHolderSelected == null) {
            previousViewHolderSelected = holder;
            // The position is stored on the holder because holders are reused across rows.
            // Selection identity is the holder together with that position.
            previousViewHolderSelected.position = position;
            holder.tonePlayButton.setImageResource(R.drawable.stop_button);
            holder.tonePlayButton.setTag(R.drawable.stop_button);
            playOrStopButton.append(position, R.drawable.stop_button);
            holder.toneName.setTextColor(Color.parseColor("#7FD7E3"));
            holder.toneTitle.setTextColor(Color.parseColor("#7FD7E3"));
            textColor.append(position, "#7FD7E3");
            playMusic(position);
        } else if (previousViewHolderSelected == holder && previousViewHolderSelected.position == position) {
            // The tag holds the boxed drawable id, so the current play or stop state can be read
            // back from the row.
            if (holder.tonePlayButton.getTag().equals(R.drawable.play_button)) {
                holder.tonePlayButton.setImageResource(R.drawable.stop_button);
                holder.tonePlayButton.setTag(R.drawable.stop_button);
                playOrStopButton.append(position, R.drawable.stop_button);
                holder.toneName.setTextColor(Color.parseColor("#7FD7E3"));
                holder.toneTitle.setTextColor(Color.parseColor("#7FD7E3"));
                textColor.append(position, "#7FD7E3");
                playMusic(position);
            } else {
                // Stopping does not clear selectedSongPath, so Set still uses the last track that
                // played.
                stopMediaPlayerIfPlaying();
                holder.toneName.setTextColor(Color.parseColor("#FFFFFF"));
                holder.toneTitle.setTextColor(Color.parseColor("#FFFFFF"));
                textColor.append(position, "#FFFFFF");
                holder.tonePlayButton.setImageResource(R.drawable.play_button);
                holder.tonePlayButton.setTag(R.drawable.play_button);
                playOrStopButton.append(position, R.drawable.play_button);
            }
        } else {
            // The old holder may have been recycled, so the maps are updated through its stored
            // position rather than through its current row.
            previousViewHolderSelected.tonePlayButton.setImageResource(R.drawable.play_button);
            previousViewHolderSelected.tonePlayButton.setTag(R.drawable.play_button);
            playOrStopButton.append(previousViewHolderSelected.position, R.drawable.play_button);
            previousViewHolderSelected.toneName.setTextColor(Color.parseColor("#ffffff"));
            previousViewHolderSelected.toneTitle.setTextColor(Color.parseColor("#ffffff"));
            textColor.append(previousViewHolderSelected.position, "#FFFFFF");
            previousViewHolderSelected = holder;
            previousViewHolderSelected.position = position;
            holder.toneName.setTextColor(Color.parseColor("#7FD7E3"));
            holder.toneTitle.setTextColor(Color.parseColor("#7FD7E3"));
            textColor.append(position, "#7FD7E3");
            holder.tonePlayButton.setImageResource(R.drawable.stop_button);
            holder.tonePlayButton.setTag(R.drawable.stop_button);
            playOrStopButton.append(position, R.drawable.stop_button);
            playMusic(position);
        }
    }

    private void playMusic(final int position) {
        // Each track gets a fresh player after the old one is stopped and released. setMediaStream
        // runs before setDataSource and prepare because the stream type must be set before
        // preparing.
        stopMediaPlayerIfPlaying();
        // Release frees the previous player's native resources before its reference is dropped.
        mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        setMediaStream();
        // A volume of zero only warns the user; playback still goes ahead.
        if (currentAudioTrackVolume == 0) {
            Toast.makeText(getBaseContext(), "Please increase volume level to hear the music", Toast.LENGTH_SHORT).show();
        }
        try {
            // prepare runs synchronously, so a file that cannot be decoded fails here rather than
            // later.
            mediaPlayer.setDataSource(sdCardFiles.get(position).getAbsolutePath());
            mediaPlayer.prepare();
        } catch (Exception exception) {
            // The row that selectedSongPlayLogic marked just before calling this method is put
            // back to white with the play icon, in the view and in both maps, and the chosen path
            // is cleared so Set refuses.
            Toast.makeText(getBaseContext(), "Audio code not supported", Toast.LENGTH_SHORT).show();
            previousViewHolderSelected.toneName.setTextColor(Color.parseColor("#FFFFFF"));
            previousViewHolderSelected.toneTitle.setTextColor(Color.parseColor("#FFFFFF"));
            textColor.append(previousViewHolderSelected.position, "#FFFFFF");
            previousViewHolderSelected.tonePlayButton.setImageResource(R.drawable.play_button);
            previousViewHolderSelected.tonePlayButton.setTag(R.drawable.play_button);
            playOrStopButton.append(previousViewHolderSelected.position, R.drawable.play_button);
            selectedSongPath = "";
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                // The path is recorded only after start, so Set is offered only files that
                // actually played.
                selectedSongPath = sdCardFiles.get(position).getAbsolutePath();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // At the end of the track only the icon returns to play. The row stays
                        // highlighted and selected, so the next tap on it goes through the toggle
                        // branch with a play tag and plays the track again.
                        previousViewHolderSelected.tonePlayButton.setImageResource(R.drawable.play_button);
                        previousViewHolderSelected.tonePlayButton.setTag(R.drawable.play_button);
                        playOrStopButton.append(previousViewHolderSelected.position, R.drawable.play_button);
                    }
                });
            }
        });
    }

    /**
     * Builds the root list: the system tone folders for the tone type, /sdcard, and each directory
     * under /storage whose name lacks "emulated", that is readable and not empty, and whose
     * listing differs from that of /sdcard. The path text is cleared to mark the root. Example:
     * for a ringtone with all of these present, the list shows the ringtones folder, /sdcard and
     * one card directory.
     */
    private void getAllAvailableSdCards() {
        pathDisplayTextView.setText(null);
        sdCardFiles = new ArrayList<File>();
        textColor = new SparseArray<String>();
        playOrStopButton = new SparseIntArray();
        selectedSongPath = "";

        // Next free key in textColor, one for each entry added.
        int textColourItemsCount = 0;
        List<String> rootSdCardFolderFiles = null;

        if (extraRingtonePickedType == RingtoneManager.TYPE_RINGTONE) {
            if (new File("/system/media/audio/ringtones/").exists()) {
                sdCardFiles.add(new File("/system/media/audio/ringtones/"));
                textColor.append(0, "#FFFFFF");
                playOrStopButton.append(0, R.drawable.play_button);
                textColourItemsCount++;
            }
        } else if (extraRingtonePickedType == RingtoneManager.TYPE_ALARM) {
            if (new File("/system/media/audio/alarms/").exists()) {
                sdCardFiles.add(new File("/system/media/audio/alarms/"));
                textColor.append(0, "#FFFFFF");
                playOrStopButton.append(0, R.drawable.play_button);
                textColourItemsCount++;
            }
        } else if (extraRingtonePickedType == RingtoneManager.TYPE_NOTIFICATION) {
            if (new File("/system/media/audio/notifications/").exists()) {
                sdCardFiles.add(new File("/system/media/audio/notifications/"));
                textColor.append(0, "#FFFFFF");
                playOrStopButton.append(0, R.drawable.play_button);
                textColourItemsCount++;
            }
        } else {
            if (new File("/system/media/audio/ringtones/").exists()) {
                sdCardFiles.add(new File("/system/media/audio/ringtones/"));
                textColor.append(textColourItemsCount, "#FFFFFF");
                playOrStopButton.append(0, R.drawable.play_button);
                textColourItemsCount++;
            }
            if (new File("/system/media/audio/notifications/").exists()) {
                sdCardFiles.add(new File("/system/media/audio/notifications/"));
                textColor.append(textColourItemsCount, "#FFFFFF");
                playOrStopButton.append(0, R.drawable.play_button);
                textColourItemsCount++;
            }
        }
        if (new File("/sdcard").exists()) {
            sdCardFiles.add(new File("/sdcard"));
            textColor.append(textColourItemsCount, "#FFFFFF");
            playOrStopButton.append(0, R.drawable.play_button);
            textColourItemsCount++;
            // The listing of /sdcard is kept so that a /storage directory with identical contents,
            // the same volume under another path, is left out.
            rootSdCardFolderFiles = Arrays.asList((new File("/sdcard")).list());
        }

        try {
            File externalStorageRootDir = new File("/storage");
            if (externalStorageRootDir.exists()) {
                for (File individualSDCard : externalStorageRootDir.listFiles()) {
                    if (!individualSDCard.getName().contains("emulated") && individualSDCard.isDirectory() && individualSDCard.listFiles() != null && individualSDCard.listFiles().length > 0) {
                        List<String> individualSDCardFiles = Arrays.asList(individualSDCard.list());
                        // List.equals compares the names in order, and this check only adds
                        // entries when /sdcard exists.
                        if (rootSdCardFolderFiles != null && !individualSDCardFiles.equals(rootSdCardFolderFiles)) {
                            sdCardFiles.add(individualSDCard);
                            textColor.append(textColourItemsCount, "#FFFFFF");
                            playOrStopButton.append(0, R.drawable.play_button);
                            textColourItemsCount++;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            //No Sd Card available
        }
        // File ordering compares path names, so for example "/sdcard" sorts after "/storage/..."
        // and before "/system/...".
        Collections.sort(sdCardFiles);
        adapter.notifyDataSetChanged();
    }

    /**
     * Lists one directory: non-hidden subdirectories, and files whose text from the last dot is in
     * the supported list, matched with case. "Song.mp3" is kept and "Song.MP3" is dropped. A name
     * with no dot makes substring(-1) throw, and that entry is skipped by the catch.
     */
    private void populateFilesAndFolders(File filePath) {
        // The collections are cleared rather than replaced, so they must already exist, as
        // loadContents and getAllAvailableSdCards make sure.
        sdCardFiles.clear();
        textColor.clear();
        playOrStopButton.clear();
        selectedSongPath = "";

        int textColourItemsCount = 0;
        @SuppressWarnings("UnusedAssignment") File[] filesPresent = null;
        String[] supportedFilesFormat = new String[]{".3gpp", ".aac", ".imy", ".m4a", ".mid", ".mkv", ".mp3",
                ".mxmf", ".ogg", ".ota", ".wav", ".xmf"};
        ArrayList<String> supportedFiles = new ArrayList<String>();
        supportedFiles.addAll(Arrays.asList(supportedFilesFormat));
        filesPresent = filePath.listFiles();
        // An unreadable directory yields no listing; show it as empty
        if (filesPresent == null) {
            filesPresent = new File[0];
        }
        // Each entry has its own try, so one unreadable or odd entry drops only itself.
        for (int i = 0; i < filesPresent.length; i++) {
            try {
                if (!filesPresent[i].isHidden()) {
                    if (filesPresent[i].isDirectory()) {
                        sdCardFiles.add(filesPresent[i]);
                        textColor.append(textColourItemsCount, "#FFFFFF");
                        playOrStopButton.append(textColourItemsCount, R.drawable.play_button);
                        textColourItemsCount++;
                    } else if (filesPresent[i].isFile()) {
                        String fileExtension = filesPresent[i].getName();
                        fileExtension = fileExtension.substring(fileExtension.lastIndexOf("."));
                        if (supportedFiles.contains(fileExtension)) {
                            sdCardFiles.add(filesPresent[i]);
                            textColor.append(textColourItemsCount, "#FFFFFF");
                            playOrStopButton.append(textColourItemsCount, R.drawable.play_button);
                            textColourItemsCount++;
                        }
                    }
                }
            } catch (Exception exception) {
                //Exception in loop
            }
        }
        // Every entry has the same white color and play icon, so sorting after the keys were
        // assigned leaves each row's state correct.
        Collections.sort(sdCardFiles);
        adapter.notifyDataSetChanged();
    }

    /**
     * Going forward, the goToForwardDir index into sdCardFiles is shown and listed. Going to the
     * parent ignores that index: the parent of the displayed path is listed, or the root list is
     * rebuilt when that parent is /storage, /mnt or /. Example: "/sdcard/Music" goes to "/sdcard",
     * and "/sdcard" goes to the root list.
     */
    private void populateFilesAndFoldersLogic(int goToForwardDir, Boolean goToParentDir) {
        stopMediaPlayerIfPlaying();
        // As on back, the new listing starts with nothing selected.
        previousViewHolderSelected = null;
        if (goToParentDir.equals(true)) {
            String parentDirectoryPath = new File(pathDisplayTextView.getText().toString()).getParent();
            if (parentDirectoryPath.equals("/storage") || parentDirectoryPath.equals("/mnt") || parentDirectoryPath.equals("/")) {
                getAllAvailableSdCards();
            } else {
                pathDisplayTextView.setText(parentDirectoryPath);
                populateFilesAndFolders(new File(parentDirectoryPath));
            }
        } else {
            pathDisplayTextView.setText(sdCardFiles.get(goToForwardDir).getAbsolutePath());
            populateFilesAndFolders(sdCardFiles.get(goToForwardDir));
        }
    }

    /**
     * Stops only while playing, but always resets to the idle state so that the player can be set
     * up again or released. Before the first resume the field is null, and nothing is done.
     */
    protected void stopMediaPlayerIfPlaying() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback stops when the activity leaves the screen; loadResumeContents reuses the reset
        // player on return.
        stopMediaPlayerIfPlaying();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reset first, then release frees the player for good.
        stopMediaPlayerIfPlaying();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back-key presses are consumed and tracked so that holding the key reaches
        // onKeyLongPress, and a short press is handled in onKeyUp instead of the default finish.
        boolean returnValue;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.startTracking();
            returnValue = true;
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean returnValue = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first stops the preview and clears the selection, because the listing is about
            // to change.
            stopMediaPlayerIfPlaying();
            previousViewHolderSelected = null;
            // Empty path text means the root list, so back leaves the activity.
            if (pathDisplayTextView.getText().equals("")) {
                finish();
            } else {
                File currentDirectory = new File(pathDisplayTextView.getText().toString());
                // Inside a system tone folder, such as "/system/media/audio/alarms", back goes
                // straight to the root list rather than to its parent.
                if (currentDirectory.getParent().equals("/system/media/audio")) {
                    getAllAvailableSdCards();
                } else {
                    populateFilesAndFoldersLogic(0, true);
                }
            }
        } else {
            returnValue = super.onKeyUp(keyCode, event);
        }
        return returnValue;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Holding back exits at once instead of walking up the folders.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Draws rows from sdCardFiles and the two state maps by position, and shows the empty-list
     * layout when there is nothing to list.
     */
    public class musicSelectionListAdapter extends BaseAdapter {

        RelativeLayout noMusicInfo;

        musicSelectionListAdapter() {
            // Built in onCreate after setContentView, so this layout can be found.
            noMusicInfo = (RelativeLayout) findViewById(R.id.no_music_info_layout);
        }

        @Override
        public int getCount() {
            // The list asks for the count after each notifyDataSetChanged, so the empty message
            // follows the current listing.
            if (sdCardFiles.isEmpty()) {
                noMusicInfo.setVisibility(View.VISIBLE);
            } else {
                noMusicInfo.setVisibility(View.INVISIBLE);
            }
            return sdCardFiles.size();
        }

        @Override
        public Object getItem(int position) {
            // Click handling indexes sdCardFiles directly, so items and ids are not provided.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_view_inflator, parent, false);
                holder = new ViewHolder();
                holder.toneName = (TextView) convertView.findViewById(R.id.toneName);
                holder.toneTitle = (TextView) convertView.findViewById(R.id.toneTitle);
                holder.toneIcon = (ImageView) convertView.findViewById(R.id.tone_icon);
                holder.tonePlayButton = (ImageView) convertView.findViewById(R.id.tone_play_icon);
                holder.toneName.setTextSize(18);
                holder.toneTitle.setTextSize(14);
                convertView.setPadding(7, 7, 7, 7);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A recycled holder still shows the previous row's state, so the color and icon always
            // come from this position's map entries.
            holder.toneName.setTextColor(Color.parseColor(textColor.get(position)));
            holder.toneTitle.setTextColor(Color.parseColor(textColor.get(position)));
            holder.tonePlayButton.setImageResource(playOrStopButton.get(position));
            if (sdCardFiles.get(position).isDirectory()) {
                // Folders hide the title and play icon; the file branch makes the play icon
                // visible again on reuse.
                holder.toneTitle.setVisibility(View.INVISIBLE);
                holder.tonePlayButton.setVisibility(View.INVISIBLE);
                holder.toneName.setGravity(Gravity.CENTER_VERTICAL);
                holder.toneName.setMaxLines(2);
                // A path containing "sdcard" under /storage or / gets the card icon. Under
                // /storage or /mnt, "usb" or "ext" in the path gets the USB icon, and any other
                // folder gets the plain one. Example: "/sdcard" has the parent "/", so it gets the
                // card icon.
                if ((sdCardFiles.get(position).getParent().equals("/storage") ||
                        sdCardFiles.get(position).getParent().equals("/")) &&
                                sdCardFiles.get(position).toString().contains("sdcard")) {
                    holder.toneIcon.setImageResource(R.drawable.sdcard);
                } else if (
                        sdCardFiles.get(position).getParent().equals("/storage") ||
                                sdCardFiles.get(position).getParent().equals("/mnt")
                        ) {
                    if (sdCardFiles.get(position).toString().contains("usb") || sdCardFiles.get(position).toString().contains("ext")) {
                        holder.toneIcon.setImageResource(R.drawable.usbstorage);
                    } else {
                        holder.toneIcon.setImageResource(R.drawable.directory);
                    }
                } else {
                    holder.toneIcon.setImageResource(R.drawable.directory);
                }
                // File drops the trailing slash used when the system folders were added, so these
                // paths match without one.
                if (sdCardFiles.get(position).getAbsolutePath().equals("/system/media/audio/ringtones")) {
                    holder.toneName.setText("Internal Ringtones");
                    holder.toneIcon.setImageResource(R.drawable.directory_ringtone);
                } else if (sdCardFiles.get(position).getAbsolutePath().equals("/system/media/audio/alarms")) {
                    holder.toneName.setText("Internal Alarm Tones");
                    holder.toneIcon.setImageResource(R.drawable.directory_alarm);
                } else if (sdCardFiles.get(position).getAbsolutePath().equals("/system/media/audio/notifications")) {
                    holder.toneName.setText("Internal Notification Tones");
                    holder.toneIcon.setImageResource(R.drawable.directory_notification);
                } else {
                    holder.toneName.setText(sdCardFiles.get(position).getName());
                }
            } else {
                holder.toneIcon.setImageResource(R.drawable.music_orange);
                holder.tonePlayButton.setVisibility(View.VISIBLE);
                // Files are listed only with a dot in the name, so cutting at the last dot always
                // finds one.
                holder.toneName.setText(sdCardFiles.get(position).getName().subSequence(0, sdCardFiles.get(position).getName().lastIndexOf(".")));
                try {
                    // The title is read from the file each time the row is bound, and the
                    // retriever is released before the title is compared.
                    MediaMetadataRetriever toneTitleRetriever = new MediaMetadataRetriever();
                    toneTitleRetriever.setDataSource(sdCardFiles.get(position).getAbsolutePath());
                    String metadataTitle = toneTitleRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    toneTitleRetriever.release();
                    // The title line is hidden when it is empty or equals the file name ignoring
                    // case. A missing title comes back null, throws here and is handled by the
                    // catch with the same layout.
                    if (metadataTitle.toLowerCase(Locale.getDefault()).equals(holder.toneName.getText().toString().toLowerCase(Locale.getDefault())) || metadataTitle.equals("")) {
                        holder.toneTitle.setVisibility(View.INVISIBLE);
                        holder.toneName.setGravity(Gravity.CENTER_VERTICAL);
                        holder.toneName.setMaxLines(2);
                    } else {
                        holder.toneName.setGravity(Gravity.NO_GRAVITY);
                        holder.toneName.setMaxLines(1);
                        holder.toneTitle.setVisibility(View.VISIBLE);
                        holder.toneTitle.setMaxLines(1);
                        holder.toneTitle.setText(metadataTitle);
                    }
                } catch (Exception exception) {
                    // Files that cannot be read for metadata are shown with the name alone,
                    // centered over two lines.
                    holder.toneTitle.setVisibility(View.INVISIBLE);
                    holder.toneName.setGravity(Gravity.CENTER_VERTICAL);
                    holder.toneName.setMaxLines(2);
                }
            }
            return convertView;
        }
    }
}
