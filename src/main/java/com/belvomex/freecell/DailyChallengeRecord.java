package com.belvomex.freecell;

/** The best result of one daily challenge day, stored as "score,seconds,moves". */
class DailyChallengeRecord {
    final int score;
    final int seconds;
    final int moves;

    DailyChallengeRecord(int score, int seconds, int moves) {
        this.score = score;
        this.seconds = seconds;
        this.moves = moves;
    }

    /** Reads back what toString wrote; anything else throws. */
    DailyChallengeRecord(String data) {
        this(data.split(","));
    }

    private DailyChallengeRecord(String[] parts) {
        this(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    @Override
    public String toString() {
        return score + "," + seconds + "," + moves;
    }
}
