/*
 * Drives playback from outside the song list and checks the shadow media player held by the audio
 * service. Each test opens Music and taps a song row. It then acts as the device would: dragging
 * the seek bar, clicking views inflated from the notification or widget, or sending headset,
 * phone-state, media-button and control broadcasts. Host.run follows every action, so whatever the
 * app starts or posts reaches the service before anything is asserted.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.dalvenia.iyriy.foldy_player_free.R;

/** Jobs that steer playback from outside the list: times, notification, widget and broadcasts. */
public class ControlJobsTest extends PlayerTestBase {

    @Test
    public void positionTicksShowTheTimeAndDraggingTheBarSeeks() {
        openMusic();
        // Row 4 is 2.ogg, registered at 65000 ms, so the bar's maximum is 65000 and the label
        // reads 1:05.
        tap(4);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertEquals("1:05", text(R.id.timeMax));
        assertEquals(65000, bar.getMax());
        // Advancing the looper 12 seconds moves the shadow player to 12000 ms, and the position
        // ticks copy that value into both the label and the bar.
        play(12);
        assertEquals("0:12", text(R.id.timeMin));
        assertEquals(12000, bar.getProgress());
        bar.setProgress(30000);
        // setProgress alone reports the change as not coming from the user, so the listener is
        // called again with fromUser true, as a finger drag would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        // Host.run lets whatever the listener started or posted reach the service before the raw
        // position is read.
        host.run();
        assertEquals(30000, player().getCurrentPositionRaw());
    }

    @Test
    public void notificationButtonsReachTheServiceAndComeBack() {
        openMusic();
        tap(3);
        click(notificationButton(R.id.imageButtonNotifycationNext));
        assertPlaying(two);
        click(notificationButton(R.id.imageButtonNotifycationPrev));
        assertPlaying(one);
        click(notificationButton(R.id.imageButtonNotifycationPause));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        assertEquals(R.layout.notyfication2, notification().contentView.getLayoutId());
    }

    private View notificationButton(int id) {
        // Applying the RemoteViews inflates real views whose click handlers fire the pending
        // intents set on them, so a click travels the same way a tap in the shade would.
        return notification().contentView.apply(app, null).findViewById(id);
    }

    @Test
    public void widgetShowsTheSongAndItsButtonsReachTheService() {
        // The artist registered for 1.mp3 is what puts Band above the file name on the widget.
        ShadowMediaMetadataRetriever.addMetadata(one.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(AppWidgetFoldyFlayerFree.class, R.layout.widget1);
        host.run();
        assertEquals("Foldy Player Free", text(widgets.getViewFor(widget), R.id.textViewWidget));
        openMusic();
        tap(3);
        assertEquals("Band\n1.mp3", text(widgets.getViewFor(widget), R.id.textViewWidget));
        click(widgets.getViewFor(widget).findViewById(R.id.imageButtonWidgetPause));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        assertEquals(R.drawable.play, icon(widgets.getViewFor(widget).findViewById(R.id.imageButtonWidgetPause)));
        click(widgets.getViewFor(widget).findViewById(R.id.imageButtonWidgetNext));
        assertPlaying(two);
        click(widgets.getViewFor(widget).findViewById(R.id.imageButtonWidgetPrev));
        assertPlaying(one);
    }

    @Test
    public void headsetUnplugAndIncomingCallPause() {
        openMusic();
        tap(3);
        // A plug event with state 1 leaves playback running; only state 0 pauses it.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertPlaying(one);
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        // Row 4 starts 2.ogg again so the ringing call has something to pause.
        tap(4);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        host.run();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
    }

    @Test
    public void mediaKeysPlayNextPreviousPauseAndStop() {
        openMusic();
        tap(3);
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying(two);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaying(one);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertPlaying(one);
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(ShadowMediaPlayer.State.STOPPED, player().getState());
    }

    /** A key sends its down and then its up. */
    private void press(int code) {
        // The asserts after each press expect one action per down-and-up pair, so play-pause ends
        // paused rather than being toggled twice.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        }
    }

    @Test
    public void controlBroadcastActsOnlyWithItsStatusCode() {
        openMusic();
        tap(3);
        // Task 3 moves to the next song, 1 moves back and 2 toggles pause. The status must be
        // exactly 817485126: the value one higher, sent later, changes nothing.
        broadcast(control(3, 817485126));
        assertPlaying(two);
        broadcast(control(1, 817485126));
        assertPlaying(one);
        broadcast(control(2, 817485126));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        broadcast(control(2, 817485127));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        // The same toggle with the matching status resumes 1.mp3, which shows that task 2 flips
        // between pause and play.
        broadcast(control(2, 817485126));
        assertPlaying(one);
    }

    private Intent control(int task, int status) {
        return new Intent("com.example.foldy_player_free.BROADCAST_ACTION.hi34qHTHUjgG")
                .putExtra("task", task).putExtra("status", status);
    }
}
