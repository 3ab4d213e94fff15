package com.my.mcsocial;

/** Stand-in for the my.com social SDK: a wall post; the network gives it an id once posted. */
public class MCSPost {
    public String message;
    public String name;
    public String caption;
    public String description;
    public String link;
    public String imageURL;
    String postId;

    public String postId() {
        return postId;
    }
}
