package com.ironsource.mediationsdk.model;

/** Stand-in for the IronSource SDK's ad placement: its name. */
public class Placement {
    private final String name;

    public Placement(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
