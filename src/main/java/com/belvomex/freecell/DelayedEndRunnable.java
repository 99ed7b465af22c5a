package com.belvomex.freecell;

/** Invokes the deal listener's onAnimationEnd callback once it runs. */
class DelayedEndRunnable implements Runnable {

    final PileAnimationListener owner;

    DelayedEndRunnable(PileAnimationListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The pile 8 set is passed as the finished animation.
        owner.task.listener.onAnimationEnd(owner.set);
    }
}
