package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Google Play Games SDK: achievements, their steps and leaderboard scores are
 * kept in memory per account. Every call needs a connected client, as in the SDK.
 */
public final class Games {
    private static final Set<String> unlocked = new HashSet<>();
    private static final Map<String, Integer> steps = new HashMap<>();
    private static final Map<String, Long> scores = new HashMap<>();

    private static String key(GoogleApiClient client, String id) {
        return client.requireAccount() + "/" + id;
    }

    public static final class Achievements {
        public static void unlock(GoogleApiClient client, String id) {
            unlocked.add(key(client, id));
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            steps.merge(key(client, id), numSteps, Integer::sum);
        }

        /** Sets at least numSteps: fewer steps than already made change nothing. */
        public static void setSteps(GoogleApiClient client, String id, int numSteps) {
            steps.merge(key(client, id), numSteps, Math::max);
        }

        public static boolean isUnlocked(GoogleApiClient client, String id) {
            return unlocked.contains(key(client, id));
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                    .putExtra("account", client.requireAccount());
        }
    }

    public static final class Leaderboards {
        /** Keeps the player's best (highest) score on the board. */
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            scores.merge(key(client, leaderboardId), score, Math::max);
        }

        /** The best score submitted, or null when none was. */
        public static Long getScore(GoogleApiClient client, String leaderboardId) {
            return scores.get(key(client, leaderboardId));
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                    .putExtra("account", client.requireAccount())
                    .putExtra("leaderboard", leaderboardId);
        }
    }
}
