package com.my.mcsocial;

/** Stand-in for the my.com social SDK: an error of a network call, with its description. */
public class MCSocialException extends Exception {
    public MCSocialException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}
