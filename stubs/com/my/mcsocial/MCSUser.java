package com.my.mcsocial;

import org.json.JSONObject;

/**
 * Stand-in for the my.com social SDK: a profile read from the stand-in data. The avatar URL comes
 * from the network's pattern, where {id}, {width} and {height} are replaced.
 */
public class MCSUser {
    private final JSONObject data;
    private final String avatarPattern;

    MCSUser(JSONObject data, String avatarPattern) {
        this.data = data;
        this.avatarPattern = avatarPattern;
    }

    public String userId() {
        return data.optString("userId");
    }

    public String nick() {
        return data.optString("nick");
    }

    public String fullName() {
        return data.optString("fullName");
    }

    public String getAvatarUrl(int width, int height) {
        return avatarPattern.replace("{id}", userId()).replace("{width}", String.valueOf(width))
                .replace("{height}", String.valueOf(height));
    }
}
