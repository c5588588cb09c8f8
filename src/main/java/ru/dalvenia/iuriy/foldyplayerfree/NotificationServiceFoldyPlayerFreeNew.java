/*
 * Keeps one custom player notification on screen. A start intent with ACTION_1 or ACTION_2 builds
 * it from one of two layouts showing the song name, and ACTION_CANCEL removes it and stops the
 * service. Both builders wire the same four taps: the title opens MainActivity, and the prev,
 * pause and next buttons send start intents to the audio service. Both post under the same id, so
 * each call replaces whatever is showing instead of adding a second notification.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import ru.dalvenia.iyriy.foldy_player_free.R;

public class NotificationServiceFoldyPlayerFreeNew extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Clears every notification this app has posted, not only id 928, then stops the service.
     * Because onDestroy also calls this, stopping the service clears the notification too.
     */
    void cancelNotification() {
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancelAll();
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelNotification();
    }

    /**
     * Empty title and text leave the custom layout set by setContent as the visible body.
     */
    public void showNotification(String nameOfSong) {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notyfication);
        contentView.setTextViewText(R.id.textViewNotification, nameOfSong);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_note_icon);
        builder.setContentTitle("");
        builder.setContentText("");
        builder.setContent(contentView);
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping the song name opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.textViewNotification, pendingIntent);

        Intent prevIntent = new Intent(getApplicationContext(), BackgroundAudioServiceFoldyFlayerFree.class);
        prevIntent.setAction("com.example.foldy_player_free.ACTION_PREV_FOLDY_PLAYER_FREE");
        // Each button gets its own request code. FLAG_UPDATE_CURRENT updates an existing matching
        // PendingIntent instead of creating a new one.
        PendingIntent prevPendingIntent = PendingIntent.getService(getApplicationContext(),
                1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.imageButtonNotifycationPrev, prevPendingIntent);

        Intent pauseIntent = new Intent(getApplicationContext(), BackgroundAudioServiceFoldyFlayerFree.class);
        // The pause button uses the notification-pause action, which the audio service turns into
        // a broadcast rather than pausing itself.
        pauseIntent.setAction("com.example.foldy_player_free.ACTION_PAUSE_NOTIFICATION_FOLDY_PLAYER_FREE");
        PendingIntent pausePendingIntent = PendingIntent.getService(getApplicationContext(),
                2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.imageButtonNotifycationPause, pausePendingIntent);

        Intent nextIntent = new Intent(getApplicationContext(), BackgroundAudioServiceFoldyFlayerFree.class);
        // Next makes the audio service send its track-complete broadcast.
        nextIntent.setAction("com.example.foldy_player_free.ACTION_NEXT_FOLDY_PLAYER_FREE");
        PendingIntent nextPendingIntent = PendingIntent.getService(getApplicationContext(),
                3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.imageButtonNotifycationNext, nextPendingIntent);

        // The fixed id 928 makes each call replace the current notification; cancelAll in
        // cancelNotification removes it.
        manager.notify(928, notification);

    }

    /**
     * Same as showNotification but inflates the second layout, which must contain the same view
     * ids. The shared id 928 lets the two variants swap in place.
     */
    public void showAltNotification(String nameOfSong) {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notyfication2);
        contentView.setTextViewText(R.id.textViewNotification, nameOfSong);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_note_icon);
        builder.setContentTitle("");
        builder.setContentText("");
        builder.setContent(contentView);
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.textViewNotification, pendingIntent);

        Intent prevIntent = new Intent(getApplicationContext(), BackgroundAudioServiceFoldyFlayerFree.class);
        prevIntent.setAction("com.example.foldy_player_free.ACTION_PREV_FOLDY_PLAYER_FREE");
        PendingIntent prevPendingIntent = PendingIntent.getService(getApplicationContext(),
                1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.imageButtonNotifycationPrev, prevPendingIntent);

        Intent pauseIntent = new Intent(getApplicationContext(), BackgroundAudioServiceFoldyFlayerFree.class);
        pauseIntent.setAction("com.example.foldy_player_free.ACTION_PAUSE_NOTIFICATION_FOLDY_PLAYER_FREE");
        PendingIntent pausePendingIntent = PendingIntent.getService(getApplicationContext(),
                2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.imageButtonNotifycationPause, pausePendingIntent);

        Intent nextIntent = new Intent(getApplicationContext(), BackgroundAudioServiceFoldyFlayerFree.class);
        nextIntent.setAction("com.example.foldy_player_free.ACTION_NEXT_FOLDY_PLAYER_FREE");
        PendingIntent nextPendingIntent = PendingIntent.getService(getApplicationContext(),
                3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.imageButtonNotifycationNext, nextPendingIntent);

        manager.notify(928, notification);

    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers no intent
        if (intent == null || intent.getAction() == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        // May be null when the extra is absent; it is only shown as text.
        String nameOfSong = intent.getStringExtra("nameOfSong");
        // Unknown actions match no branch and only return the default start mode.
        if (action.equals("ACTION_1")) {
            showNotification(nameOfSong);
        }

        if (action.equals("ACTION_2")) {
            showAltNotification(nameOfSong);
        }

        if (action.equals("ACTION_CANCEL")) {
            cancelNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
