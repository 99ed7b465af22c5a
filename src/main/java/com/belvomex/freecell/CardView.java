/*
 * Draws one playing card as an Android view and moves it with several kinds of animation. onDraw
 * picks the bitmap from the face flag, the blocked flag and the game state's face style; the host
 * activity (the view's Context, cast to MainActivity) supplies both the game state and the
 * bitmaps. The fields homeX and homeY hold the card's resting spot. layoutAt, placeOn and
 * animateTo set them, while containsPoint and returnHome read them back. Layout-based placement
 * and the transform-based animations interact, so resetTransforms clears leftover translation,
 * rotation and view animations whenever a card is laid out at its home.
 */
package com.belvomex.freecell;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import java.util.List;

public class CardView extends View {
    /**
     * 52 resource ids in blocks of 13 per suit (c, d, s, h by resource name), ace to king in each
     * block; card.getIndex() is used directly as the position, so it must follow this order and
     * stay within 0..51.
     */
    private static final int[] halfCardIds = {
            R.drawable.card_half_short_ac,
            R.drawable.card_half_short_2c,
            R.drawable.card_half_short_3c,
            R.drawable.card_half_short_4c,
            R.drawable.card_half_short_5c,
            R.drawable.card_half_short_6c,
            R.drawable.card_half_short_7c,
            R.drawable.card_half_short_8c,
            R.drawable.card_half_short_9c,
            R.drawable.card_half_short_tc,
            R.drawable.card_half_short_jc,
            R.drawable.card_half_short_qc,
            R.drawable.card_half_short_kc,

            R.drawable.card_half_short_ad,
            R.drawable.card_half_short_2d,
            R.drawable.card_half_short_3d,
            R.drawable.card_half_short_4d,
            R.drawable.card_half_short_5d,
            R.drawable.card_half_short_6d,
            R.drawable.card_half_short_7d,
            R.drawable.card_half_short_8d,
            R.drawable.card_half_short_9d,
            R.drawable.card_half_short_td,
            R.drawable.card_half_short_jd,
            R.drawable.card_half_short_qd,
            R.drawable.card_half_short_kd,

            R.drawable.card_half_short_as,
            R.drawable.card_half_short_2s,
            R.drawable.card_half_short_3s,
            R.drawable.card_half_short_4s,
            R.drawable.card_half_short_5s,
            R.drawable.card_half_short_6s,
            R.drawable.card_half_short_7s,
            R.drawable.card_half_short_8s,
            R.drawable.card_half_short_9s,
            R.drawable.card_half_short_ts,
            R.drawable.card_half_short_js,
            R.drawable.card_half_short_qs,
            R.drawable.card_half_short_ks,

            R.drawable.card_half_short_ah,
            R.drawable.card_half_short_2h,
            R.drawable.card_half_short_3h,
            R.drawable.card_half_short_4h,
            R.drawable.card_half_short_5h,
            R.drawable.card_half_short_6h,
            R.drawable.card_half_short_7h,
            R.drawable.card_half_short_8h,
            R.drawable.card_half_short_9h,
            R.drawable.card_half_short_th,
            R.drawable.card_half_short_jh,
            R.drawable.card_half_short_qh,
            R.drawable.card_half_short_kh,
    };

