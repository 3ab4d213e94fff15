package ru.mail.mrgservice;

/** Stand-in for the MRGS SDK's push handler: holds the delegate that pushes are reported to. */
public class MRGSPushNotificationHandler {
    public interface MRGSPushNotificationExDelegate {
        void receivedNotification(int id, String title, String text, MRGSMap payload, boolean isLocalPush);

        void clickOnNotification(int id, String title, String text, MRGSMap payload, boolean isLocalPush);
    }

    static MRGSPushNotificationExDelegate delegate;

    public static void setDelegate(MRGSPushNotificationExDelegate delegate) {
        MRGSPushNotificationHandler.delegate = delegate;
    }
}
