package com.belvomex.freecell;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Counters and top-10 lists saved in SharedPreferences; any missing key reads as 0.
 */
class GameStatistics {

	int gameCount;  // count of games played
	int gameWinCount;  // count of games won
	int dealCount;  // count of deals played
	int dealWinCount;  // count of deals won
	int highStandardScore;
	int totalTime;
	int bestTime;
	int totalMoves;
	int bestMoves;
	int currentWinningStreak;
	int longestWinningStreak;

	/**
	 * Lists are kept in rank order: scores highest first, times and moves lowest first.
	 */
	final List<IndexedTimestamp> topScores = new ArrayList<IndexedTimestamp>();
	final List<IndexedTimestamp> topTimes = new ArrayList<IndexedTimestamp>();
	final List<IndexedTimestamp> topMoves = new ArrayList<IndexedTimestamp>();

	GameStatistics(SharedPreferences prefs) {
		bestTime = readInt(prefs, "bestTime");
		totalTime = readInt(prefs, "totalTime");
		bestMoves = readInt(prefs, "bestMoves");
		totalMoves = readInt(prefs, "totalMoves");
		dealCount = readInt(prefs, "dealCount");
		gameCount = readInt(prefs, "gameCount");
		dealWinCount = readInt(prefs, "dealWinCount");
		gameWinCount = readInt(prefs, "gameWinCount");
		highStandardScore = readInt(prefs, "highStandardScore");
		currentWinningStreak = readInt(prefs, "currentWinningStreak");
		longestWinningStreak = readInt(prefs, "longestWinningStreak");

		readTopList(prefs, topScores, "top10Scores");
		readTopList(prefs, topTimes, "top10Times");
		readTopList(prefs, topMoves, "top10Moves");
	}

	/**
	 * Inserts the value into the top 10 moves list, returns rank of entry, 1 based,
	 * else 0 if not added.
	 */
	int addTopMove(int numMoves) {
		// A new value goes ahead of equal entries. For entries [40, 55, 55], a value of 55 gets
		// rank 2.
		int rank = 1;
        for (IndexedTimestamp timestamp: topMoves) {
            if (numMoves <= timestamp.index) {
                break;
            }
            ++rank;
        }
        // Rank 11 or worse is rejected. Lower entries are not removed, so the list can grow past
        // 10, and only the first 10 are saved.
        if (rank <= 10) {
            topMoves.add(rank - 1, new IndexedTimestamp(numMoves));
            return rank;
        } else {
            return 0;
        }
	}

	/**
	 * Inserts the value into the top 10 scores list, returns rank of entry, 1 based,
     * else 0 if not added.
     */
	int addTopScore(int score) {
		int rank = 1;
		for (IndexedTimestamp timestamp: topScores) {
			// A score equal to an existing one is placed above it.
			if (score >= timestamp.index) {
				break;
			}
			++rank;
		}
		if (rank <= 10) {
			topScores.add(rank - 1, new IndexedTimestamp(score));
			return rank;
        } else {
            return 0;
        }
	}

	/**
	 * Inserts the value into the top 10 times list, returns rank of entry, 1 based,
	 * else 0 if not added.
	 */
	int addTopTime(int duration) {
		int rank = 1;
		for (IndexedTimestamp timestamp: topTimes) {
			if (duration <=timestamp.index) {
				break;
			}
			++rank;
		}
		if (rank <= 10) {
			topTimes.add(rank - 1, new IndexedTimestamp(duration));
    		return rank;
        } else {
            return 0;
        }
	}

	// Writes at most the first 10 entries of the list.
    private void putTopList(SharedPreferences.Editor editor,
							List<IndexedTimestamp> topList, String key) {
		// The stored count is capped at 10 to match the entries the loop writes.
		editor.putInt(key + "_count", Math.min(topList.size(), 10));
		int i = 0;
		Iterator<IndexedTimestamp> it = topList.iterator();
		while (it.hasNext()) {
			IndexedTimestamp record = it.next();
			editor.putInt(key + "_value" + Integer.toString(i), record.index);
			editor.putLong(key + "_date" + Integer.toString(i), record.created.getTime());
			++i;
			if (i >= 10) {
				break;  // the list may hold more than 10 values
			}
		}
	}

	private int readInt(SharedPreferences prefs, String key) {
		return prefs.getInt(key, 0);
	}

	// Appends the stored values to the list in their saved order.
	private void readTopList(SharedPreferences prefs, List<IndexedTimestamp> topList, String key) {
		// With no stored count the list stays as it was. Values are appended, not replaced, so
		// this expects an empty list.
		int count = prefs.getInt(key + "_count", 0);
		for (int i = 0; i < count; ++i) {
			int value = prefs.getInt(key + "_value" + Integer.toString(i), 0);
			long time = prefs.getLong(key + "_date" + Integer.toString(i), 0);
			topList.add(new IndexedTimestamp(value, time));
		}
	}

	/**
	 * Clears memory and stages zeros in the editor; committing it is left to the caller.
	 */
	void reset(SharedPreferences.Editor editor) {
		bestTime = 0;
		totalTime = 0;
		bestMoves = 0;
		totalMoves = 0;
		dealCount = 0;
		gameCount = 0;
		dealWinCount = 0;
		gameWinCount = 0;
		highStandardScore = 0;
		currentWinningStreak = 0;
		longestWinningStreak = 0;
		topScores.clear();
		topTimes.clear();
		topMoves.clear();
		save(editor);
	}

	/**
	 * Only stages values in the editor; nothing is written until the caller applies or commits it.
	 */
	void save(SharedPreferences.Editor editor) {
		editor.putInt("bestTime", bestTime);
		editor.putInt("totalTime", totalTime);
		editor.putInt("bestMoves", bestMoves);
		editor.putInt("totalMoves", totalMoves);
		editor.putInt("dealCount", dealCount);
		editor.putInt("gameCount", gameCount);
		editor.putInt("dealWinCount", dealWinCount);
		editor.putInt("gameWinCount", gameWinCount);
		editor.putInt("highStandardScore", highStandardScore);
		editor.putInt("currentWinningStreak", currentWinningStreak);
		editor.putInt("longestWinningStreak", longestWinningStreak);
		putTopList(editor, topScores, "top10Scores");
		putTopList(editor, topTimes, "top10Times");
		putTopList(editor, topMoves, "top10Moves");
	}

}