    /**
     * Same order and length as halfCardIds; the two arrays must stay aligned, since one index
     * serves both.
     */
    private static final int[] fullCardIds = {
            R.drawable.card_full_short_ac,
            R.drawable.card_full_short_2c,
            R.drawable.card_full_short_3c,
            R.drawable.card_full_short_4c,
            R.drawable.card_full_short_5c,
            R.drawable.card_full_short_6c,
            R.drawable.card_full_short_7c,
            R.drawable.card_full_short_8c,
            R.drawable.card_full_short_9c,
            R.drawable.card_full_short_tc,
            R.drawable.card_full_short_jc,
            R.drawable.card_full_short_qc,
            R.drawable.card_full_short_kc,

            R.drawable.card_full_short_ad,
            R.drawable.card_full_short_2d,
            R.drawable.card_full_short_3d,
            R.drawable.card_full_short_4d,
            R.drawable.card_full_short_5d,
            R.drawable.card_full_short_6d,
            R.drawable.card_full_short_7d,
            R.drawable.card_full_short_8d,
            R.drawable.card_full_short_9d,
            R.drawable.card_full_short_td,
            R.drawable.card_full_short_jd,
            R.drawable.card_full_short_qd,
            R.drawable.card_full_short_kd,

            R.drawable.card_full_short_as,
            R.drawable.card_full_short_2s,
            R.drawable.card_full_short_3s,
            R.drawable.card_full_short_4s,
            R.drawable.card_full_short_5s,
            R.drawable.card_full_short_6s,
            R.drawable.card_full_short_7s,
            R.drawable.card_full_short_8s,
            R.drawable.card_full_short_9s,
            R.drawable.card_full_short_ts,
            R.drawable.card_full_short_js,
            R.drawable.card_full_short_qs,
            R.drawable.card_full_short_ks,

            R.drawable.card_full_short_ah,
            R.drawable.card_full_short_2h,
            R.drawable.card_full_short_3h,
            R.drawable.card_full_short_4h,
            R.drawable.card_full_short_5h,
            R.drawable.card_full_short_6h,
            R.drawable.card_full_short_7h,
            R.drawable.card_full_short_8h,
            R.drawable.card_full_short_9h,
            R.drawable.card_full_short_th,
            R.drawable.card_full_short_jh,
            R.drawable.card_full_short_qh,
            R.drawable.card_full_short_kh,
    };

    final Card card;
    /**
     * Logical side of the card; flip sets it at once, so game logic sees the new side before the
     * animation ends.
     */
    private boolean faceUp = true;
    /**
     * Side actually drawn by onDraw; it lags faceUp during the first part of flip and matches it
     * otherwise.
     */
    private boolean faceVisible = false;
    private boolean blocked = false;
    float homeX = 0; // top-left corner on screen, not position in pile!
    float homeY = 0; // top-left corner on screen, not position in pile!

    public CardView(Context context, Card card) {
        super(context);
        this.card = card;

        // Camera distance for the flip animation.
        float scale = context.getResources().getDisplayMetrics().density;
        // setCameraDistance takes pixels, so the distance is scaled by screen density to keep the
        // Y-rotation perspective alike across devices.
        setCameraDistance(1000 * scale);
    }

    /**
     * A cardFace of 1 selects the full images; any other value falls back to the half images.
     */
    private int getCardResourceId() {
        int cardIndex = card.getIndex();
        if (getGameState().cardFace == 1) {
            return fullCardIds[cardIndex];
        } else {
            return halfCardIds[cardIndex];
        }
    }

    private GameState getGameState() {
        return getMainActivity().getGameState();
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getContext();
    }

    /**
     * Transforms are cleared first so getLeft/getTop describe where the card really rests, not a
     * spot offset by a leftover translation.
     */
    private void rememberHome() {
        resetTransforms();
        homeX = getLeft();
        homeY = getTop();
    }

