package com.my.mcsocial;

/** Stand-in for the my.com social SDK: an invitation to the game. */
public class MCSInvite {
    public String message;
    public boolean nonUsers;
}
