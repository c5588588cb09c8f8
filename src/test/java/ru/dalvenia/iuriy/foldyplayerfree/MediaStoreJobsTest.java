/*
 * Plays the rows of the fake media store under All songs and Search, and checks which content URI
 * the shadow player holds after taps, Next and Previous. The four titles get ids 1 to 4, so row n
 * of All songs plays track n+1. Each view keeps its own numbering, such as 3/4 in All songs and
 * 2/3 within a three-row search result.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.dalvenia.iyriy.foldy_player_free.R;

/** Jobs that play the media store's songs: all songs and search. */
public class MediaStoreJobsTest extends PlayerTestBase {

    @Before
    public void songs() {
        // JUnit runs this after the superclass's @Before, so the Music folder already exists.
        mediaStore("Blue", "Love Song", "Lovely Day", "Rain");
    }

    @Test
    public void allSongsListsTitlesAndPlaysByContentUri() {
        launch();
        drawer(R.id.menu_all_songs);
        assertEquals("All songs :", text(R.id.header));
        assertEquals(asList("Blue", "Love Song", "Lovely Day", "Rain"), rows());
        tap(2);
        assertPlaying(3);
        assertEquals("3/4\nLovely Day", text(R.id.nowPlay));
        click(R.id.imageButtonNext);
        assertPlaying(4);
        click(R.id.imageButtonPrev);
        assertPlaying(3);
    }

    @Test
    public void allSongsStopAfterTheLast() {
        launch();
        drawer(R.id.menu_all_songs);
        tap(3);
        click(R.id.imageButtonNext);
        assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
    }

    @Test
    public void allSongsRandomPlaysEachSongOnceThenStops() {
        launch();
        drawer(R.id.menu_all_songs);
        click(R.id.imageButtonRandom);
        tap(0);
        assertNextPlaysEachOtherSongOnceThenStops(3);
    }

    @Test
    public void allSongsRepeatReplaysThePlayingSongAlsoAfterTheListIsDrawnOrOnTheLastRow() {
        launch();
        drawer(R.id.menu_all_songs);
        click(R.id.imageButtonLoop);
        tap(1);
        // Drawing every row through the adapter does not move the playing position that Next
        // starts from.
        rows();
        click(R.id.imageButtonNext);
        assertPlaying(2);
        tap(3);
        click(R.id.imageButtonNext);
        // Even on the last row, Next with repeat on replays track 4 instead of stopping.
        assertPlaying(4);
    }

    @Test
    public void nextFollowsThePlayingListAfterTheViewChanges() {
        launch();
        drawer(R.id.menu_all_songs);
        tap(1);
        drawer(R.id.menu_folders);
        click(R.id.imageButtonNext);
        // Next follows the All songs list the song came from, not the folder view now shown.
        assertPlaying(3);
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsAndTheNextStillPlays() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, track(2)), new IOException());
        launch();
        drawer(R.id.menu_all_songs);
        tap(1);
        // Opening track 2 fails with IOException, so the player never reaches STARTED, yet Next
        // still moves on to track 3.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        click(R.id.imageButtonNext);
        assertPlaying(3);
    }

    @Test
    public void searchListsMatchingTitlesPlaysThemAndStopsAfterTheLast() {
        launch();
        search("e");
        assertEquals("Search :e", text(R.id.header));
        // The provider returns every row whatever the selection, so the match is made by the app
        // on the rows it gets back; "e" leaves out only Rain.
        assertEquals(asList("Blue", "Love Song", "Lovely Day"), rows());
        tap(1);
        assertPlaying(2);
        assertEquals("2/3\nLove Song", text(R.id.nowPlay));
        click(R.id.imageButtonNext);
        assertPlaying(3);
        assertEquals("3/3\nLovely Day", text(R.id.nowPlay));
        click(R.id.imageButtonPrev);
        assertPlaying(2);
        click(R.id.imageButtonNext);
        click(R.id.imageButtonNext);
        assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
    }

    @Test
    public void searchWithNoMatchSaysNotFound() {
        launch();
        // Lowercase "love" matches neither Love title, so the match is case-sensitive.
        search("love");
        assertEquals(emptyList(), rows());
        assertEquals("Not found", toast());
    }

    private void search(String name) {
        drawer(R.id.menu_search);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
