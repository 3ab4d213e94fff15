package ru.mail.mrgservice;

/** Stand-in for the MRGS SDK's local push: text, id and the Unix time it is due. */
public class MRGSPushNotification {
    final String text;
    final int id;
    final int fireTime;

    private MRGSPushNotification(String text, int id, int fireTime) {
        this.text = text;
        this.id = id;
        this.fireTime = fireTime;
    }

    public static MRGSPushNotification create(String text, int id, int fireTimeUnix) {
        return new MRGSPushNotification(text, id, fireTimeUnix);
    }

    public int getId() {
        return id;
    }
}
