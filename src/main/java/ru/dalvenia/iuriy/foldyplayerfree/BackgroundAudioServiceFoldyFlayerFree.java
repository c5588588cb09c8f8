/*
 * Plays one audio track at a time in the background and reports its progress by broadcast. Callers
 * drive it through start intents whose action picks the step: the all-songs and search actions
 * play a content Uri, and the folders action plays a file path. Other actions pause, resume, stop
 * or seek, or relay prev and pause requests back to listeners as broadcasts. Every method shares
 * one MediaPlayer field, and each new track releases the old player first. A duration broadcast
 * comes before each start, a Handler runnable broadcasts the position every second while playing,
 * and track end and the next action both send a completion broadcast.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

import ru.dalvenia.iyriy.foldy_player_free.R;

public class BackgroundAudioServiceFoldyFlayerFree extends Service
        implements MediaPlayer.OnCompletionListener {
    /**
     * Payload of the completion broadcast that onCompletion sends.
     */
    String extraOutKey = "com.example.foldy_player_free.extraOut";
    String extraOutPrevKey = "com.example.foldy_player_free.extraOutPrev.0qcm34qchqc43to";
    String extraOutPauseKey = "com.example.foldy_player_free.extraOutPause.0qcm34qchqc43to";
    String actionOffKey = "com.example.foldy_player_free.action_off.0qcm34qchqc43to";
    String extraOutOffKey = "com.example.foldy_player_free.extraOutOff.0qcm34qchqc43to";

    /**
     * Records which start action chose the current track: 0 for the all-songs Uri, 1 for a folder
     * path, 2 for a search Uri.
     */
    public int sourceType;
    /**
     * Current player; null before the first track and after releasePlayer, and replaced with a new
     * object for each track.
     */
    MediaPlayer player;


    /**
     * Pauses without releasing, so play can resume from the same position, and cancels the ticker
     * so no position broadcasts go out while paused. An IllegalStateException from a player in the
     * wrong state is printed and ignored.
     */
    public void pause() {
        if (player != null) {
            try {
                player.pause();
                handler.removeCallbacks(progressUpdater);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases any previous player, opens the Uri and prepares it synchronously on the calling
     * thread. The duration in milliseconds is broadcast before start so receivers know the length
     * first. If prepare fails, playback is stopped and the method returns without any broadcast.
     */
    public void playUri(Context context, Uri uri) {
        releasePlayer();
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running while the screen is off, so playback
        // continues.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            player.setDataSource(context, uri);
        } catch (IOException e) {
            e.printStackTrace();
            stopPlayback();
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException e) {
            stopPlayback();
        } catch (Exception e) {
            stopPlayback();
        }

        // A data source that failed above leaves the player unprepared, so prepare throws too.
        try {
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlayback();
            return;
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException e) {
            stopPlayback();
            return;
        } catch (Exception e) {
            stopPlayback();
            return;
        }
        int duration = player.getDuration();
        Intent intentCurrent = new Intent();
        intentCurrent.setAction("com.example.foldy_player_free.ACTION_MYINTENTSERVICETIME_FOLDY_PLAYER_FREE");
        intentCurrent.addCategory(Intent.CATEGORY_DEFAULT);
        intentCurrent.putExtra(
                "com.example.foldy_player_free.EXTRA_OUT_DURATION_FOLDY_PLAYER_FREE",
                duration);
        sendBroadcast(intentCurrent);
        player.start();
        // The first position tick comes one second after start.
        handler.postDelayed(progressUpdater, 1000);
        // The listener is attached only on a successful start, so only such a track sends the
        // completion broadcast when it ends.
        player.setOnCompletionListener(this);
    }

    /**
     * Same sequence as playUri for a file path. Here IOExceptions from setDataSource or prepare
     * are only printed and execution goes on to getDuration and start. Any IllegalStateException
     * or other exception then reaches the outer handlers, which stop playback.
     */
    public void playPath(String path) {
        releasePlayer();
        try {
            player = new MediaPlayer();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            try {
                player.setDataSource(path);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            int duration = player.getDuration();
            Intent intentCurrent = new Intent();
            intentCurrent
                    .setAction("com.example.foldy_player_free.ACTION_MYINTENTSERVICETIME_FOLDY_PLAYER_FREE");
            intentCurrent.addCategory(Intent.CATEGORY_DEFAULT);
            intentCurrent.putExtra(
                    "com.example.foldy_player_free.EXTRA_OUT_DURATION_FOLDY_PLAYER_FREE",
                    duration);
            sendBroadcast(intentCurrent);
            player.start();
            handler.postDelayed(progressUpdater, 1000);
            player.setOnCompletionListener(this);
        }
        catch (IllegalArgumentException | IllegalStateException | NullPointerException e) {
            stopPlayback();
        } catch (Exception e) {
            stopPlayback();
        }
    }

    /**
     * Resumes the player set by playUri, playPath or ACTION_NULL and restarts the ticker. A stopped
     * player can't start again until a new track is played.
     */
    public void play() {
        if (player != null) {
            try {
                player.start();
                // Removing before posting keeps a single ticker even if play is called while
                // already playing.
                handler.removeCallbacks(progressUpdater);
                handler.postDelayed(progressUpdater, 1000);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the ticker before stopping so no position broadcast follows the stop. The player
     * object is kept, so the field stays non-null until a new track or releasePlayer replaces it.
     */
    public void stopPlayback() {
        if (player != null) {
            try {
                handler.removeCallbacks(progressUpdater);
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Frees the native player and nulls the field, which is what the null checks in pause, play
     * and stopPlayback test. The ticker is cancelled first because it uses player with no null
     * check.
     */
    public void releasePlayer() {
        if (player != null) {
            try {
                handler.removeCallbacks(progressUpdater);
                player.release();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built with no Looper argument while the service object is created, so ticks run on the main
     * thread.
     */
    private Handler handler = new Handler();

    // Broadcasts the current playback position once per second while playing
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // The loop reschedules itself only while playing, so a pause or track end stops it;
            // play or the progress-updater action starts it again.
            if (player.isPlaying()) {
                int position = player.getCurrentPosition();
                Intent intentCurrent = new Intent();
                intentCurrent.setAction("com.example.foldy_player_free.ACTION_MYINTENTSERVICE_CURRENT_FOLDY_PLAYER_FREE");
                intentCurrent.addCategory(Intent.CATEGORY_DEFAULT);
                intentCurrent.putExtra("com.example.foldy_player_free.EXTRA_OUT_CURRENT_TIME_FOLDY_PLAYER_FREE", position);
                sendBroadcast(intentCurrent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Announces that the track is over and leaves choosing the next one to the receiver. The
        // next action also calls this, with the current player, which the method does not read.
        Intent intent = new Intent();
        intent.setAction("com.example.foldy_player_free.ACTION_MYINTENTSERVICE_FOLDY_PLAYER_FREE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.foldy_player_free.EXTRA_OUT_FOLDY_PLAYER_FREE",
                extraOutKey);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Stops a playing track before release; releasePlayer also cancels the ticker.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        releasePlayer();
        stopSelf();
    }


    /**
     * Each branch tests the action against its own constant, so one intent triggers at most one
     * branch. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers no intent
        if (intent == null || intent.getAction() == null) {
            return Service.START_STICKY;
        }
        String action = intent.getAction();
        if (action.equals("com.example.foldy_player_free.ACTION_NULL_FOLDY_PLAYER_FREE")) {
            releasePlayer();
            // MediaPlayer.create returns an already prepared player, so a later start action can
            // play it without playUri or playPath.
            player = MediaPlayer.create(this, R.raw.a);
        }

        if (action.equals("com.example.foldy_player_free.ACTION_ALL_FOLDY_PLAYER_FREE")) {
            sourceType = 0;
            String sUri = intent.getStringExtra("intent_selUri");
            // Uri.parse throws on a null string, so the start intent must carry intent_selUri.
            Uri selUri = Uri.parse(sUri);
            playUri(getApplicationContext(), selUri);
        }
        if (action.equals("com.example.foldy_player_free.ACTION_FOLDERS_FOLDY_PLAYER_FREE")) {
            sourceType = 1;
            String pathSong = intent.getStringExtra("intent_pathSong");
            playPath(pathSong);
        }

        if (action.equals("com.example.foldy_player_free.ACTION_MYSEARCH_FOLDY_PLAYER_FREE")) {
            sourceType = 2;
            String sUri = intent.getStringExtra("intent_selUri");
            Uri selUri = Uri.parse(sUri);
            playUri(getApplicationContext(), selUri);
        }
        if (action.equals("com.example.foldy_player_free.ACTION_PREV_FOLDY_PLAYER_FREE")) {
            // Previous is not handled here; it is relayed as a broadcast to a receiver that holds
            // the track list.
            Intent intentPrev = new Intent();
            intentPrev
                    .setAction("com.example.foldy_player_free.ACTION_MYINTENTSERVICE_PREV_FOLDY_PLAYER_FREE");
            intentPrev.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intentPrev);
        }
        if (action.equals("com.example.foldy_player_free.ACTION_START_FOLDY_PLAYER_FREE")) {
            play();
        }
        if (action.equals("com.example.foldy_player_free.ACTION_PAUSE_FOLDY_PLAYER_FREE")) {
            pause();
        }
        if (action.equals("com.example.foldy_player_free.ACTION_PAUSE_WIDGET_FOLDY_PLAYER_FREE")) {
            // Widget and notification pause buttons both relay the same broadcast rather than
            // pausing directly, leaving the response to the receiver.
            Intent intentPauseWidget = new Intent();
            intentPauseWidget
                    .setAction("com.example.foldy_player_free.ACTION_MYINTENTSERVICE_PAUSE_FOLDY_PLAYER_FREE");
            intentPauseWidget.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intentPauseWidget);
        }
        if (action.equals("com.example.foldy_player_free.ACTION_PAUSE_NOTIFICATION_FOLDY_PLAYER_FREE")) {
            Intent intentPauseNotification = new Intent();
            intentPauseNotification
                    .setAction("com.example.foldy_player_free.ACTION_MYINTENTSERVICE_PAUSE_FOLDY_PLAYER_FREE");
            intentPauseNotification.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intentPauseNotification);
        }
        if (action.equals("com.example.foldy_player_free.ACTION_STOP_FOLDY_PLAYER_FREE")) {
            stopPlayback();
        }
        if (action.equals("com.example.foldy_player_free.ACTION_NEXT_FOLDY_PLAYER_FREE")) {
            // Next reuses the completion path, so to listeners a skip looks exactly like a track
            // ending.
            onCompletion(player);
        }

        if (action.equals("com.example.foldy_player_free.ACTION_SEEK_CHANGE_FOLDY_PLAYER_FREE")) {
            // Position in milliseconds, 0 if absent; a seek is applied only while playing, so a
            // paused track ignores it.
            int position = intent.getIntExtra("Progress", 0);
            if (player.isPlaying()) {
                player.seekTo(position);
            }
        }

        if (action.equals("com.example.foldy_player_free.ACTION_PROGRESS_UPDATER_FOLDY_PLAYER_FREE")) {
            // A pending tick is dropped first, so only one tick loop runs.
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 1000);
        }
        return Service.START_STICKY;
    }

}
