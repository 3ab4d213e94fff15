package com.my.mcsocial;

/** Stand-in for the my.com social SDK's VKontakte network; its data is under "Vkontakte". */
public class MCSVKontakte extends MCSocial {
    private static final MCSVKontakte INSTANCE = new MCSVKontakte();

    private MCSVKontakte() {
        super("vkontakte", "Vkontakte");
    }

    public static MCSVKontakte instance() {
        return INSTANCE;
    }
}
