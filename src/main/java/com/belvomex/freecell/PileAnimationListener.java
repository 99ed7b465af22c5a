/*
 * After one tableau's deal animation ends, snaps its cards to their home spots, updates the
 * placeholder and flips each card face up over 500 ms. When tableau 8 ends, it posts
 * DelayedEndRunnable 500 ms later so the deal's listener hears that the deal is done.
 */
package com.belvomex.freecell;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

import java.util.List;

class PileAnimationListener extends AnimatorListenerAdapter {

    final PileAnimationTask task;
    final AnimatorSet set;

    PileAnimationListener(PileAnimationTask task, AnimatorSet set) {
        this.task = task;
        this.set = set;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        final List<CardView> cards = task.board.pileCards(task.pileIndex);
        for (CardView cardView : cards)
            cardView.returnHome();
        task.board.updatePileVisibility(task.pileIndex);
        for (CardView cardView : cards)
            cardView.flip(500, true);
        // The last tableau finishes the deal
        if (task.pileIndex == Pile.TABLEAU8) {
            task.board.getMainActivity().handler.postDelayed(new DelayedEndRunnable(this), 500);
        }
    }
}
