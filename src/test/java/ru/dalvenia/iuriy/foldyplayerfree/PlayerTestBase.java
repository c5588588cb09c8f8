/*
 * Gives each job test a fresh app state and a small set of device actions. freshProcess resets the
 * activity's static clocks and builds Music with folders, a non-audio file, a hidden file and
 * three songs of known length; mediaStore can also install a provider of titles. tap, drawer,
 * click, broadcast and play each perform one step and then call Host.run, so everything settles
 * before rows, text, icon or player read the result. player inspects the MediaPlayer of the single
 * audio service instance Host keeps.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ru.dalvenia.iyriy.foldy_player_free.R;

/**
 * What the job tests share: MainActivity started as the device starts it, a Music folder on the
 * storage that Robolectric gives, media-store rows, and the screen read back as a person sees it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    /**
     * One Host per test, so service instances last exactly as long as the test.
     */
    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    final File storage = Environment.getExternalStorageDirectory();
    MainActivity activity;
    /** Rows: "../", A/, b/, then the songs one (3 s), two (65 s) and three (4 s) at 3, 4, 5. */
    File music;
    File one;
    File two;
    File three;

    @Before
    public void freshProcess() throws Exception {
        // A new process starts with the activity's static clocks at zero.
        for (String name : new String[] {"lastToastTime", "lastBackTime"}) {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            // Both fields are static longs, hence the null target. Without the reset, times left
            // by an earlier test in the same JVM would carry into this one.
            field.setLong(null, 0);
        }
        music = new File(storage, "Music");
        new File(music, "b").mkdirs();
        new File(music, "A").mkdirs();
        new File(music, "A/inside.mp3").createNewFile();
        new File(music, "cover.jpg").createNewFile();
        new File(music, ".hidden.mp3").createNewFile();
        one = song("1.mp3", 3000);
        two = song("2.ogg", 65000);
        three = song("3.flac", 4000);
    }

    /** An audio file in Music that the media player knows to last the given milliseconds. */
    File song(String name, int duration) throws IOException {
        File song = new File(music, name);
        song.createNewFile();
        // The MediaInfo ties the path to a length in milliseconds, for example 65000 for 2.ogg,
        // which the seek bar and the 1:05 label read back.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        return song;
    }

    /** The media store's rows, ids 1, 2, 3... in title order, each known to the media player. */
    void mediaStore(String... titles) {
        // setupContentProvider creates the provider under MediaStore.AUTHORITY and returns it, so
        // the titles are set on that same instance before any query.
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY).titles = titles;
        for (int i = 0; i < titles.length; i++) {
            // Each track URI gets a 5000 ms length so the player can prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, track(i + 1)),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
    }

    /** The media store as the device serves it: a fresh cursor over the titles for each query. */
    public static class MediaStoreRows extends ContentProvider {
        String[] titles;

        /**
         * Selection, arguments and sort order are ignored: every query returns all titles in array
         * order, with ids from 1 that match track(i + 1).
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE});
            for (int i = 0; i < titles.length; i++) {
                cursor.addRow(new Object[] {i + 1, titles[i]});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    Uri track(int id) {
        // Appends the id to the external audio content URI, for example 3 for the third title.
        return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    MainActivity launch() {
        // setup takes the activity through create, start, resume and visible, as a device launch
        // does.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();
        return activity;
    }

    /** From the start screen: Local, then Music. */
    MainActivity openMusic() {
        launch();
        tap(1);
        tap(1);
        return activity;
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    ListView list() {
        return (ListView) activity.findViewById(R.id.list);
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with no recycled view builds a fresh row each time, so every row is read
            // even past the screen; each row must be a TextView.
            rows.add(String.valueOf(((TextView) list.getAdapter().getView(i, null, list)).getText()));
        }
        return rows;
    }

    void tap(int position) {
        ListView list = list();
        // The built row stands in for the clicked view, and the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.run();
    }

    void drawer(int item) {
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        // performIdentifierAction hands the item to the drawer's selection listener, as a tap
        // would.
        navigation.getMenu().performIdentifierAction(item, 0);
        host.run();
    }

    void click(View view) {
        view.performClick();
        host.run();
    }

    void click(int id) {
        click(activity.findViewById(id));
    }

    String text(int id) {
        return text(activity.findViewById(R.id.drawer_layout), id);
    }

    String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    int icon(View button) {
        // The resource id the drawable was inflated from, compared against R.drawable values.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    /** Lets the player run for the given seconds. */
    void play(int seconds) {
        // idleFor moves the looper clock forward, so the shadow player advances and a shorter song
        // completes; for example, play(4) runs past the 3 s of 1.mp3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.run();
    }

    /** Real time passes: the activity's messages and back presses count wall-clock seconds. */
    void later() throws InterruptedException {
        // 1100 ms is just past one second, the span these clocks compare against.
        Thread.sleep(1100);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        host.run();
    }

    BackgroundAudioServiceFoldyFlayerFree audio() {
        return host.service(BackgroundAudioServiceFoldyFlayerFree.class.getName());
    }

    ShadowMediaPlayer player() {
        // Reads the player field of the audio service instance Host holds, creating that service
        // if it has not been started yet.
        return shadowOf(audio().player);
    }

    void assertPlaying(File song) {
        assertPlaying(DataSource.toDataSource(song.getAbsolutePath()));
    }

    void assertPlaying(int track) {
        assertPlaying(DataSource.toDataSource(app, track(track)));
    }

    private void assertPlaying(DataSource source) {
        assertEquals(source, player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    /** From the song playing, Next plays each of the given number of other songs once, then stops. */
    void assertNextPlaysEachOtherSongOnceThenStops(int others) {
        Set<String> played = new HashSet<>();
        played.add(String.valueOf(player().getDataSource()));
        for (int i = 0; i < others; i++) {
            click(R.id.imageButtonNext);
            // Set.add returns false for a source seen before, so any repeat fails here.
            assertTrue(played.add(String.valueOf(player().getDataSource())));
            assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        }
        click(R.id.imageButtonNext);
        // The extra Next, after all the others have played, must stop playback, not wrap around.
        assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
    }

    Notification notification() {
        // Reads the notification posted under id 928, whose layout switches between playing and
        // paused.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(928);
    }
}
