package ru.telretia.webveil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class ApiCompat {
    public static int checkPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static void requestPermissions(MainActivity activity, String[] permissions, int code) {
        activity.requestPermissions(permissions, code);
    }

    public static android.content.Intent registerReceiver(MainActivity activity, android.content.BroadcastReceiver receiver, android.content.IntentFilter filter, int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void startForeground(VpnTunnelService service, int notificationId, Notification notification, int serviceType) {
        service.startForeground(notificationId, notification, serviceType);
    }

    public static void stopForeground(VpnTunnelService service, int flags) {
        service.stopForeground(flags);
    }
}
