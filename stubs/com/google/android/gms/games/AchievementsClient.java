// Stand-in for Play Games (not served): achievements kept in memory for this process.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    /** Steps reached per incremental achievement, and the unlocked ones. */
    public static final Map<String, Integer> steps = new HashMap<>();
    public static final Set<String> unlocked = new HashSet<>();

    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    public void increment(String id, int numSteps) {
        steps.merge(id, numSteps, Integer::sum);
    }

    public void unlock(String id) {
        unlocked.add(id);
    }
}
