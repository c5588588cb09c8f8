/*
 * Draws the player's home-screen widget from data sent in a start intent. onStartCommand handles
 * only the update action. It copies the song name, artist and playback state from the extras into
 * fields, then calls updateWidget for each listed widget id. updateWidget reads those fields to
 * set the caption and the play/pause icon. It also makes the caption open MainActivity, and makes
 * the three buttons send prev, play/pause and next actions to the background audio service.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import ru.dalvenia.iyriy.foldy_player_free.R;

public class UpdateServiceFoldyPlayerFree extends Service {

    /**
     * Playback state codes compared against state; stateNone is the fallback when the intent
     * carries no state extra.
     */
    private final int stateNone = 0;
    private final int statePlaying = 1;
    private final int statePaused = 2;
    private final int stateStopped = 3;

    Context context;
    String songName, artist;
    /**
     * Last playback state received; only statePaused changes the drawn icon.
     */
    public int state;

    /**
     * Builds a fresh RemoteViews on each call and pushes it whole. Every label, icon and click
     * target must be set here again, or the widget loses it.
     */
    private void updateWidget(int widgetId){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
        context = this.getApplicationContext();

        RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget1);

        // название источника аудио
        if (songName == null){
            // A missing song name falls back to the app name. The fallback is stored in the field,
            // so it is shown until the next update supplies a name.
            songName = getString(R.string.app_name);
        }
        // With artist "A" and song "B" the caption reads "A" on one line and "B" below it. With no
        // artist, only the song line shows.
        if(artist == null){
            remoteViews.setTextViewText(R.id.textViewWidget, songName);
        }
        else{
            remoteViews.setTextViewText(R.id.textViewWidget, artist + "\n" + songName);
        }

        // Нарисовать кнопки в зависимости от состояния воспроизведения
        if (state == statePaused){
            // Paused shows the play icon. Any other state (none, playing, stopped) shows the pause
            // icon, so the button pictures the action a tap will request.
            remoteViews.setImageViewResource(R.id.imageButtonWidgetPause, R.drawable.play);
        } else {
            remoteViews.setImageViewResource(R.id.imageButtonWidgetPause, R.drawable.pause);
        }

        // формирование соответствующего действие при нажатии на заголовок/название источника для возврата из виджета в приложение
        Intent launchActivityIntent = new Intent(context, MainActivity.class);
        PendingIntent launchActivityPendingIntent = PendingIntent.getActivity(context, 0,
                launchActivityIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.textViewWidget, launchActivityPendingIntent);

        // формирование соответствующего действия для кнопки "Предыдущий трек"
        Intent prevButtonIntent = new Intent(context, BackgroundAudioServiceFoldyFlayerFree.class);
        prevButtonIntent.setAction("com.example.foldy_player_free.ACTION_PREV_FOLDY_PLAYER_FREE");
        // Request codes 1, 2 and 3 differ for each button, so the system keeps a separate
        // PendingIntent for each one.
        PendingIntent prevButtonPendingIntent = PendingIntent.getService(context, 1,
                prevButtonIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.imageButtonWidgetPrev, prevButtonPendingIntent);

        // формирование соответствующего действия для кнопки "Воспроизведение/Пауза"
        Intent playPauseButtonIntent = new Intent(context, BackgroundAudioServiceFoldyFlayerFree.class);
        playPauseButtonIntent.setAction("com.example.foldy_player_free.ACTION_PAUSE_WIDGET_FOLDY_PLAYER_FREE");
        PendingIntent ppPendingIntent = PendingIntent.getService(context, 2,
                playPauseButtonIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.imageButtonWidgetPause, ppPendingIntent);

        // формирование соответствующего действия для кнопки "Следующий трек"
        Intent nextButtonIntent = new Intent(context, BackgroundAudioServiceFoldyFlayerFree.class);
        nextButtonIntent.setAction("com.example.foldy_player_free.ACTION_NEXT_FOLDY_PLAYER_FREE");
        PendingIntent nextPendingIntent = PendingIntent.getService(context, 3,
                nextButtonIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.imageButtonWidgetNext, nextPendingIntent);

        // обновление указанного виджета данным ремоте вью
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null){
            return super.onStartCommand(null, flags, startId);
        }
        String action = intent.getAction();
        if (action == null){
            return super.onStartCommand(intent, flags, startId);
        }
        // Any other action is ignored and falls through to the default start handling.
        if (!action.equals("com.example.foldy_player_free.ACTION_UPDATE_FOLDY_PLAYER_FREE")){
            return super.onStartCommand(intent, flags, startId);
        }
        int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
        // The extras are read the same way for every id, so all widgets in the array get the same
        // song, artist and state.
        for (int widgetId : appWidgetIds) {
            songName = intent.getStringExtra("nameOfSong");
            artist = intent.getStringExtra("artist");
            state = intent.getIntExtra("state", stateNone);
            updateWidget(widgetId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
