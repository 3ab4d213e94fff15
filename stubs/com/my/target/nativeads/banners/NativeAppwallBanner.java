package com.my.target.nativeads.banners;

/** Stand-in for the myTarget SDK's app-wall banner: the title of one showcase entry. */
public class NativeAppwallBanner {
    private final String title;

    public NativeAppwallBanner(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