    void flip(final long durationToFlip, final boolean faceUpAfterFlip) {
        // faceUpAfterFlip is the side shown afterwards and also picks the turning direction.
        faceUp = faceUpAfterFlip;

        // The first, edge-on half takes 40% by integer division: 500 ms gives d1 = 200 and d2 =
        // 300.
        final long d1 = 4 * durationToFlip / 10;
        final long d2 = durationToFlip - d1;

        final Interpolator interpolator = new LinearInterpolator();
        // Rotating to -90 (or 90) turns the card edge-on, so the face swap in the listener cannot
        // be seen.
        final Animator anim1 = ObjectAnimator.ofFloat(this, ROTATION_Y, 0, faceUpAfterFlip ? -90 : 90);
        anim1.setDuration(d1);
        anim1.setInterpolator(interpolator);
        anim1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Swaps the shown face at the edge-on point, then turns back to flat.
                faceVisible = faceUp;
                invalidate();
                // Starting from the opposite edge-on angle keeps the turn going the same way: -90
                // jumps to 90, which looks the same, then goes down to 0.
                Animator anim2 = ObjectAnimator.ofFloat(CardView.this, ROTATION_Y, faceUpAfterFlip ? 90 : -90, 0);
                anim2.setDuration(d2);
                anim2.setInterpolator(interpolator);
                anim2.start();
            }
        });
        anim1.start();
    }

    // Moves towards the goal and back again.
    void bounceTo(Point goal) {
        bringToFront();

        // Deltas are relative to the current drawn position, so the card travels exactly to goal;
        // a TranslateAnimation moves only the drawing, not the view's X and Y.
        TranslateAnimation anim = new TranslateAnimation(
                0, goal.x - getX(),
                0, goal.y - getY());
        anim.setFillAfter(false);
        anim.setDuration(600);
        // One repeat in reverse plays out and back, 1200 ms in total; with fill-after off the card
        // ends where it started.
        anim.setRepeatCount(1);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        startAnimation(anim);
    }

    // Moves the card along the given path.
    void animateAlongPath(final Path path,
                          final long durationInMilliseconds,
                          final long startDelay,
                          final Runnable onEnd) {

        // The path is not closed, and its coordinates are fed straight to setX/setY, so they must
        // be in the parent's coordinate space.
        final PathMeasure pathMeasure = new PathMeasure(path, false);
        final float pos[] = {0, 0};

        final ValueAnimator.AnimatorUpdateListener listener =
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The animated fraction already passes through the accelerate-decelerate
                        // interpolator, so the card speeds up and slows down along the path
                        // length; pos is reused for every frame.
                        float fraction = animation.getAnimatedFraction();
                        pathMeasure.getPosTan(fraction * pathMeasure.getLength(), pos, null);
                        setX(pos[0]);
                        setY(pos[1]);
                    }
                };

        // The property animator changes no property itself; it serves as a timed clock whose
        // update listener moves the card.
        ViewPropertyAnimator animator = animate();
        animator.setDuration(durationInMilliseconds);
        animator.setStartDelay(startDelay);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setUpdateListener(listener);
        // onEnd runs once the movement finishes.
        animator.withEndAction(onEnd);
        animator.start();
    }

    // Rotates and shifts the card depending on its rank.
    void fanOut(long durationInMilliseconds) {
        // Adopts the current screen position.
        layout((int) getX(), (int) getY(), (int) getX() + getWidth(), (int) getY() + getHeight());
        // After layout takes over the drawn position, the translation must be zero, or the card
        // would be offset twice.
        setTranslationX(0);
        setTranslationY(0);

        final float dw = getWidth();
        // 0.15 rad per rank step away from 8: rank 8 stays upright, rank 13 turns 0.75 rad (about
        // 43 degrees), and ranks below 8 turn the other way.
        final double rotate_rad = 0.15f * (card.rank - 8);
        final float rotate_deg = (float) Math.toDegrees(rotate_rad);
        // dX = dw·sin(r) and dY = dw·(1 − cos(r)) place the card on a circle of radius one card
        // width; for r = 0.75 that is about 0.68·dw right and 0.27·dw down.
        final float dX = (float) Math.cos(0.5 * Math.PI - rotate_rad) * dw;
        final float dY = dw * (1 - (float) Math.sin(0.5 * Math.PI - rotate_rad));

        RotateAnimation rotate = new RotateAnimation(
                0, rotate_deg,
                Animation.RELATIVE_TO_SELF, 0.5f, // pivot
                Animation.RELATIVE_TO_SELF, 0.5f); // pivot
        TranslateAnimation translate = new TranslateAnimation(
                0, dX,
                0, dY);
        // true makes both animations share the set's linear interpolator and duration, so the
        // rotation and the shift stay in step.
        AnimationSet animSet = new AnimationSet(true);
        animSet.setDuration(durationInMilliseconds);
        animSet.addAnimation(rotate);
        animSet.addAnimation(translate);
        // The fanned pose stays after the animation ends; resetTransforms, through clearAnimation,
        // is what removes it.
        animSet.setFillAfter(true);
        animSet.setInterpolator(new LinearInterpolator());
        startAnimation(animSet);
    }

    int getFoundation() { return card.foundation(); }

    /**
     * Hit testing uses the home rectangle with edges included, not the drawn position, so a card
     * still moving answers for where it will rest.
     */
    boolean containsPoint(float x, float y) {
        return (x >= homeX) && (y >= homeY) && (x <= homeX + getWidth()) && (y <= homeY + getHeight());
    }

    boolean isBlocked() {
        return blocked;
    }

    // Place right at the exact location without animation.
    void layoutAt(int x, int y, int w, int h) {
        layout(x, y, x + w, y + h);
        // Records the new left/top as home and drops any leftover transforms.
        rememberHome();
    }

    // Adds animators that move the card to the given position.
    void animateTo(int pilePositionX, int pilePositionY, List<Animator> animators) {
        Animator anim;
        // Home is updated at once, before the caller starts the returned animators, so hit tests
        // and returnHome already use the target.
        homeX = pilePositionX;
        anim = ObjectAnimator.ofFloat(this, X, pilePositionX);
        animators.add(anim);
        homeY = pilePositionY;
        anim = ObjectAnimator.ofFloat(this, Y, pilePositionY);
        animators.add(anim);
    }

    void placeOn(View pileView) {
        // The card takes the pile view's full bounds, its size included.
        layout(pileView.getLeft(), pileView.getTop(), pileView.getRight(), pileView.getBottom());
        rememberHome();
    }

    void animateOnto(View pileView, List<Animator> animators) {
        animateTo(pileView.getLeft(), pileView.getTop(), animators);
    }

    void returnHome() {
        // Float home coordinates are cut to int pixels; the current width and height are kept.
        layout((int) homeX, (int) homeY, (int) homeX + getWidth(), (int) homeY + getHeight());
        resetTransforms();
    }

    void resetTransforms() {
        // clearAnimation drops any fill-after view animation, such as the fanned pose; the
        // property transforms are then zeroed separately.
        clearAnimation();
        setTranslationX(0);
        setTranslationY(0);
        setRotationX(0);
        setRotationY(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing to draw if size is not set yet.
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0)
            return;

        // A face-down card, or one in the first half of a flip, draws the back chosen by the game
        // state.
        int cardId = faceVisible? getCardResourceId() : getGameState().getCardBackRes();
        // The blocked flag matters only while the face is visible.
        final Bitmap bm = getMainActivity().getCardBitmap(cardId, w, h, faceVisible && blocked);
        canvas.drawBitmap(bm, 0, 0, null);
    }

    // Shakes the card sideways.
    void shake() {
        // Three dp converted to pixels, so the shake distance looks the same on every density.
        int r = Dimens.dpToPx(3);
        TranslateAnimation anim = new TranslateAnimation(
                -r, r, 0, 0);
        anim.setFillAfter(false);
        anim.setDuration(10);
        // Two reverse repeats give three 10 ms passes between -r and r, 30 ms in all, and the card
        // then returns to rest.
        anim.setRepeatCount(2);
        anim.setRepeatMode(Animation.REVERSE);
        startAnimation(anim);
    }

    void setBlocked(boolean blocked) {
        // Redraws only when the value changes, so setting the same state repeatedly costs nothing.
        if (this.blocked != blocked) {
            this.blocked = blocked;
            invalidate();
        }
    }

    void setFaceUp(boolean faceUp) {
        // Unlike flip, both flags change together, so the new side is drawn at once with no
        // animation.
        this.faceUp = faceUp;
        this.faceVisible = faceUp;
        invalidate();
    }
}
