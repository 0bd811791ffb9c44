/*
 * Runs alert work inside a foreground Android service. On creation it builds a notification,
 * registering its channel first, promotes itself to foreground with it, then schedules alert work
 * through AlertManager. On destruction it cancels that work. Binding returns a binder with no
 * methods of its own.
 */
package com.ralvevex.ChartProCommon.Service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.ralvevex.ChartProCommon.Chart.Alerts.AlertManager;
import com.ralvevex.ChartProCommon.Icons;
import com.ralvevex.ChartProCommon.Misc.AppHelper;
import com.ralvevex.ChartProCommon.StringIds;
import com.ralvevex.ChartProCommon.SymbolView;

public class AlertService extends Service {
    private final LocalBinder binder = new LocalBinder();

    /**
     * Static so the notification can be built without a service instance. The string held in title
     * is the channel id passed both to channel creation and to the builder, so the notification
     * posts to the channel just registered.
     */
    public static Notification buildNotification(Context context) {
        String title = context.getText(StringIds.alertChannelId).toString();
        String text = context.getText(StringIds.alertChannelName).toString();

        AppHelper.createNotificationChannel(context, title, text, context.getText(StringIds.alertChannelDescription).toString(), null);

        Intent i = new Intent(context, SymbolView.class);
        // Tapping the notification opens SymbolView. The immutable flag stops receivers from
        // changing the wrapped intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(context, title)
                .setContentTitle(context.getText(StringIds.notificationTitle))
                .setContentText(text)
                .setSmallIcon(Icons.notificationIcon)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Protected so subclasses can change how alerts are released. onDestroy calls it.
     */
    protected void releaseAlerts() {
        AlertManager.cancelScheduledWork(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // The short-service type (2048) exists from API 34 on
        int foregroundServiceType = Build.VERSION.SDK_INT >= 34 ? 2048 : 0;
        // Promotion to foreground runs before alerts start, so no alert runs while the service is
        // still in the background.
        // A foreground service type can be passed from API 29 on.
        if (Build.VERSION.SDK_INT >= 29) {
            // A fresh id is fetched from AppHelper on each creation.
            startForeground(AppHelper.nextNotificationId(), buildNotification(this), foregroundServiceType);
        } else {
            startForeground(AppHelper.nextNotificationId(), buildNotification(this));
        }

        AlertManager.scheduleWork(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Alerts are released when the service itself is stopped.
        releaseAlerts();
    }

    /**
     * Carries no methods, so binding clients only hold the connection.
     */
    public class LocalBinder extends Binder {
    }
}
