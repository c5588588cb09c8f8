/*
 * Refreshes this provider's home-screen widgets by handing the work to a separate update service.
 * Every broadcast that reaches the provider is funnelled into onUpdate, and onUpdate passes the
 * full list of widget ids to that service.
 */
package ru.dalvenia.iuriy.foldyplayerfree;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class AppWidgetFoldyFlayerFree extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // After the default dispatch, every received broadcast also forces an update, not just the
        // framework's update action.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetFoldyFlayerFree.class));
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The ids passed in are replaced by a fresh lookup, so the service gets every instance of
        // this widget whoever called.
        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetFoldyFlayerFree.class));
        Intent intent = new Intent(context.getApplicationContext(), UpdateServiceFoldyPlayerFree.class);
        intent.setAction("com.example.foldy_player_free.ACTION_UPDATE_FOLDY_PLAYER_FREE");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intent);
    }



}
