package com.my.mcsocial;

/** Stand-in for the my.com social SDK's Odnoklassniki network; its data is under "OK". */
public class MCSOdnoklassniki extends MCSocial {
    private static final MCSOdnoklassniki INSTANCE = new MCSOdnoklassniki();

    private MCSOdnoklassniki() {
        super("odnoklassniki", "OK");
    }

    public static MCSOdnoklassniki instance() {
        return INSTANCE;
    }
}
