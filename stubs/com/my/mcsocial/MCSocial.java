package com.my.mcsocial;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import stubdata.StubData;

/**
 * Stand-in for the my.com social SDK: one social network. The account (user id, nick, full name,
 * avatar URL pattern, tokens, friends) is read at login from the "social" section of the stand-in
 * data file, under the network's data key; a network without data fails its login. Answers arrive
 * on the main looper, as the real network calls are asynchronous.
 */
public abstract class MCSocial {
    public interface LoginCallback {
        void onSuccess(MCSocial social);
        void onError(MCSocial social, MCSocialException ex);
    }

    public interface UserCallback {
        void onSuccess(MCSocial social, MCSUser user);
        void onError(MCSocial social, MCSocialException ex);
    }

    public interface UserListCallback {
        void onSuccess(MCSocial social, List<MCSUser> users);
        void onError(MCSocial social, MCSocialException ex);
    }

    public interface UserIdsCallback {
        void onSuccess(MCSocial social, List<String> uids);
        void onError(MCSocial social, MCSocialException ex);
    }

    public interface InviteCallback {
        void onSuccess(MCSocial social, MCSInvite invite);
        void onError(MCSocial social, MCSocialException ex);
    }

    public interface PostOnWallCallback {
        void onSuccess(MCSocial social, MCSPost post);
        void onError(MCSocial social, MCSocialException ex);
    }

    private static Context appContext;
    private final String socialId;
    private final String dataKey;
    private JSONObject account;
    private int posts;

    MCSocial(String socialId, String dataKey) {
        this.socialId = socialId;
        this.dataKey = dataKey;
    }

    public static void init(Context context) {
        appContext = context;
    }

    public String socialId() {
        return socialId;
    }

    public synchronized boolean isLoggedIn() {
        return account != null;
    }

    public void login(final LoginCallback cb) {
        final JSONObject data = StubData.section("social").optJSONObject(dataKey);
        post(() -> {
            if (data == null || data.optString("userId").isEmpty()) {
                cb.onError(this, new MCSocialException("No " + dataKey + " account in the stand-in data"));
                return;
            }
            synchronized (this) {
                account = data;
            }
            onLoggedIn(data);
            cb.onSuccess(this);
        });
    }

    public synchronized void logout() {
        account = null;
        onLoggedIn(null);
    }

    /** Called with the account on login and with null on logout. */
    void onLoggedIn(JSONObject data) {
    }

    public synchronized MCSAuthInfo getAuthInfo() {
        return account == null ? null
                : new MCSAuthInfo(account.optString("accessToken"), account.optString("tokenSecret"));
    }

    public void getCurrentUser(final UserCallback cb) {
        final JSONObject acc = loggedInAccount();
        post(() -> {
            if (acc == null) cb.onError(this, notLoggedIn());
            else cb.onSuccess(this, new MCSUser(acc, acc.optString("avatarUrl")));
        });
    }

    public void getFriendsIds(final UserIdsCallback cb) {
        final JSONObject acc = loggedInAccount();
        post(() -> {
            if (acc == null) {
                cb.onError(this, notLoggedIn());
                return;
            }
            List<String> ids = new ArrayList<>();
            JSONArray friends = acc.optJSONArray("friends");
            for (int i = 0; friends != null && i < friends.length(); i++)
                ids.add(friends.optJSONObject(i).optString("userId"));
            cb.onSuccess(this, ids);
        });
    }

    /** Profiles of the given ids among the account and its friends; an unknown id is an error. */
    public void getUsers(final List<String> uids, final UserListCallback cb) {
        final JSONObject acc = loggedInAccount();
        post(() -> {
            if (acc == null) {
                cb.onError(this, notLoggedIn());
                return;
            }
            List<MCSUser> users = new ArrayList<>();
            JSONArray friends = acc.optJSONArray("friends");
            for (String uid : uids) {
                JSONObject found = uid.equals(acc.optString("userId")) ? acc : null;
                for (int i = 0; found == null && friends != null && i < friends.length(); i++)
                    if (uid.equals(friends.optJSONObject(i).optString("userId"))) found = friends.optJSONObject(i);
                if (found == null) {
                    cb.onError(this, new MCSocialException("Unknown user " + uid));
                    return;
                }
                users.add(new MCSUser(found, acc.optString("avatarUrl")));
            }
            cb.onSuccess(this, users);
        });
    }

    public void postOnWall(final MCSPost post, final PostOnWallCallback cb) {
        final JSONObject acc = loggedInAccount();
        post(() -> {
            if (acc == null) {
                cb.onError(this, notLoggedIn());
                return;
            }
            synchronized (this) {
                // The id is made here from the user id and a count kept by this network object,
                // where a real network would give the post its own id.
                post.postId = acc.optString("userId") + "_" + (++posts);
            }
            cb.onSuccess(this, post);
        });
    }

    /** The stand-in's post dialog is accepted at once. */
    public void postOnWallDialog(MCSPost post, PostOnWallCallback cb) {
        postOnWall(post, cb);
    }

    synchronized JSONObject loggedInAccount() {
        return account;
    }

    MCSocialException notLoggedIn() {
        return new MCSocialException(dataKey + ": not logged in");
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
