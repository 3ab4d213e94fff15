package ru.mail.mrgservice;

import android.text.TextUtils;

/** Stand-in for the MRGS SDK's users: registered users kept in memory, one of them logged in. */
public class MRGSUsers {
    private final MRGSList users = new MRGSList();
    private String currentUserId;

    MRGSUsers() {
    }

    public static MRGSUsers instance() {
        return MRGService.instance().users;
    }

    public MRGSList getAllUsers() {
        MRGSList copy = new MRGSList();
        copy.addAll(users);
        return copy;
    }

    public void removeAllUser() {
        users.clear();
        currentUserId = null;
    }

    /** Returns the registered id, or null for an empty id or one already registered. */
    public String registerNewUser(String userId) {
        if (TextUtils.isEmpty(userId) || find(userId) != null) {
            return null;
        }
        MRGSMap user = new MRGSMap();
        user.put("userId", userId);
        users.add(user);
        return userId;
    }

    public boolean authorizationUserWithId(String userId) {
        if (find(userId) == null) {
            return false;
        }
        currentUserId = userId;
        return true;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    private MRGSMap find(String userId) {
        for (Object user : users) {
            if (((MRGSMap) user).objectForKey("userId").equals(userId)) {
                return (MRGSMap) user;
            }
        }
        return null;
    }
}
