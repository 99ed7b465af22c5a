/*
 * Posted by dealCards once per tableau: moves that tableau's cards from the stock list into its
 * pile list, animates them to their stacked spots over 500 ms, then hands the finish to
 * PileAnimationListener, which is attached after the set starts.
 */
package com.belvomex.freecell;

import android.animation.Animator;
import android.animation.AnimatorSet;

import java.util.ArrayList;
import java.util.List;

class PileAnimationTask implements Runnable {

    final GameBoardView board;
    final int pileIndex;
    final Animator.AnimatorListener listener;

    PileAnimationTask(GameBoardView board, int pileIndex, Animator.AnimatorListener listener) {
        this.board = board;
        this.pileIndex = pileIndex;
        this.listener = listener;
    }

    @Override
    public void run() {
        board.layoutPileCards(pileIndex);
        final List<Animator> animations = new ArrayList<>();
        board.refreshPileCards(pileIndex, animations);
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(animations);
        set.setDuration(500);
        set.start();
        set.addListener(new PileAnimationListener(this, set));
    }
}
