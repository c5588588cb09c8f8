/*
 * Runs the player's main screen: it shows one of three lists (every track in the media store, the
 * files of a browsed folder, or title search results) and drives a background audio service by
 * sending it intents. Each play method records which list is playing in sourceType, along with the
 * position in it. playNext and playPrevious then walk that same list, whether triggered by
 * buttons, media keys, service broadcasts or a failed track. togglePlayPause keeps a small state
 * machine (0 none, 1 just started, 2 playing, 3 paused) and mirrors it to the notification and
 * home-screen widget. onCreate registers the receivers that feed duration, elapsed time and
 * control events back, and onDestroy unregisters them.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import ru.dalvenia.iyriy.foldy_player_free.R;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Read from the "themes" preference with default 1; only value 1 changes the drawer header and
     * icon colors in onCreate.
     */
    int themeId;

    /**
     * Media store table queried for the all-songs list and used as the base for each track URI;
     * onCreate switches it to the internal table when the change-memory preference is set.
     */
    public Uri contentUri;
    public Uri internalUri;
    boolean proEnabled;
    public SharedPreferences prefs;
    public String message;
    /**
     * Set true in both branches of onCreate; the popup preference only controls popupEnabled,
     * which governs the track-title toasts from showPopup.
     */
    boolean messagesEnabled;
    boolean popupEnabled;
    boolean pauseEnabled;
    public Context appContext;

    //Storage roots
    private String storageParentPath = Environment.getExternalStorageDirectory().getParent();
    public String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    public String secondaryPath = System.getenv("SECONDARY_STORAGE");

    /**
     * Targets of the "local" and "SD" rows in the storage menu; onCreate swaps the two when the
     * change-memory preference is set.
     */
    public String primaryRoot;
    public String secondaryRoot;
    // shared pref
    final String keyCheckboxPro = "KEY_CHECKBOX_PRO";
    final String keyCheckboxPopup = "KEY_CHECKBOX_POPUP";
    final String keyCheckboxPause = "KEY_CHECKBOX_PAUSE";
    final String keyCheckboxChangeMemory = "KEY_CHECKBOX_CHANGE_MEMORY";
    final String keyNonstandardSd = "KEY_NONSTANDARD_SD";
    final String keySpinnerStartScreen = "KEY_SPINNER_START_SCREEN";
    final String keyStringStartFolder = "KEY_STRING_START_FOLDER";

    /**
     * Parent of the last folder opened by listFolder; the storage menu does not update it, so it
     * keeps its earlier value there. onBackPressed compares it to decide between leaving and going
     * up.
     */
    public String parentPath;

    /**
     * Path of the open folder, saved as the default start folder by the options menu.
     */
    public String currentFolderPath;
    TextView nowPlayingView;
    public String nowPlayingText;
    public Toast lastToast;
    /**
     * Static and shared by showMessage and showPopup, so one throttle covers both kinds of toast.
     */
    private static long lastToastTime;
    /**
     * Time of the last back press, used for the press-twice-within-a-second exit.
     */
    private static long lastBackTime;
    // task codes of the control broadcast
    final int taskPrevious = 1 ;
    final int taskPlayPause = 2 ;
    final int taskNext = 3 ;
    private SeekBar progressBar;

    private final Handler handler = new Handler();

    /**
     * Title of the playing folder file; togglePlayPause reads it and folderArtist when sourceType
     * is the folder mode.
     */
    public String folderName;
    public int savedEntries;
    public String folderArtist;

    /**
     * Toggled by the random and loop buttons; both are read by playNext, and random also by
     * playPrevious.
     */
    boolean randomEnabled;
    boolean repeatEnabled;
    public boolean searchPending = false;
    public String currentSongName;
    /**
     * Screen currently shown; onCreate replaces the initial 1 with the start-screen preference.
     */
    public int mode = 1;
    // The mode of the list that is playing, which next and previous walk while mode follows the
    // screen.
    public int sourceType;

    // screen modes
    private final int modeAllSongs = 0;
    private final int modeFolders = 1;
    private final int modeSearch = 2;
    private final int modeReserved = 3;

    //first tab(all songs)
    SimpleCursorAdapter songsAdapter;
    public boolean searchResultsShown;
    /**
     * Parallel lists filled by a search: the same index in both refers to one matching track, its
     * title and its media store _ID.
     */
    public ArrayList searchTitles;
    public ArrayList searchIds;
    /**
     * Row count of the all-songs cursor; it bounds sequential next and random picks in that mode.
     */
    public int allSongsCount;
    /**
     * Artist and title of the playing track in both all-songs and search modes; togglePlayPause
     * passes them to the notification and widget.
     */
    public String allSongsArtist;
    public String allSongsName;

    // auto next track
    public int randomStep;
    /**
     * Last index chosen by pickRandom; callers read it after the call returns.
     */
    public int randomPick;
    /**
     * Rows played since the last manual pick. Each list click clears it and adds the clicked row,
     * and each pickRandom adds its pick. Random play ends when its size reaches the list's count.
     */
    public List<Integer> playedIndices;
    /**
     * Cursor row of the playing all-songs track; playNext and playPrevious step from it.
     */
    public int allSongsPos;
    public String searchId;
    public String currentAudioTitle;
    /**
     * Index of the playing result within searchTitles and searchIds; searchCount holds their size.
     */
    public int searchPos;
    public int searchCount;
    public int nextSearchPos;
    private MainActivity.NextReceiver nextReceiver;
    Intent serviceIntent;
    private DurationReceiver durationReceiver;
    private TimeReceiver timeReceiver;
    private PrevReceiver prevReceiver;
    private PauseReceiver pauseReceiver;
    private MediaButtonReceiver mediaButtonReceiver;
    private MainActivity.HeadsetPlugReceiver headsetPlugReceiver;
    BroadcastReceiver controlReceiver;
    // next - prev buttons
    ImageButton randomButton;
    ImageButton loopButton;
    ImageButton prevButton;
    ImageButton playButton;
    ImageButton nextButton;

    // folder list
    private List<String> listItems;
    /**
     * Paths aligned row for row with listItems. listFolder assigns new lists rather than clearing
     * these, so playlistPaths, taken when a song was clicked, keeps the playing folder's paths
     * while the user browses elsewhere.
     */
    private List<String> listPaths;
    public List<String> folderSongNames;
    private List<String> extraPaths;
    /**
     * listPaths of the folder where a song was last clicked; folder-mode next and previous index
     * into it by row number.
     */
    public List<String> playlistPaths;
    public List<String> playlistNames;
    public List<Integer> extraIndices;
    public ArrayAdapter listAdapter;
    private TextView headerView;
    TextView timeMinView;
    TextView timeMaxView;

    /**
     * Row of the playing file in playlistPaths. Row 0 is "../", rows 1 to savedDirs are folders,
     * and the songs follow.
     */
    public int folderIndex;
    public int randomClicks = 0;
    public int repeatClicks = 0;
    public int nextPos;
    /**
     * Playback state for togglePlayPause: 0 before any track, 1 set by a play method just before
     * it toggles, 2 playing, 3 paused.
     */
    private int state;

    public String searchQuery;
    public int folderSongs;
    /**
     * Snapshot of folderSongs, folderEntries and folderDirs taken when a song is clicked; playback
     * arithmetic uses these instead of the live counts of whatever folder is on screen.
     */
    public int savedSongs;
    boolean started = false;
    boolean extraFlag = false;
    /**
     * Rows in the listed folder minus the first one ("../", or "/" in the storage menu).
     */
    public int folderEntries;
    public int folderDirs;
    public int savedDirs;
    /**
     * Folder opened by the folders screen; onCreate checks that it exists before using it.
     */
    public String startFolder;

    public Context ar;

    /**
     * Puts directories before files and orders each group by lower-cased name. For example, "b/",
     * "A.mp3" and "a/" sort as "a/", "b/", "A.mp3". This order is what lets folder mode treat
     * every row after savedDirs as a song.
     */
    Comparator<? super File> fileComparator = new Comparator<File>() {
        public int compare(File file1, File file2) {
            if (file1.isDirectory()) {
                if (file2.isDirectory()) {
                    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                }
                return -1;
            }
            if (file2.isDirectory()) {
                return 1;
            }
            return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
        }
    };
    /**
     * Pauses the service when the phone rings; no other call state is handled.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    pausePlayback();
                    break;
            }
        }
    };

    // next - prev buttons listeners
    View.OnClickListener randomListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The parity of the click count sets the mode: odd clicks turn random on, even clicks
            // turn it off. Both branches reset randomStep.
            randomClicks ++;
            if(randomClicks %2==0){
                message = getString(R.string.random_off);
                showMessage(message);
                randomButton.setImageResource(R.drawable.random_off);
                randomEnabled = false;
                randomStep = 0;
            } else {
                message = getString(R.string.random_on);
                showMessage(message);
                randomButton.setImageResource(R.drawable.random_on);
                randomEnabled = true;
                randomStep = 0;
            }
        }
    };
    View.OnClickListener loopListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same parity scheme as the random button: odd clicks turn repeat on.
            repeatClicks ++;
            if(repeatClicks %2==0){
                message = getString(R.string.repeat_off);
                showMessage(message);
                repeatEnabled =false;
                loopButton.setImageResource(R.drawable.loop_off);
            } else {
                message = getString(R.string.repeat_on);
                showMessage(message);
                repeatEnabled = true;
                loopButton.setImageResource(R.drawable.loop_on);
            }
        }
    };

    View.OnClickListener prevListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            playPrevious();
        }

    };

    View.OnClickListener playListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            togglePlayPause();
        }
    };
    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            playNext();
        }
    };

    // picks a random index that was not played yet
    public int pickRandom(int fromPick, int toPick) {
        // Draws from fromPick up to fromPick + toPick - 1, so toPick is a count, not an end. For
        // example, pickRandom(3, 3) yields 3, 4 or 5. A repeat draws again recursively, and the
        // final value reaches the caller through the randomPick field. The recursion ends only
        // when an unplayed index exists, so every caller first checks that playedIndices is
        // smaller than the count.
        this.randomPick = (int)(toPick * Math.random()) + fromPick;
        if(playedIndices.contains(randomPick)) {
            pickRandom(fromPick,toPick);
        } else {
            playedIndices.add(randomPick);
        }
        return randomPick;
    }

    //Search
    public void playSearchResult(Uri uri, String title, int position, int size) {
        // Reads the artist from the content URI and builds the now-playing text. The service is
        // started with the search action and the URI, and the result's index and total are
        // recorded. Then state 1 is set so that togglePlayPause moves to playing and updates the
        // notification and widget.
        try {
            started = true;
            sourceType = modeSearch;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(this.getApplicationContext(),uri);
            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            mmr.release();
            this.allSongsArtist = artist;
            if (artist == null) {
                // Java evaluates + left to right, so position+1 is added as numbers before joining
                // the string. Position 0 of 4 shows "1/4".
                nowPlayingText = position+1 + "/" + size + "\n" + title;
            } else {
                nowPlayingText = position+1 + "/" + size + "\n" + artist + "\n" + title;
            }
            nowPlayingView.setText(nowPlayingText);
            allSongsName = title;
            message = title;
            showPopup(message);
            String selectedUri = String.valueOf(uri);
            serviceIntent = new Intent(this,  BackgroundAudioServiceFoldyFlayerFree.class);
            serviceIntent.setAction("com.example.foldy_player_free.ACTION_MYSEARCH_FOLDY_PLAYER_FREE");
            serviceIntent.putExtra("intent_selUri", selectedUri);
            startService(serviceIntent);
            searchCount = size;
            searchPos = position;
            state = 1;
            togglePlayPause();
            playButton.setImageResource(R.drawable.pause);
        } catch (IllegalArgumentException e ) {
            // Any failure while reading metadata or starting the track skips to the next one.
            // started is already true at this point, so playNext will run; a run of bad files
            // chains through one after another. With repeat on, the next one would be this same
            // track again, so nothing follows.
            if (!repeatEnabled) {playNext();}
        } catch (IllegalStateException e) {
            if (!repeatEnabled) {playNext();}
        } catch (NullPointerException e) {
            if (!repeatEnabled) {playNext();}
        } catch (Exception e) {
            if (!repeatEnabled) {playNext();}
        }
    }

    // play from cursor
    public void playFromCursor(Uri uri, String title, Cursor linkCursor, int position) {
        // Works like playSearchResult but uses allSongsCount and the all-songs action. allSongsPos
        // is set before the metadata read, so a failure that falls to playNext advances from this
        // row.
        try {
            started = true;
            sourceType = modeAllSongs;
            allSongsPos = position;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(this.getApplicationContext(),uri);
            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            mmr.release();
            this.allSongsArtist = artist;
            if (allSongsArtist == null) {
                nowPlayingText = position+1 + "/" + allSongsCount + "\n" + title;
            } else {
                nowPlayingText = position+1 + "/" + allSongsCount + "\n" + allSongsArtist + "\n" + title;
            }
            nowPlayingView.setText(nowPlayingText);
            allSongsName = title;
            message = title;
            showPopup(message);
            String selectedUri = String.valueOf(uri);
            serviceIntent = new Intent(this,  BackgroundAudioServiceFoldyFlayerFree.class);
            serviceIntent.setAction("com.example.foldy_player_free.ACTION_ALL_FOLDY_PLAYER_FREE");
            serviceIntent.putExtra("intent_selUri", selectedUri);
            startService(serviceIntent);
            state = 1;
            togglePlayPause();
            playButton.setImageResource(R.drawable.pause);
        } catch (IllegalArgumentException e ) {
            // Same recovery as in search: a failed track skips ahead unless repeat is on.
            if (!repeatEnabled) {playNext();}
        } catch (IllegalStateException e) {
            if (!repeatEnabled) {playNext();}
        } catch (NullPointerException e) {
            if (!repeatEnabled) {playNext();}
        } catch (Exception e) {
            if (!repeatEnabled) {playNext();}
        }
    }


    /**
     * File.delete removes a directory only once it is empty, so the children go first. Each
     * recursive level shows its own result and relists its own parent. The outermost call finishes
     * last, so the screen ends on the target's parent. A target that no longer exists does
     * nothing.
     */
    public void deleteFile (File target, String targetName, String targetParent) {
        if(target.exists()){
            if (target.isDirectory()){
                File[] children = target.listFiles();
                for (File child : children) {
                    deleteFile(child, targetName, targetParent); // recursive delete
                }
                target.delete();
            } else {
                target.delete();
            }
            // Success is judged by whether the file is still there after the delete.
            if (target.exists()){
                message = "Error: " + getString(R.string.not_deleted) + ": " +targetName;
                showMessage(message);
            } else {
                message = getString(R.string.deleted) + ": " + targetName;
                showMessage(message);
                listFolder(targetParent);
            }
        }
    }

    /**
     * Builds the row labels and their paths for one folder, resets the folder counts, and installs
     * new click handlers bound to these lists.
     */
    public void listFolder(String input) {
        headerView.setText(" " + input);
        this.listItems = new ArrayList<String>();
        this.listPaths = new ArrayList<String>();
        this.folderSongNames = new ArrayList<String>();

        File targetPath = new File(input);
        File[] directoryListing = targetPath.listFiles();

        // Top-level inputs get a fixed three-row storage menu instead of a directory listing.
        if
        (input.equals(storageParentPath) || input.equals("/") ||
                input.equals("/storage") || input.isEmpty()) {
            listItems.add("/");
            listPaths.add(storageParentPath);
            listItems.add(getString(R.string.local));
            listPaths.add(primaryRoot);
            listItems.add(getString(R.string.sd));
            listPaths.add(secondaryRoot);
        } else {
            // Row 0 always leads to the parent; parentPath and currentFolderPath change only in
            // this branch.
            listItems.add("\u2190 " + "../" + " ");
            listPaths.add(targetPath.getParent());
            parentPath = targetPath.getParent();
            currentFolderPath = String.valueOf(targetPath);

            Arrays.sort(directoryListing, this.fileComparator);
            for (int i = 0; i < directoryListing.length; i++) {
                File audioFiles = directoryListing[i];
                // Hidden and unreadable entries are skipped. The same extension test guards both
                // lists so their rows stay aligned, and names are lower-cased first, so "SONG.MP3"
                // matches.
                if (!audioFiles.isHidden() && audioFiles.canRead() ) {
                    if (audioFiles.isDirectory() || (audioFiles.getName()).toLowerCase().endsWith(".mp3") || (audioFiles.getName()).toLowerCase().endsWith(".wav") || (audioFiles.getName()).toLowerCase().endsWith(".flac") || (audioFiles.getName()).toLowerCase().endsWith(".ogg") || (audioFiles.getName()).toLowerCase().endsWith(".aac") || (audioFiles.getName()).toLowerCase().endsWith(".mp4") || (audioFiles.getName()).toLowerCase().endsWith(".ape") || (audioFiles.getName()).toLowerCase().endsWith(".mpga")) {
                        this.listPaths.add(audioFiles.getPath());
                    }
                    if (audioFiles.isDirectory()) {
                        this.listItems.add(audioFiles.getName() + "/");
                    } else if
                            ((audioFiles.getName()).toLowerCase().endsWith(".mp3") || (audioFiles.getName()).toLowerCase().endsWith(".wav") || (audioFiles.getName()).toLowerCase().endsWith(".flac") || (audioFiles.getName()).toLowerCase().endsWith(".ogg") || (audioFiles.getName()).toLowerCase().endsWith(".aac") || (audioFiles.getName()).toLowerCase().endsWith(".mp4") || (audioFiles.getName()).toLowerCase().endsWith(".ape") || (audioFiles.getName()).toLowerCase().endsWith(".mpga")) {
                        // Songs get a note prefix in both the visible rows and folderSongNames.
                        this.listItems.add("\u266a " + audioFiles.getName());
                        this.folderSongNames.add("\u266a " + audioFiles.getName());
                    }
                }
            }
        }
        listAdapter = new ArrayAdapter<String>(this, R.layout.row, this.listItems);
        // Example: "../", 2 folders and 3 songs give 6 rows, so folderEntries 5, folderSongs 3 and
        // folderDirs 2. The storage menu gives folderEntries 2 and folderSongs 0.
        folderEntries = listAdapter.getCount() - 1;
        folderSongs = this.folderSongNames.size();
        folderDirs = this.folderEntries - this.folderSongs;
        // playlistNames refers to the same list object as folderSongNames.
        this.playlistNames = this.folderSongNames;

        final ListView listView = (ListView)findViewById(R.id.list);
        listView.setAdapter(listAdapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Deleting is offered only in folder mode, where listPaths matches the rows on
                // screen, and only for an open folder's own entries: not its "../" row at 0, and
                // not the storage menu, whose first row is "/".
                if (mode == modeFolders && position > 0 && !listItems.get(0).equals("/")) {
                    // The row position indexes listPaths directly because both lists were filled
                    // in step.
                    final File target = new File(listPaths.get(position));
                    if (target.canRead()) {
                        final String targetName = target.getName();
                        final String targetParent = target.getParent();
                        final CharSequence[] items = { getString(R.string.long_delete), getString(R.string.cancel)};
                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        // The negative button deletes and the positive one cancels; only cancel
                        // shows a message.
                        builder.setTitle(targetName)
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.long_delete),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                deleteFile(target, targetName, targetParent);
                                            }
                                        })
                                .setPositiveButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {  message = getString(R.string.cancel);
                                                showMessage(message);

                                            }
                                        });
                        builder.create().show();
                    } else {
                        message = getString(R.string.closed_folder);
                        showMessage(message);
                    }
                }
                // Returning true consumes the long press, so the row's normal click does not also
                // fire.
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A directory row is opened if readable. A file row starts folder playback from
                // that row.
                File selTarget = new File(listPaths.get(position));
                if (selTarget.isDirectory()) {
                    if (selTarget.canRead()) {
                        String selTargetPath = listPaths.get(position);
                        listFolder(selTargetPath);
                    } else {
                        message = getString(R.string.closed_folder);
                        showMessage(message);
                    }
                } else {
                    String selTargetPath = selTarget.getAbsolutePath();
                    String selTargetName = selTarget.getName();
                    // Clearing playedIndices and seeding it with this row starts a fresh random
                    // round. The counts are then snapshotted so next and previous keep this folder
                    // even after browsing away.
                    randomStep=0;
                    playedIndices.clear();
                    playedIndices.add(position);
                    playlistPaths = listPaths;
                    folderIndex = position;
                    savedEntries = folderEntries;
                    savedSongs = folderSongs;
                    savedDirs = folderDirs;
                    playFolderFile(selTargetPath, selTargetName, savedEntries, position);
                }
            }
        });
    }

    //notification
    public void showNotification (String notificationSongName, String notificationArtist) {
        // Starts the notification service with ACTION_1 and the song name; togglePlayPause uses
        // this for the playing state and ACTION_2 for paused.
        Intent notificationIntent = new Intent(this, NotificationServiceFoldyPlayerFreeNew.class);
        notificationIntent.setAction("ACTION_1");
        notificationIntent.putExtra("nameOfSong", notificationSongName);
        this.startService(notificationIntent);
    }

    //play files in folders
    public void playFolderFile (String selTargetPath, String selTargetName, int savedEntries, int position) {
        // Reads the artist from the file path. The number shown is the row minus savedDirs: row 3
        // with 2 folders shows "1/3". Unlike the other play methods, it toggles the state before
        // sending the play intent to the service.
        try {
            started = true;
            sourceType = modeFolders;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(selTargetPath);
            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            mmr.release();
            this.folderArtist = artist;

            if (folderArtist == null) {
                nowPlayingText = position-savedDirs + "/" + savedSongs + "\n" + selTargetName;
            } else {
                nowPlayingText = position-savedDirs + "/" + savedSongs + "\n" + folderArtist + "\n" + selTargetName;
            }
            nowPlayingView.setText(nowPlayingText);
            message = selTargetName;
            this.folderName = selTargetName;
            showPopup(message);
            state=1;
            togglePlayPause();

            serviceIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerFree.class);
            serviceIntent.setAction("com.example.foldy_player_free.ACTION_FOLDERS_FOLDY_PLAYER_FREE");
            serviceIntent.putExtra("intent_pathSong",selTargetPath);
            startService(serviceIntent);
        } catch (IllegalArgumentException e ) {
            if (!repeatEnabled) {playNext();}
        } catch (IllegalStateException e) {
            if (!repeatEnabled) {playNext();}
        } catch (NullPointerException e) {
            if (!repeatEnabled) {playNext();}
        } catch (Exception e) {
            if (!repeatEnabled) {playNext();}
        }
    }
    //Navdrawer

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Switches the screen or opens another activity. The sleep timer, equalizer and theme
        // items do nothing here. Every item closes the drawer.
        int id = item.getItemId();
        if (id == R.id.menu_all_songs) {
            mode = modeAllSongs;
            loadSongs();
            headerView.setText(getString(R.string.all_songs) + " :");
        } else if (id == R.id.menu_folders) {
            mode = modeFolders;
            // Opens the configured start folder, not the last folder viewed.
            listFolder(startFolder);
        } else if (id == R.id.menu_search) {
            mode = modeSearch;
            showSearchDialog();
        } else if (id == R.id.menu_sleep_timer) {
        } else if (id == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (id == R.id.menu_equalizer) {
        } else if (id == R.id.menu_app_theme) {
        } else if (id == R.id.menu_buy) {
            Intent intent = new Intent(this, BuyActivity.class);
            startActivity(intent);
        } else if (id == R.id.menu_rate) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.foldy_player_free")));
        } else if (id == R.id.menu_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Sends the seek bar's value to the service; it is in milliseconds because DurationReceiver
     * sets the bar's max to the track duration.
     */
    public void seekTo(int progress) {
        Intent seekChangeIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerFree.class);
        seekChangeIntent.setAction("com.example.foldy_player_free.ACTION_SEEK_CHANGE_FOLDY_PLAYER_FREE");
        seekChangeIntent.putExtra("Progress", progress);
        startService(seekChangeIntent);
    }

    /**
     * The timestamp is refreshed on every call, even a dropped one, so the gap is measured from
     * the last call. Example: a toast at 0 ms, a call at 600 ms is dropped, and a call at 1500 ms
     * is also dropped because 1500 < 600 + 1000.
     */
    public void showMessage(String message) {
        if (messagesEnabled) {
            if(lastToastTime + 1000 > System.currentTimeMillis()) {
            } else {
                if(lastToast != null) {lastToast.cancel();}
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
                toast.show();
            }
            lastToastTime = System.currentTimeMillis();}
    }

    /**
     * Sends ACTION_2 with the song name to the notification service, used when playback is paused.
     */
    public void showAltNotification (String notificationSongName, String notificationArtist) {
        Intent altNotificationIntent = new Intent(MainActivity.this, NotificationServiceFoldyPlayerFreeNew.class);
        altNotificationIntent.setAction("ACTION_2");
        altNotificationIntent.putExtra("nameOfSong", notificationSongName);
        this.startService(altNotificationIntent);
    }

    /**
     * Same throttle and shared timestamp as showMessage, but gated by popupEnabled.
     */
    public void showPopup(String message) {
        if (popupEnabled) {
            if (lastToastTime + 1000 > System.currentTimeMillis()) {
            } else {
                if(lastToast != null) {lastToast.cancel();}
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
                toast.show();
            }
            lastToastTime = System.currentTimeMillis();
        }
    }

    //Widget
    public void updateWidget(String songName, String songArtist) {
        // Collects the ids of every placed instance of the widget provider and sends them with the
        // name, artist and state. togglePlayPause calls this before assigning the new state, so
        // the widget receives the state the toggle started from.
        int [] ids = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(new ComponentName(getApplicationContext(), AppWidgetFoldyFlayerFree.class));
        Intent updateIntent = new Intent(getApplicationContext(),UpdateServiceFoldyPlayerFree.class);
        updateIntent.setAction("com.example.foldy_player_free.ACTION_UPDATE_FOLDY_PLAYER_FREE");
        updateIntent.putExtra("appWidgetIds", ids);
        updateIntent.putExtra("nameOfSong", songName);
        updateIntent.putExtra("artist", songArtist);
        updateIntent.putExtra("state", state);
        startService(updateIntent);
    }

    //Load roots
    public void loadStorageRoots() {
        // Falls back from SECONDARY_STORAGE to EXTERNAL_SDCARD_STORAGE, then to "/mnt/" when both
        // are null or empty.
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (secondaryStorage == null || secondaryStorage.length() == 0) {
            secondaryStorage = System.getenv("EXTERNAL_SDCARD_STORAGE");
        }
        secondaryPath = secondaryStorage;
        if (secondaryPath != null && !secondaryPath.isEmpty()) {
        } else {
            secondaryPath = "/mnt/";
        }
        // The nonstandard-SD preference overrides whatever the environment gave.
        if (prefs.getBoolean(keyNonstandardSd,false)) {secondaryPath = "/storage/";}
    }

    //First Tab (All songs)
    public void loadSongs() {
        // Queries every track sorted by title and shows the titles. When a search is pending, it
        // also filters them and shows only the matches.
        searchResultsShown = false;
        ListView listView = (ListView) findViewById(R.id.list);
        String[] from = new String[] {MediaStore.Audio.Media.TITLE};
        int[] to = new int[] {android.R.id.text1};
        CursorLoader cursorLoader =new CursorLoader(
                this,
                contentUri,
                null,
                null,
                null,
                MediaStore.Audio.Media.TITLE);
        // loadInBackground runs the query on the calling thread and returns the cursor directly.
        Cursor cursor = cursorLoader.loadInBackground();
        this.allSongsCount = cursor.getCount();
        // The previous adapter's cursor is closed before the new adapter replaces it.
        if (songsAdapter != null) {songsAdapter.getCursor().close();}
        songsAdapter = new SimpleCursorAdapter(this, R.layout.list_item, cursor, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        listView.setAdapter(songsAdapter);
        // Matching is a case-sensitive substring test on the title: "love" does not match "Lovely"
        // but does match "glove".
        if (searchPending) {
            String[] columns = new String[]{ MediaStore.Audio.Media.TITLE };
            this.searchTitles = new ArrayList();
            this.searchIds = new ArrayList();
            // Rewinding to before the first row makes the loop visit row 0.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                currentAudioTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                searchId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                if (currentAudioTitle.contains(searchQuery)) {
                    headerView.setText(getString(R.string.search) + " :" + searchQuery);
                    this.searchTitles.add(currentAudioTitle);
                    this.searchIds.add(searchId);
                }
            }
            if(searchTitles.isEmpty()) {
                message = getString(R.string.not_found);
                showMessage(message);
            }
            // The result titles replace the list on screen; songsAdapter keeps the full cursor,
            // which all-songs playback still reads.
            listAdapter = new ArrayAdapter<String>(this, R.layout.row, this.searchTitles);
            listView.setAdapter(listAdapter);
            searchResultsShown = true;
            searchPending = false;
            mode = modeSearch;
        }
        // The click handler is chosen by which list is on screen, so row positions index the right
        // data.
        if (searchResultsShown) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The track URI is the media store table plus the row's _ID.
                    Uri selectedUri = Uri.withAppendedPath(contentUri, (String)searchIds.get(position));
                    String selectedTitle = String.valueOf(searchTitles.get(position));
                    int resultsCount = searchTitles.size();
                    randomStep=0;
                    playedIndices.clear();
                    playedIndices.add(position);
                    allSongsPos = position;
                    playSearchResult(selectedUri, selectedTitle, allSongsPos, resultsCount);
                }
            });
        } else {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Moves the shared cursor to the clicked row to read its id and title.
                    Cursor linkCursor = songsAdapter.getCursor();
                    linkCursor.moveToPosition(position);
                    String songId = linkCursor.getString(linkCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String selectedTitle = linkCursor.getString(linkCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    Uri selectedUri = Uri.withAppendedPath(contentUri, songId);
                    allSongsPos = position;
                    randomStep=0;
                    playedIndices.clear();
                    playedIndices.add(position);
                    playFromCursor(selectedUri, selectedTitle, linkCursor, allSongsPos);
                }
            });
        }
    }

    /**
     * Asks the notification service to remove its notification.
     */
    public void cancelNotification () {
        Intent cancelNotificationIntent = new Intent(this, NotificationServiceFoldyPlayerFreeNew.class);
        cancelNotificationIntent.setAction("ACTION_CANCEL");
        this.startService(cancelNotificationIntent);
    }

    public void stopNotificationService () {
        Intent stopServiceIntent = new Intent(this, NotificationServiceFoldyPlayerFreeNew.class);
        stopService(stopServiceIntent);
    }

    /**
     * Picks the title and artist for the playing mode, then advances the state machine. With state
     * 0, before any track, no case matches and only the name fields change.
     */
    public void togglePlayPause () {
        String metaInfoArtist;
        // Only folder mode uses the folder title and artist. All-songs and search modes share
        // allSongsName and allSongsArtist.
        if (sourceType == modeFolders) {
            currentSongName = folderName;
            metaInfoArtist = folderArtist; }
        else { currentSongName = allSongsName;
            metaInfoArtist = allSongsArtist;}

        switch (state) {
            case 1:
                // In state 1 the service was already sent the play intent, so only the progress
                // request, icon, notification and widget are updated.
                requestProgressUpdate();
                playButton.setImageResource(R.drawable.pause);
                showNotification(currentSongName, metaInfoArtist);
                updateWidget(currentSongName, metaInfoArtist);
                state = 2;
                break;
            // Playing to paused.
            case 2:
                pausePlayback();
                requestProgressUpdate();
                playButton.setImageResource(R.drawable.play);
                showAltNotification(currentSongName, metaInfoArtist);
                updateWidget(currentSongName, metaInfoArtist);
                state = 3;
                break;
            // Paused to playing: the service is told to resume the current track.
            case 3:
                startPlayback();
                requestProgressUpdate();
                playButton.setImageResource(R.drawable.pause);
                showNotification(currentSongName, metaInfoArtist);
                updateWidget(currentSongName, metaInfoArtist);
                state = 2;
                break;
        }
    }

    /**
     * Does nothing until a track has started. In all-songs mode it steps back one row, except at
     * row 0. Whichever random branch is taken, the row at allSongsPos is played, so at row 0 the
     * first track replays.
     */
    public void playPrevious() {
        if (started) {
            switch (sourceType) {
                case modeAllSongs:
                    if (allSongsPos > 0) {
                        allSongsPos--;
                    }
                    Cursor linkCursor = songsAdapter.getCursor();
                    if (randomEnabled == true) {
                        linkCursor.moveToPosition(allSongsPos);
                        String id = linkCursor.getString(linkCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        String selectedTitle = linkCursor.getString(linkCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        Uri selectedUri = Uri.withAppendedPath(contentUri, id);
                        playFromCursor(selectedUri, selectedTitle, linkCursor, allSongsPos);
                    } else {
                        if (!linkCursor.isFirst()) {
                            linkCursor.moveToPosition(allSongsPos);
                            String id = linkCursor.getString(linkCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                            String selectedTitle = linkCursor.getString(linkCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                            Uri selectedUri = Uri.withAppendedPath(contentUri, id);
                            playFromCursor(selectedUri, selectedTitle, linkCursor, allSongsPos);
                        } else {
                            linkCursor.moveToPosition(allSongsPos);
                            String id = linkCursor.getString(linkCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                            String selectedTitle = linkCursor.getString(linkCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                            Uri selectedUri = Uri.withAppendedPath(contentUri, id);
                            playFromCursor(selectedUri, selectedTitle, linkCursor, allSongsPos);
                        }
                    }
                    break;

                case modeFolders:
                    // Steps back while above the first song row. With 2 folders, row 4 goes to row
                    // 3. Row 3 is the first song, so it stays and replays.
                    if (folderIndex > savedDirs + 1) {
                        folderIndex = folderIndex-1;
                        File target = new File(playlistPaths.get(folderIndex));
                        if (target.isDirectory()) {
                            if (target.canRead()) {
                                // A folder row is listed instead of played.
                                listFolder(playlistPaths.get(folderIndex));
                            } else {
                                message = getString(R.string.closed_folder);
                                showMessage(message);

                            }
                        } else {
                            String selTargetPath = target.getAbsolutePath();
                            String selTargetName = target.getName();

                            playFolderFile(selTargetPath, selTargetName, savedEntries, folderIndex);
                        }
                    } else {
                        File target = new File(playlistPaths.get(folderIndex));
                        if (target.isDirectory()) {
                            if (target.canRead()) {
                                listFolder(playlistPaths.get(folderIndex));
                            } else { message = getString(R.string.closed_folder);
                                showMessage(message); }
                        } else {
                            String selTargetPath = target.getAbsolutePath();
                            String selTargetName = target.getName();
                            playFolderFile(selTargetPath, selTargetName, savedEntries, folderIndex);
                        }
                    }
                    break;

                case modeReserved:
                    break;
                case modeSearch:
                    break;
            }
            // Search mode is handled after the switch. It steps back unless at result 0, which
            // replays the first result.
            if (sourceType == modeSearch) {
                this.nextSearchPos = searchPos;
                if (searchPos > 0) {
                    searchPos = searchPos-1;
                }
                Cursor linkCursor = songsAdapter.getCursor();
                if (randomEnabled) {
                    Uri selectedUri = Uri.withAppendedPath(contentUri, (String)this.searchIds.get(searchPos));
                    String selectedTitle = String.valueOf(this.searchTitles.get(searchPos));
                    linkCursor.moveToPosition(searchPos);
                    playSearchResult(selectedUri, selectedTitle, searchPos, searchCount);
                } else {
                    if (!linkCursor.isFirst()) {
                        Uri selectedUri = Uri.withAppendedPath(contentUri, (String)this.searchIds.get(searchPos));
                        String selectedTitle = String.valueOf(this.searchTitles.get(searchPos));
                        linkCursor.moveToPosition(searchPos);
                        playSearchResult(selectedUri, selectedTitle, searchPos, searchCount);
                    } else {
                        Uri selectedUri = Uri.withAppendedPath(contentUri, (String)this.searchIds.get(searchPos));
                        String selectedTitle = String.valueOf(this.searchTitles.get(searchPos));
                        linkCursor.moveToPosition(searchPos);
                        playSearchResult(selectedUri, selectedTitle, searchPos, searchCount);
                    }
                }
            }
        }
    }

    /**
     * Chooses the next track by sourceType. The all-songs and folder cases return from inside the
     * switch. Only search falls through to the code after it, and other modes return.
     */
    public void playNext() {
        if (started) {
            switch (sourceType) {
                case modeAllSongs:
                    // Incremented before the bounds check, so with random off the last row leads
                    // to a stop, not a wrap. With random or repeat on, the bounds check is
                    // bypassed.
                    allSongsPos++;
                    if (allSongsPos < allSongsCount || randomEnabled || repeatEnabled) {
                        Cursor linkCursor = songsAdapter.getCursor();
                        if (repeatEnabled) {
                            // playFromCursor left allSongsPos on the row playing, so one step
                            // back repeats the same song.
                            allSongsPos--;
                            linkCursor.moveToPosition(allSongsPos);
                            String id = linkCursor.getString(linkCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                            String selectedTitle = linkCursor.getString(linkCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                            Uri selectedUri = Uri.withAppendedPath(contentUri, id);
                            playFromCursor(selectedUri, selectedTitle, linkCursor, allSongsPos);
                        } else {
                            // Repeat is known to be off here, so this test reduces to random being
                            // off: plain sequential order.
                            if (!(randomEnabled && !repeatEnabled)) {
                                linkCursor.moveToPosition(allSongsPos);
                                String id = linkCursor.getString(linkCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                                String selectedTitle = linkCursor.getString(linkCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                                Uri selectedUri = Uri.withAppendedPath(contentUri, id);
                                playFromCursor(selectedUri, selectedTitle, linkCursor, allSongsPos);
                            } else {
                                // allPlayed is taken before pickRandom adds the new pick, so the
                                // stop comes one call later. With 3 rows, the clicked row and two
                                // picks fill the list, and the following call stops.
                                boolean allPlayed = playedIndices.size() == allSongsCount;
                                if(playedIndices.size() < allSongsCount) {
                                    pickRandom(0,allSongsCount);
                                    nextPos = randomPick;
                                }
                                linkCursor.moveToPosition(nextPos);
                                String id = linkCursor.getString(linkCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                                String selectedTitle = linkCursor.getString(linkCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                                Uri selectedUri = Uri.withAppendedPath(contentUri, id);
                                int position = linkCursor.getPosition();
                                // Random mode stops once playedIndices covered every row of the
                                // cursor before this pick.
                                if(allPlayed) {stopPlayback(); playButton.setImageResource(R.drawable.play);}  else {
                                    playFromCursor(selectedUri, selectedTitle, linkCursor, position);
                                }
                            }
                        }
                    } else {
                        stopPlayback();
                        playButton.setImageResource(R.drawable.play);
                    } return;

                case modeFolders:
                    // Repeat replays the same row; random is ignored while repeat is on.
                    if (repeatEnabled) {
                        nextPos = folderIndex;
                    } else {
                        if (!randomEnabled) {
                            nextPos = folderIndex + 1;
                        }
                        if (randomEnabled) {
                            // Picks only among song rows. With 2 folders and 3 songs,
                            // pickRandom(3, 3) yields rows 3 to 5. Once all are played, nextPos is
                            // set to one past the last row, which forces the stop below.
                            if(playedIndices.size() < savedSongs) {
                                pickRandom(1 + savedDirs,savedSongs);
                                nextPos = randomPick;
                            } else {
                                nextPos = 1 + savedEntries;
                            }
                        }
                    }
                    this.folderIndex = nextPos;
                    // savedEntries is the last row, so sequential next after the last song
                    // (savedEntries + 1) stops playback.
                    if (nextPos <= savedEntries) {
                        File target = new File(playlistPaths.get(nextPos));
                        if (target.isDirectory()) {
                            if (target.canRead()) {
                                playlistPaths.get(nextPos);
                            }
                        } else {
                            String selTargetPath = target.getAbsolutePath();
                            String selTargetName = target.getName();
                            playFolderFile(selTargetPath, selTargetName, savedEntries, nextPos); }
                    } else {
                        stopPlayback();
                        playButton.setImageResource(R.drawable.play); }
                    return;
                case modeSearch:
                    break;
                default:
                    return;
            }

            // Same choice as in folder mode: repeat keeps the position, random picks an unplayed
            // result, and sequential adds one. searchCount + 1 forces the stop test below.
            if (repeatEnabled) {
                this.nextSearchPos = searchPos;
            } else {
                if (randomEnabled) {
                    if (this.playedIndices.size() < searchCount) {
                        this.pickRandom(0, searchCount);
                        this.nextSearchPos = this.randomPick;
                    } else {
                        this.nextSearchPos = searchCount + 1;
                    }} else {
                    this.nextSearchPos = 1 + searchPos;
                }}
            // Plays only while the index is inside the results; past the end, search mode stops
            // and shows the play icon.
            if (nextSearchPos < searchCount) {
                Uri selectedUri = Uri.withAppendedPath(contentUri, (String)this.searchIds.get(nextSearchPos));
                String selectedTitle = String.valueOf(this.searchTitles.get(nextSearchPos));
                playSearchResult(selectedUri, selectedTitle, nextSearchPos, searchCount);
            } else {
                if (nextSearchPos >= searchCount && sourceType == modeSearch) {
                    stopPlayback(); playButton.setImageResource(R.drawable.play);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise the action depends on the screen, and exiting
        // needs a second press within 1000 ms.
        appContext =  getApplicationContext();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        switch(mode) {
            case modeAllSongs:
                // Each press records its time; the second press within a second pauses and leaves,
                // and the first only asks again.
                if (lastBackTime + 1000 > System.currentTimeMillis()) {
                    pausePlayback();
                    super.onBackPressed();
                } else {
                    message = getString(R.string.press_again);
                    showMessage(message);}
                lastBackTime = System.currentTimeMillis(); break;

            case modeFolders:
                // At the top of the storage tree the first press shows the storage menu; a quick
                // second press stops playback and leaves.
                if (parentPath.equals("/storage") || parentPath.equals("/storage/emulated") || parentPath.equals("/")) {
                    if (lastBackTime + 1000 > System.currentTimeMillis()) {
                        stopPlayback();
                        super.onBackPressed();
                    } else {
                        listFolder(storageParentPath);
                        message = getString(R.string.press_again);
                        showMessage(message);}
                    lastBackTime = System.currentTimeMillis();
                } else {
                    // In the start folder, a double press leaves without stopping; in any other
                    // folder, back goes up one level.
                    if (currentFolderPath.equals(startFolder)) {
                        if (lastBackTime + 1000 > System.currentTimeMillis()) {
                            super.onBackPressed(); } else {
                            message = getString(R.string.press_again); showMessage(message); }
                        lastBackTime = System.currentTimeMillis(); } else

                    {listFolder(parentPath); }}
                break;

            case modeSearch:
                if (lastBackTime + 1000 > System.currentTimeMillis()) { pausePlayback(); super.onBackPressed();
                } else { message = getString(R.string.press_again); showMessage(message); }
                lastBackTime = System.currentTimeMillis(); break;

            case modeReserved:
                super.onBackPressed();
                break;
            default:
                super.onBackPressed();
        } }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the phone-state permission the SecurityException is swallowed, and ringing calls
        // no longer pause playback.
        try {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {}

        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        internalUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        prefs = getSharedPreferences("mysettings", MODE_PRIVATE);
        themeId = prefs.getInt("themes", 1);

        if (prefs.contains("themes")) {
        }

        proEnabled = prefs.getBoolean(keyCheckboxPro, false);
        // Toasts always stay on; the preference only switches the track-title popups.
        if (prefs.getBoolean(keyCheckboxPopup,true)) {
            messagesEnabled = true;
            popupEnabled = true;
        } else {
            messagesEnabled = true;
            popupEnabled = false;
        }

        loadStorageRoots();
        // The change-memory preference switches to the internal media table and swaps which root
        // the menu labels local and SD.
        if(prefs.getBoolean(keyCheckboxChangeMemory,false)) {contentUri = internalUri;
            primaryRoot = secondaryPath;
            secondaryRoot = externalPath; } else {
            primaryRoot = externalPath;
            secondaryRoot = secondaryPath;
        }

        if(prefs.getBoolean(keyCheckboxPause,true)) {pauseEnabled = true;} else {pauseEnabled = false;}
        // Only screens 0 and 1 load a list below; any other stored value leaves the list empty.
        mode = prefs.getInt(keySpinnerStartScreen,modeFolders);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        this.appContext = getApplicationContext();

        // The sleep timer and theme items are dimmed and disabled.
        int sleepItemId = R.id.menu_sleep_timer;
        navigationView.getMenu().findItem(sleepItemId).getIcon().setAlpha(50);
        navigationView.getMenu().findItem(sleepItemId).setEnabled(false);
        int themeItemId = R.id.menu_app_theme;
        navigationView.getMenu().findItem(themeItemId).getIcon().setAlpha(50);
        navigationView.getMenu().findItem(themeItemId).setEnabled(false);

        headerView = (TextView) findViewById(R.id.header);
        prevButton = (ImageButton) findViewById(R.id.imageButtonPrev);
        prevButton.setOnClickListener(this.prevListener);

        nextButton = (ImageButton) findViewById(R.id.imageButtonNext);
        nextButton.setOnClickListener(this.nextListener);

        playButton = (ImageButton) findViewById(R.id.imageButtonPlay);
        playButton.setOnClickListener(this.playListener);

        randomButton = (ImageButton) findViewById(R.id.imageButtonRandom);
        randomButton.setOnClickListener(this.randomListener);

        loopButton = (ImageButton) findViewById(R.id.imageButtonLoop);
        loopButton.setOnClickListener(this.loopListener);

        nextButton = (ImageButton) findViewById(R.id.imageButtonNext);
        timeMinView = (TextView)findViewById(R.id.timeMin);
        timeMaxView  = (TextView) findViewById(R.id.timeMax);
        nowPlayingView = (TextView) findViewById(R.id.nowPlay);

        randomEnabled = false;
        repeatEnabled = false;

        // Created before any list exists, because every click handler clears it.
        playedIndices = new ArrayList<Integer> ();

        // Starting value used when the start folder is itself top level, since listFolder's
        // storage menu never sets parentPath; back then takes the top-level branch.
        this.parentPath = "/storage";

        // A missing or deleted start folder falls back to the storage parent and shows a warning.
        String defaultStartFolder = prefs.getString(keyStringStartFolder, storageParentPath);
        File startFolderCheck = new File(defaultStartFolder);
        if (startFolderCheck.exists()) {
            this.startFolder = defaultStartFolder;
        } else {
            showMessage(getString(R.string.wrong_default_folder));
            this.startFolder = storageParentPath;
        }

        switch (mode) {
            case modeAllSongs:
                loadSongs();
                break;
            case modeFolders:
                listFolder(startFolder);
                break;
        }

        this.progressBar = (SeekBar) findViewById(R.id.seekBar);

        View header = navigationView.getHeaderView(0);
        View headerLayout = header.findViewById(R.id.L0);

        // Only theme 1 recolors the drawer header and item icons.
        switch (themeId) {
            case 0:
                break;
            case 1:
                headerLayout.setBackgroundColor(getResources().getColor(R.color.colorMBlack));
                navigationView.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorMBlack)));
                break;
            case 2:
                break;
        }

        // Receives play control requests by broadcast and maps the task code to previous,
        // play/pause or next.
        this.controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int task = intent.getIntExtra("task", 0);
                int status = intent.getIntExtra("status", 0);

                // Broadcasts without the matching status value are ignored; a missing extra reads
                // as 0 and never matches.
                if (status == 817485126) {
                    switch (task) {
                        case taskPrevious:
                            playPrevious();
                            break;
                        case taskPlayPause:
                            togglePlayPause();
                            break;
                        case taskNext:
                            playNext();
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.example.foldy_player_free.BROADCAST_ACTION.hi34qHTHUjgG");
        registerReceiver(this.controlReceiver, filter);

        // Each service broadcast type has its own receiver. All eight receivers registered here
        // are unregistered in onDestroy.
        this.nextReceiver = new MainActivity.NextReceiver();
        IntentFilter filterNextIntentService = new IntentFilter("com.example.foldy_player_free.ACTION_MYINTENTSERVICE_FOLDY_PLAYER_FREE");
        filterNextIntentService.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(nextReceiver, filterNextIntentService);

        this.durationReceiver = new DurationReceiver();
        IntentFilter filterDurationIntentService = new IntentFilter("com.example.foldy_player_free.ACTION_MYINTENTSERVICETIME_FOLDY_PLAYER_FREE");
        filterDurationIntentService.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(durationReceiver, filterDurationIntentService);

        this.timeReceiver = new TimeReceiver();
        final IntentFilter filterTimeIntentService = new IntentFilter("com.example.foldy_player_free.ACTION_MYINTENTSERVICE_CURRENT_FOLDY_PLAYER_FREE");
        filterTimeIntentService.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(timeReceiver, filterTimeIntentService);

        this.prevReceiver = new PrevReceiver();
        IntentFilter filterPrevIntentService = new IntentFilter("com.example.foldy_player_free.ACTION_MYINTENTSERVICE_PREV_FOLDY_PLAYER_FREE");
        filterPrevIntentService.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(prevReceiver, filterPrevIntentService);

        this.pauseReceiver = new PauseReceiver();
        IntentFilter filterPauseIntentService = new IntentFilter("com.example.foldy_player_free.ACTION_MYINTENTSERVICE_PAUSE_FOLDY_PLAYER_FREE");
        filterPauseIntentService.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(pauseReceiver, filterPauseIntentService);

        mediaButtonReceiver = new MediaButtonReceiver();
        // Media buttons are registered both as a runtime receiver and through AudioManager below.
        IntentFilter buttonIntentService = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);

        registerReceiver(this.mediaButtonReceiver, buttonIntentService);
        headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetPlugReceiver, headsetFilter);

        // Starts the background audio service at launch with the null action, before any track is
        // chosen.
        serviceIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerFree.class);
        serviceIntent.setAction("com.example.foldy_player_free.ACTION_NULL_FOLDY_PLAYER_FREE");
        startService(serviceIntent);

        AudioManager audioManager = (AudioManager) MainActivity.this.getSystemService(AUDIO_SERVICE);
        ComponentName componentName = new ComponentName(this.getPackageName(), MediaButtonReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(componentName);
    }


    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops playback and the service, unregisters every receiver and the call listener, then
        // removes the notification and media button registration.
        super.onDestroy();
        stopPlayback();
        serviceIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerFree.class);
        stopService(serviceIntent);
        unregisterReceiver(this.nextReceiver);
        unregisterReceiver(durationReceiver);
        unregisterReceiver(this.timeReceiver);
        unregisterReceiver(prevReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(mediaButtonReceiver);
        unregisterReceiver(headsetPlugReceiver);
        unregisterReceiver(controlReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        cancelNotification();
        stopNotificationService();
        AudioManager audioManager = (AudioManager) MainActivity.this.getSystemService(AUDIO_SERVICE);
        ComponentName componentName = new ComponentName(this.getPackageName(), MediaButtonReceiver.class.getName());
        audioManager.unregisterMediaButtonEventReceiver(componentName);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Saves the open folder as the start folder only on the folders screen; other screens show
        // a hint instead.
        if (item.getItemId() == R.id.menu_make_default) {
            if (mode == modeFolders) {
                prefs = getSharedPreferences("mysettings", MODE_PRIVATE);
                SharedPreferences.Editor ed;
                ed = prefs.edit();
                ed.putString(keyStringStartFolder, this.currentFolderPath);
                ed.apply();
                showMessage(String.valueOf(currentFolderPath)); } else {
                showMessage(getString(R.string.menu_make_default_alert));
            }}
        // Close skips the press-twice check of onBackPressed.
        if (item.getItemId() == R.id.menu_close) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each broadcast with the service's next action advances through playNext, the same path as
     * the next button.
     */
    public class NextReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            playNext();
        }
    }

    /**
     * Asks the service to resume the current track.
     */
    public void startPlayback() {
        Intent startIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerFree.class);
        startIntent.setAction("com.example.foldy_player_free.ACTION_START_FOLDY_PLAYER_FREE");
        startService(startIntent);
    }

    /**
     * Asks the service to pause; used by toggles, back presses, ringing and unplugging.
     */
    public void pausePlayback() {
        Intent pauseIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerFree.class);
        pauseIntent.setAction("com.example.foldy_player_free.ACTION_PAUSE_FOLDY_PLAYER_FREE");
        startService(pauseIntent);
    }

    public void stopPlayback() {
        // The seek bar is reset before the stop intent is sent.
        progressBar.setProgress(0);
        Intent stopIntent = new Intent(this, BackgroundAudioServiceFoldyFlayerFree.class);
        stopIntent.setAction("com.example.foldy_player_free.ACTION_STOP_FOLDY_PLAYER_FREE");
        startService(stopIntent);
    }

    /**
     * State 0 of the platform headset broadcast means unplugged, which pauses when the pause
     * preference is on. A missing extra reads -1 and is ignored.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                final int headsetState = intent.getIntExtra("state", -1);
                switch (headsetState) {
                    case 0: {
                        if(pauseEnabled) { pausePlayback(); }
                        break;
                    }
                    default:
                        break;
                }}
        }}

    public class DurationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int duration = intent.getIntExtra("com.example.foldy_player_free.EXTRA_OUT_DURATION_FOLDY_PLAYER_FREE",0);
            // The bar's max is the duration in milliseconds, so elapsed times from TimeReceiver
            // map onto it directly.
            progressBar.setMax(duration);
            // Splits a millisecond count into minutes and seconds. For example, 150000 gives min 2,
            // and its 150 whole seconds leave sec 30, shown as "2:30".
            int min = duration / 60000;
            int sec = duration / 1000 % 60;
            if (sec < 10) {
                String timeMax = min + ":" + "0" + sec;
                timeMaxView.setText(timeMax);
            } else {
                String timeMax = min + ":" + sec;
                timeMaxView.setText(timeMax);
            }
        }
    }

    public class TimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Formats the elapsed milliseconds like the duration. For example, 65000 gives 1
            // minute and 5 seconds, padded to "1:05", and then moves the bar.
            int currentSongTime = intent.getIntExtra("com.example.foldy_player_free.EXTRA_OUT_CURRENT_TIME_FOLDY_PLAYER_FREE",0);
            int min = currentSongTime / 60000;
            int sec = currentSongTime / 1000 % 60;
            if (sec < 10) {
                String timeMin = min +":" + "0" + sec;
                timeMinView.setText(timeMin);
            } else {
                String timeMin = min +":" + sec;
                timeMinView.setText(timeMin);
            }
            progressBar.setProgress(currentSongTime);
            // The listener is reinstalled on every update. Changes made from code report fromUser
            // false, so only the user's drags send a seek.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int progress;
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        this.progress = seekBar.getProgress();
                        seekTo(this.progress);
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    public class PrevReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with the service's previous action step back as the previous button does.
            playPrevious();
        }
    }

    public class PauseReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with the service's pause action toggle play and pause.
            togglePlayPause();
        }
    }

    /**
     * Asks the service to send time updates, which TimeReceiver turns into the seek bar and clock.
     */
    public void requestProgressUpdate () {
        Intent progressBarIntent = new Intent (this, BackgroundAudioServiceFoldyFlayerFree.class);
        progressBarIntent.setAction("com.example.foldy_player_free.ACTION_PROGRESS_UPDATER_FOLDY_PLAYER_FREE");
        startService(progressBarIntent);
    }

    public class MediaButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only media button broadcasts carrying a key event are handled; the key code picks
            // the action.
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // A press sends its key down and then its key up; only the down acts.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return;
                }
                // State 2 is playing and 3 paused, so pause and play each act only in the other.
                if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()) {
                    playPrevious();
                } else if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()) {
                    if (state == 2) {togglePlayPause();}
                } else if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()) {
                    if (state == 3) {togglePlayPause();}
                } else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode()) {
                    togglePlayPause();
                } else if (KeyEvent.KEYCODE_MEDIA_STOP == event.getKeyCode()) {
                    // Stop resets the bar and shows the play icon but leaves state as it was.
                    stopPlayback();
                    playButton.setImageResource(R.drawable.play);
                } else if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()) {
                    playNext();
                }
            }
        }
    }

    public void showSearchDialog() {
        // The mode is set to search before the dialog shows, so dismissing it leaves search mode
        // with the old list on screen.
        this.mode = modeSearch;
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setTitle(getString(R.string.search));
        alert.setMessage(getString(R.string.search_by_the_name));

        final EditText input = new EditText(MainActivity.this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(params);
        alert.setView(input);
        alert.setIcon(R.drawable.ic_menu_search);

        alert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK stores the typed query and flags a pending search, which loadSongs
                        // consumes and then clears.
                        searchQuery = String.valueOf(input.getText());
                        searchPending = true;
                        loadSongs();
                        // After loadSongs, so that its "not found" is not dropped by the one-second
                        // message throttle; this message is dropped in its place.
                        message = getString(R.string.search) + ": " + searchQuery;
                        showMessage(message);
                    }
                });
        alert.show();
    }
}
