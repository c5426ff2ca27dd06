/*
 * Redraws every door-widget instance with the image matching the auto unlock state.
 */
package com.belsabex.zolagen.elock;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

public class WidgetHelper {

    public static void updateWidgetImage(boolean autoUnlockOn, Context ctx) {
        // With auto unlock on, the disabled image is shown, since a tap then only shows a toast
        // instead of unlocking.
        int imageResource = autoUnlockOn ? R.drawable.unlock_disabled : R.drawable.unlock;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.unlock_appwidget);
        views.setImageViewResource(R.id.widget_button_turn_on_off, imageResource);
        ComponentName widget = new ComponentName(ctx, UnlockAppWidgetProvider.class);
        appWidgetManager.updateAppWidget(widget, views);
    }

}
