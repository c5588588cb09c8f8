/*
 * Browses the Music tree built by the shared setup and checks the screen, toasts, notification,
 * widget and shadow player after each step. Rows are tapped by position, so the tests depend on
 * the order the setup yields: ../ at 0, A/ and b/, then 1.mp3, 2.ogg and 3.flac at 3, 4 and 5.
 * Playback tests run the looper past a song's registered length to reach completion. later()
 * spaces out steps whose toasts or back presses the activity times in wall-clock seconds.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.appwidget.AppWidgetManager;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.dalvenia.iyriy.foldy_player_free.R;

/** Jobs that browse and play the folders on the storage. */
public class FolderJobsTest extends PlayerTestBase {

    @Test
    public void startsWithTheDrawerOnTheStorageMenu() {
        launch();
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.nav_view);
        // With nothing playing, the sleep-timer item starts disabled while All songs is available.
        assertFalse(drawer.getMenu().findItem(R.id.menu_sleep_timer).isEnabled());
        assertTrue(drawer.getMenu().findItem(R.id.menu_all_songs).isEnabled());
        assertEquals(asList("/", "Local", "SD"), rows());
        // The header is a space followed by the folder shown, here the parent of the storage
        // directory.
        assertEquals(" " + storage.getParent(), text(R.id.header));
    }

    @Test
    public void browsesFoldersFirstThenAudioFilesAndGoesUp() {
        openMusic();
        assertEquals(" " + music, text(R.id.header));
        // cover.jpg and .hidden.mp3 exist in Music but are not listed, so only audio files with
        // visible names become rows.
        assertEquals(asList("\u2190 ../ ", "A/", "b/", "\u266a 1.mp3", "\u266a 2.ogg", "\u266a 3.flac"), rows());
        tap(1);
        assertEquals(asList("\u2190 ../ ", "\u266a inside.mp3"), rows());
        tap(0);
        assertEquals(" " + music, text(R.id.header));
    }

    @Test
    public void playsASongWithItsNumberNotificationWidgetAndDuration() {
        int widget = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(AppWidgetFoldyFlayerFree.class, R.layout.widget1);
        openMusic();
        tap(4);
        // 2.ogg is the second of the folder's three songs, hence 2/3 before its name.
        assertEquals("2/3\n2.ogg", text(R.id.nowPlay));
        assertEquals("2.ogg", toast());
        assertEquals(R.layout.notyfication, notification().contentView.getLayoutId());
        assertEquals("2.ogg", text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget), R.id.textViewWidget));
        assertPlaying(two);
        assertEquals("1:05", text(R.id.timeMax));
    }

    @Test
    public void playPauseButtonPausesAndResumes() {
        openMusic();
        tap(3);
        click(R.id.imageButtonPlay);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        assertEquals(R.drawable.play, icon(activity.findViewById(R.id.imageButtonPlay)));
        assertEquals(R.layout.notyfication2, notification().contentView.getLayoutId());
        click(R.id.imageButtonPlay);
        assertPlaying(one);
        assertEquals(R.drawable.pause, icon(activity.findViewById(R.id.imageButtonPlay)));
        assertEquals(R.layout.notyfication, notification().contentView.getLayoutId());
    }

    @Test
    public void nextPreviousAndCompletionWalkTheFolderThenStop() {
        openMusic();
        tap(3);
        // 1.mp3 lasts 3 s, so 4 s of play passes its end and completion moves on to 2.ogg.
        play(4);
        assertPlaying(two);
        assertEquals("2/3\n2.ogg", text(R.id.nowPlay));
        click(R.id.imageButtonNext);
        assertPlaying(three);
        click(R.id.imageButtonPrev);
        assertPlaying(two);
        click(R.id.imageButtonNext);
        // 3.flac lasts 4 s. When it ends there is no later song, and the player stops instead of
        // wrapping to 1.mp3.
        play(5);
        assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
        assertEquals(R.drawable.play, icon(activity.findViewById(R.id.imageButtonPlay)));
    }

    @Test
    public void previousOnTheFirstSongReplaysIt() {
        openMusic();
        tap(3);
        // On the first song there is nothing earlier, so Previous restarts 1.mp3 and the counter
        // stays at 1/3.
        click(R.id.imageButtonPrev);
        assertPlaying(one);
        assertEquals("1/3\n1.mp3", text(R.id.nowPlay));
    }

    @Test
    public void randomPlaysEachSongOnceThenStops() throws Exception {
        openMusic();
        click(R.id.imageButtonRandom);
        assertEquals("Random on", toast());
        assertEquals(R.drawable.random_on, icon(activity.findViewById(R.id.imageButtonRandom)));
        tap(4);
        // Starting from 2.ogg, the two other songs each play once, and then Next stops.
        assertNextPlaysEachOtherSongOnceThenStops(2);
        later();
        click(R.id.imageButtonRandom);
        assertEquals("Random off", toast());
        assertEquals(R.drawable.random_off, icon(activity.findViewById(R.id.imageButtonRandom)));
    }

    @Test
    public void repeatPlaysTheSameSongAgain() throws Exception {
        openMusic();
        tap(3);
        later();
        click(R.id.imageButtonLoop);
        assertEquals("Repeat on", toast());
        assertEquals(R.drawable.loop_on, icon(activity.findViewById(R.id.imageButtonLoop)));
        // With repeat on, the end of 1.mp3 after its 3 s plays 1.mp3 again instead of 2.ogg.
        play(4);
        assertPlaying(one);
        click(R.id.imageButtonNext);
        assertPlaying(one);
        // Reading 2.ogg's metadata is made to throw, and tapping 2.ogg leaves 1.mp3 playing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(two.getAbsolutePath()), new IllegalArgumentException());
        tap(4);
        assertPlaying(one);
    }

    @Test
    public void longPressDeletesAFolderOrCancels() throws Exception {
        launch();
        // A long press on Local in the storage menu opens no dialog, and neither does one on ../
        // in Music below.
        longPress(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(1);
        tap(1);
        longPress(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        longPress(1);
        // In this dialog the negative button is the one that deletes: the folder goes, a toast
        // names it, and the list is rebuilt without it.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(new File(music, "A").exists());
        assertEquals("Deleted: A", toast());
        assertEquals(asList("\u2190 ../ ", "b/", "\u266a 1.mp3", "\u266a 2.ogg", "\u266a 3.flac"), rows());
        later();
        longPress(2);
        // Row 2 is now 1.mp3 because A/ is gone. Choosing the positive button keeps the file and
        // reports Cancel.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(one.exists());
        assertEquals("Cancel", toast());
    }

    private void longPress(int position) {
        ListView list = list();
        // The listener is called directly with no view, so the handler works from the position
        // alone here.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        host.run();
    }

    @Test
    public void menuMakesTheOpenFolderTheDefaultOnlyInFolderMode() throws Exception {
        mediaStore("Alpha");
        openMusic();
        shadowOf(activity).clickMenuItem(R.id.menu_make_default);
        assertEquals(music.getPath(), prefs().getString("KEY_STRING_START_FOLDER", null));
        assertEquals(music.getPath(), toast());
        drawer(R.id.menu_all_songs);
        later();
        shadowOf(activity).clickMenuItem(R.id.menu_make_default);
        // Outside folder mode there is no open folder, so the item only shows a toast.
        assertEquals("Open a folder to make it the default", toast());
        shadowOf(activity).clickMenuItem(R.id.menu_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesUpThenASecondPressWithinASecondLeaves() throws Exception {
        prefs().edit().putString("KEY_STRING_START_FOLDER", music.getPath()).apply();
        launch();
        tap(1);
        activity.onBackPressed();
        assertEquals(" " + music, text(R.id.header));
        activity.onBackPressed();
        assertEquals("Press back again to exit", toast());
        // Over a second passes, so the next Back counts as a first press again and only warns.
        later();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // This press comes within a second of the previous one and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
