package ru.mail.mrgservice;

/** Stand-in for the MRGS SDK's time helper: the device clock in Unix seconds. */
public class MRGS {
    public static int timeUnix() {
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
