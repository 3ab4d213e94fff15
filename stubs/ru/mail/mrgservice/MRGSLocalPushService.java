package ru.mail.mrgservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Stand-in for the MRGS SDK's local pushes, kept in memory. A push falls due on the main looper:
 * it leaves the list, goes to the notification tray, and reaches the delegate's
 * receivedNotification when the app is in front; a tap on it reaches clickOnNotification and opens
 * the app.
 */
public class MRGSLocalPushService {
    private static final String CHANNEL = "mrgs_local_push";
    private static Context sClickReceiverContext;

    public static MRGSList getAllLocalPushes() {
        MRGSList list = new MRGSList();
        list.addAll(MRGService.instance().localPushes);
        return list;
    }

    public static void addLocalPush(Context context, final MRGSPushNotification push) {
        removeLocalPush(context, push.id);
        final MRGService service = MRGService.instance();
        service.localPushes.add(push);
        long delay = Math.max(0, push.fireTime - MRGS.timeUnix()) * 1000L;
        // The push waits only in this process's main-looper queue and list, and no system alarm is
        // set. A push not yet due is lost when the process ends, whereas a scheduled local
        // notification is meant to appear while the game is closed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (service.localPushes.remove(push)) {
                    fire(service, push);
                }
            }
        }, delay);
    }

    public static void removeLocalPush(Context context, int id) {
        for (MRGSPushNotification push : MRGService.instance().localPushes) {
            if (push.id == id) {
                MRGService.instance().localPushes.remove(push);
                return;
            }
        }
    }

    private static void fire(MRGService service, MRGSPushNotification push) {
        Context context = service.context;
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String action = context.getPackageName() + ".MRGS_LOCAL_PUSH_CLICK";
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent click = new Intent(action).setPackage(context.getPackageName())
                .putExtra("id", push.id).putExtra("title", title).putExtra("text", push.text);
        if (sClickReceiverContext != context) {
            sClickReceiverContext = context;
            ContextCompat.registerReceiver(context, new ClickReceiver(), new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        manager.notify(push.id, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(push.text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, push.id, click,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
        if (service.foreground && MRGSPushNotificationHandler.delegate != null) {
            MRGSPushNotificationHandler.delegate.receivedNotification(push.id, title, push.text, new MRGSMap(), true);
        }
    }

    private static class ClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            if (MRGSPushNotificationHandler.delegate != null) {
                MRGSPushNotificationHandler.delegate.clickOnNotification(intent.getIntExtra("id", 0),
                        intent.getStringExtra("title"), intent.getStringExtra("text"), new MRGSMap(), true);
            }
        }
    }
}
