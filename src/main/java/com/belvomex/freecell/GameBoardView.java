/*
 * Lays out and animates a FreeCell board of four foundation slots, four free cells, eight
 * tableaus, a stock placeholder, 52 card views, a deal-number label and a dim overlay. For each
 * pile id, cardPiles holds the card views that mirror currentDeal, and every move follows the same
 * order: rearrange those lists, record the move in the deal through recordMove, then animate the
 * views to their new spots and fix the pile placeholders when the animation ends. A touch goes
 * from onTouchDown, which finds the card, through onTouchDrag, which moves the cards relative to
 * their home spots, to onTouchUp, which runs an automatic move on a tap or a drop on a drag.
 * Foundation slots carry pileId 0 until an ace binds them, and that binding is mirrored in the
 * deal's foundationMap. onMeasure must fill cardWidth and cardHeight before layoutAll places
 * anything.
 */
package com.belvomex.freecell;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GameBoardView extends ViewGroup {

    /**
     * The model every move, touch and refresh reads. bindDeal or setCurrentDeal must run before
     * touches or moves arrive, since most methods dereference it without a check.
     */
    Deal currentDeal;
    boolean paused = false;
    /**
     * fastMode marks that animDuration has been halved by beginFastMode. animDuration is the
     * duration playAnimations gives every move and undo animation set.
     */
    boolean fastMode = false;
    int animDuration = 200;

    /**
     * Where the current gesture went down. Drag offsets and the tap test in onTouchUp are measured
     * from here.
     */
    private float touchDownX;
    private float touchDownY;
    private boolean dealing;
    /**
     * Foundation slots carry pileId 0 until bound to a foundation pile. Their index is the slot
     * position used as the key into the deal's foundationMap.
     */
    private final PileView[] foundations = new PileView[4];
    private final PileView[] freeCells = new PileView[4];
    private final PileView[] tableaus = new PileView[8];
    private final PileView stock;
    /**
     * The "not enough spots" notice currently shown, or null. removeNotice takes it down before a
     * new one is added.
     */
    private TextView notice = null;
    /**
     * Filled in Card.getAll order. cardViewOf looks views up by card.getIndex(), so that index has
     * to equal the card's position in this list.
     */
    private final List<CardView> allCards = new ArrayList<>(52);
    // Card views of all 17 piles, indexed by pile id (0 is the stock)
    private final List<List<CardView>> cardPiles = new ArrayList<>(17);
    /**
     * Black overlay used by the hint animation. Outside a hint it is INVISIBLE with alpha 0, and
     * showDim and hideDim fade it between 0 and 0.6.
     */
    private final View dimView;
    /**
     * Held as Object because it can be a ListPopupWindow or a PopupWindow. While it is non-null,
     * onTouchEvent swallows every touch.
     */
    private Object modalPopup;
    /**
     * -1 means no gesture is tracked, and the drag and up handlers then ignore events.
     */
    private int activePointerId = -1;
    /**
     * touchedPile 0 means no movable card was touched. touchedIndex is the position in that pile
     * of the lowest card moving with the gesture, so a drag carries it and every card above it.
     */
    private int touchedPile = 0;
    private int touchedIndex = 0;
    /**
     * System distance in pixels that a touch may move and still count as a tap in onTouchUp.
     */
    private final int touchSlop;
    /**
     * The card view under the finger, even when it cannot move. When it is null, a tap counts as a
     * tap on empty board.
     */
    private CardView touchedCard = null;
    /**
     * Set in onMeasure from the viewport, then used by layout, card spacing, hit rectangles and
     * animations.
     */
    int cardWidth;
    int cardHeight;
    // Shows the current deal number
    final TextView dealNumberLabel;

    public GameBoardView(Context context) {
        this(context, null, 0);
    }

    public GameBoardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Adding the children in this order sets their drawing order: pile placeholders at the bottom,
     * cards above them, then the label, and the dim overlay on top. getGameState casts the context
     * to MainActivity, so this view can only be built inside that activity.
     */
    public GameBoardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        animDuration = getGameState().animationSpeed;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();

        for (int i = 0; i < foundations.length; i++) {
            foundations[i] = new PileView(context);
            foundations[i].index = i;
            foundations[i].pileId = 0; // foundation starts unassigned
            addView(foundations[i]);
        }
        for (int i = 0; i < freeCells.length; i++) {
            freeCells[i] = new PileView(context);
            freeCells[i].index = i;
            // Free cell and tableau ids count up from FREEA and TABLEAU1. tableauView reads
            // tableaus[pileId - 1], so it relies on TABLEAU1 being 1.
            freeCells[i].pileId = Pile.FREEA + i;
            addView(freeCells[i]);
        }
        for (int i = 0; i < tableaus.length; i++) {
            tableaus[i] = new PileView(context);
            tableaus[i].index = i;
            tableaus[i].pileId = Pile.TABLEAU1 + i;
            addView(tableaus[i]);
        }
        stock = new PileView(context);
        stock.pileId = Pile.STOCK;
        addView(stock);

        initCards(context);
        // One list for each pile id from 0 through Pile.LAST inclusive, so pileCards can index by
        // id directly.
        for (int i = 0; i <= Pile.LAST; i++) {
            cardPiles.add(new ArrayList<>());
        }
        dealNumberLabel = new TextView(context);
        dealNumberLabel.setGravity(Gravity.LEFT);
        dealNumberLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        dealNumberLabel.setTextColor(Color.WHITE);
        addView(dealNumberLabel);

        // Added last so it draws above every card while a hint is shown.
        dimView = new View(context);
        dimView.setVisibility(View.INVISIBLE);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0.0f);
        addView(dimView);
    }

    /**
     * Adds one CardView per card after the pile views, so the cards draw above the placeholders.
     */
    private void initCards(Context context) {
        for (Card card : Card.getAll()) {
            CardView cardView = new CardView(context, card);
            allCards.add(cardView);
            addView(cardView);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions are recomputed only when the bounds change. Code that needs a fresh layout at
        // unchanged bounds calls layoutCurrent instead.
        if (!changed) return;
        layoutAll(l, t, r, b);
    }

    void layoutCurrent() {
        layoutAll(getLeft(), getTop(), getRight(), getBottom());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered size whatever the spec mode. A wider-than-tall size selects the
        // landscape sizing, so 1920x1080 goes to computeLandscapeSizes and 1080x1920 to
        // computePortraitSizes.
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        if (dimView != null) dimView.measure(widthMeasureSpec, heightMeasureSpec);
        // A fixed width, so a longer number needs no new layout.
        dealNumberLabel.measure(MeasureSpec.makeMeasureSpec(w / 2, MeasureSpec.EXACTLY),
                MeasureSpec.UNSPECIFIED);

        if (w > h) {
            computeLandscapeSizes(w, h);
        } else {
            computePortraitSizes(w);
        }

        // Pile views and cards are measured only after cardWidth and cardHeight have been
        // recomputed above, and all of them get exactly one card's size.
        measurePiles();
        measureCards();
    }

    private void measureCards() {
        for (CardView cv : allCards) {
            cv.measure(
                    MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY)
            );
        }
    }

    private void measurePiles() {
        for (PileView pileView : foundations) {
            pileView.measure(
                    MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY)
            );
        }
        for (PileView freeCell : freeCells) {
            freeCell.measure(
                    MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY)
            );
        }
        for (PileView tableau : tableaus) {
            tableau.measure(
                    MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY)
            );
        }
        stock.measure(
                MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY)
        );
    }

    /**
     * Moves every card view from every other pile onto the end of the stock list, face down and
     * visible, and empties those lists. The stock's own cards stay at the front.
     */
    private void gatherCardsToStock() {
        final List<CardView> stockCards = pileCards(Pile.STOCK);
        for (int pileId = Pile.FIRST; pileId <= Pile.LAST; pileId++) {
            if (pileId == Pile.STOCK) continue;
            final List<CardView> cards = pileCards(pileId);
            for (CardView card : cards) {
                card.setFaceUp(false);
                card.setVisibility(View.VISIBLE);
            }
            stockCards.addAll(cards);
            cards.clear();
        }
    }

    private void setFoundationBackgrounds() {
        for (PileView foundation : foundations) {
            foundation.setPileBackground(R.drawable.ace_short);
        }
    }

    /**
     * Returns true when a PopupWindow was dismissed. modalPopup itself is cleared later by the
     * dismiss listener, not here.
     */
    boolean dismissModalPopup() {
        if (modalPopup != null && modalPopup instanceof PopupWindow) {
            ((PopupWindow) modalPopup).dismiss();
            return true;
        }
        return false;
    }

    /**
     * Like the other refresh helpers, a null list places the cards at once and a non-null list
     * only receives animators, which the caller must play.
     */
    private void refreshFreeCell(PileView freeCell, List<Animator> animations) {
        collectPileAnimations(freeCell, animations);
    }

    private void refreshFreeCells(List<Animator> animations) {
        for (PileView freeCell : freeCells) {
            refreshFreeCell(freeCell, animations);
        }
    }

    private void refreshFreeCells() {
        refreshFreeCells(null);
    }

    private void refreshFoundations() {
        refreshFoundations(null);
    }

    private void refreshFoundations(List<Animator> animations) {
        for (PileView foundation : foundations) {
            collectPileAnimations(foundation, animations);
        }
    }

    private void refreshTableaus() {
        for (PileView tableau : tableaus) {
            refreshPileLayout(tableau, null);
        }
    }

    /**
     * Clears leftover transforms and alpha, for example after fadeOutCards, then rebuilds every
     * pile's view list from currentDeal. Positions are not touched here.
     */
    private void refreshAllCards() {
        for (CardView cv : allCards) {
            cv.resetTransforms();
            cv.setAlpha(1.0f);
        }
        for (int pile = Pile.FIRST; pile <= Pile.LAST; pile++) {
            refreshPile(pile);
        }
    }

    /**
     * Only sends cards back to their stored home spots. resetLayout also runs layoutAll again at
     * the current bounds.
     */
    void resetAndRefresh() {
        resetCardStates();
    }

    void resetLayout() {
        resetCardStates();
        layoutCurrent();
    }

    private void resetCardStates() {
        for (CardView cv : allCards) {
            cv.returnHome();
        }
    }

    /**
     * Stacks every stock card exactly on the stock placeholder, with no fan offset.
     */
    private void refreshStock() {
        for (CardView cv : pileCards(Pile.STOCK)) {
            cv.placeOn(stock);
        }
    }

    /** Moves the cards of the given pile of the current deal from the stock onto that pile. */
    final void layoutPileCards(int pileId) {
        final Pile layoutPile = currentDeal.piles[pileId];
        final List<CardView> stockCards = pileCards(Pile.STOCK);
        final List<CardView> pileCards = pileCards(pileId);
        // Down cards come in blocked and up cards free, each brought to front in deal order so
        // later cards draw on top. A card that is not in the stock list is skipped and removed
        // from nothing.
        for (Card card : layoutPile.down) {
            final int idx = indexOfCard(stockCards, card);
            if (idx >= 0) {
                final CardView cardView = stockCards.get(idx);
                cardView.setBlocked(true);
                cardView.bringToFront();
                pileCards.add(cardView);
                stockCards.remove(idx);
            }
        }
        for (Card card : layoutPile.up) {
            final int idx = indexOfCard(stockCards, card);
            if (idx >= 0) {
                final CardView cardView = stockCards.get(idx);
                cardView.setBlocked(false);
                cardView.bringToFront();
                pileCards.add(cardView);
                stockCards.remove(idx);
            }

        }
    }

    /**
     * Goes through tableauView, so pileId must be a tableau id.
     */
    final void refreshPileCards(int pileId, List<Animator> animations) {
        refreshPileLayout(tableauView(pileId), animations);
    }

    /**
     * Stacks the cards downward from the pile's top, one cardOffset apart. For example, with a top
     * of 300 and an offset of 40 the cards land at 300, 340 and 380. A null list lays them out at
     * once; otherwise animators are added.
     */
    private void refreshPileLayout(PileView pile, List<Animator> animations) {
        final List<CardView> cards = pileCards(pile.pileId);
        int dy = pile.getTop();
        final int offset = cardOffset(pile.pileId);
        for (CardView cv : cards) {
            final int left = pile.getLeft();
            if (animations == null) {
                cv.layoutAt(left, dy, pile.getWidth(), pile.getHeight());
            } else {
                cv.animateTo(left, dy, animations);
            }
            dy += offset;
        }
    }

    /**
     * Rebuilds this pile's view list from the deal, every card face up, with down cards blocked
     * and up cards free, then updates the placeholder.
     */
    private void refreshPile(int pileId) {
        final Pile pile = currentDeal.getPile(pileId);
        final List<CardView> cards = pileCards(pileId);
        cards.clear();
        for (Card card : pile.down) {
            final CardView cv = cardViewOf(card);
            cv.setFaceUp(true);
            cv.setBlocked(true);
            cards.add(cv);
            cv.bringToFront();
        }
        for (Card card : pile.up) {
            final CardView cv = cardViewOf(card);
            cv.setFaceUp(true);
            cv.setBlocked(false);
            cards.add(cv);
            cv.bringToFront();
        }
        updatePileVisibility(pileId);
    }

    private CardView cardViewOf(Card card) {
        return allCards.get(card.getIndex());
    }

    /**
     * Spreads a tableau so its last card still fits above the usable bottom, but never more than
     * cardOffsetRatio of a card height. Landscape uses the full height; portrait also leaves out
     * the bottom margin. For example, with a max offset of 50, vh 1800, a tableau top of 400 and a
     * pile height of 200, 11 cards give min(50, 1200/10) = 50, while 31 cards give 1200/30 = 40.
     * Every pile is measured against tableaus[0].
     */
    private int cardOffset(int pileId) {
        final int pileHeight = tableaus[0].getHeight();
        final int maxOffset = (int)(pileHeight * Dimens.cardOffsetRatio);
        final int size = pileCards(pileId).size();
        if (size <= 1) return maxOffset;
        final int vh = getWidth() > getHeight() ? getHeight() : getHeight() - Dimens.bottomMargin;
        return Math.min(maxOffset, (vh - tableaus[0].getTop() - pileHeight) / (size - 1));
    }

    /**
     * Returns the live list. Callers add and remove views in it directly, and it must stay in step
     * with the deal.
     */
    final List<CardView> pileCards(int pileId) {
        return cardPiles.get(pileId);
    }

    /**
     * Unbinds every foundation slot and clears card transforms, then replays the deal animation
     * from the stock.
     */
    void restartGame(Animator.AnimatorListener listener) {
        for (PileView fp : foundations) {
            fp.pileId = 0;
        }
        resetCardViews();
        dealCards(listener);
    }

    private void resetCardViews() {
        for (CardView cv : allCards) cv.resetTransforms();
    }

    /**
     * Unbound slots (pileId 0) are skipped, because no pile's cards belong to them.
     */
    private void collectPileAnimations(PileView pv, List<Animator> animations) {
        final int pileId = pv.pileId;
        if (pileId == 0) return;
        List<CardView> cards = pileCards(pileId);
        for (CardView cv : cards) {
            if (animations == null) {
                cv.placeOn(pv);
            } else {
                cv.animateOnto(pv, animations);
            }
        }
    }

    /**
     * Only one popup is tracked; setting a new one replaces the reference to the old one.
     */
    void setModalPopup(ListPopupWindow popup) {
        this.modalPopup = popup;
        popup.setOnDismissListener(createDismissListener(popup));
    }

    void setModalPopup(PopupWindow popup) {
        this.modalPopup = popup;
        popup.setOnDismissListener(createDismissListener(popup));
    }

    GameState getGameState() {
        return getMainActivity().getGameState();
    }

    MainActivity getMainActivity() {
        return (MainActivity) getContext();
    }

    /**
     * The popup given here is captured so that a later dismissal cannot clear a newer popup.
     * modalPopup is cleared 100 ms after dismissal, so touches stay blocked for that long.
     */
    private PopupWindow.OnDismissListener createDismissListener(final Object popup) {
        return new PopupWindow.OnDismissListener() {

            private void clearModal(Object popup) {
                if (modalPopup == popup) modalPopup = null;
            }

            @Override
            public void onDismiss() {
                Log.v("FreeCell", "Popup dismiss " + modalPopup);
                getMainActivity().updateOrientation();
                getMainActivity().scheduleSystemUiRefresh();
                getMainActivity().handler.postDelayed(() -> clearModal(popup), 100);
            }
        };
    }

    /**
     * Places the pile views for the viewport's orientation, then snaps every card to its pile
     * without animation, using the sizes set by onMeasure.
     */
    private void layoutAll(int viewportLeft, int viewportTop, int viewportRight, int viewportBottom) {
        final int w = viewportRight - viewportLeft;
        final int h = viewportBottom - viewportTop;
        if (w > h) {
            layoutWide(w, h);
        } else {
            layoutTall(w, h);
        }
        refreshStock();
        refreshFoundations();
        refreshFreeCells();
        refreshTableaus();
        setFoundationBackgrounds();
        // The deal number sits at the bottom left, just above the tool bar.
        final int labelTop = h - Dimens.bottomMargin - dealNumberLabel.getMeasuredHeight();
        dealNumberLabel.layout(Dimens.sideMargin, labelTop,
                Dimens.sideMargin + dealNumberLabel.getMeasuredWidth(), h - Dimens.bottomMargin);
        dimView.layout(0, 0, viewportRight, viewportBottom);
    }


    /**
     * Landscape layout: foundations and free cells form blocks on either side, stacked in one
     * column or a 2x2 grid according to Dimens.cellColumns. The tableau row sits between them at
     * the top margin, and the stock is centred near the bottom.
     */
    private void layoutWide(int w, int h) {
        final int totalHeight = h - Dimens.bottomMargin - Dimens.topMargin;
        final int columns = Dimens.cellColumns;
        int cellSpacing = Dimens.maxCardWidth / 10;
        final int totalColumnsWidth = columns * cardWidth + (columns - 1) * Dimens.pileSpacing;
        final int tableauWidth = cardWidth * 8 + Dimens.pileSpacing * 7;
        // Half of the width left after both cell blocks, the tableau row and one base gap on each
        // side of the tableau.
        int sideSpace = (w - (totalColumnsWidth * 2 + tableauWidth + cellSpacing * 2)) / 2;

        // Move spare side space into the gaps beside the tableau, up to three times the base spacing
        int gap = cellSpacing;
        // Each step moves one pixel from each side margin into each gap, so the total width stays
        // the same. For example, starting from sideSpace 25 and cellSpacing 10, the loop stops at
        // sideSpace 17 and gap 18. The gap never grows past 30 in that case.
        while (sideSpace > gap && gap < cellSpacing * 3) {
            sideSpace--;
            gap++;
        }
        if (columns == 1) {
            // With one column, the four stacked cells share the height left after four cards,
            // capped at gap. For example, 840 of height and 200-pixel cards give min(40, gap).
            cellSpacing = Math.min((totalHeight - cardHeight * 4) / 4, gap);
        }

        final int top = Dimens.topMargin;
        final int foundationLeft;
        final int freeCellLeft;

        if (getGameState().leftHanded) {
            // Foundations right, free cells left
            foundationLeft = w - sideSpace - totalColumnsWidth;
            freeCellLeft = sideSpace;
        } else {
            // Foundations left, free cells right
            freeCellLeft = w - sideSpace - totalColumnsWidth;
            foundationLeft = sideSpace;
        }

        if (columns == 1) {
            layoutColumn(foundations, cardWidth, cardHeight, foundationLeft, top, cellSpacing);
            layoutColumn(freeCells, cardWidth, cardHeight, freeCellLeft, top, cellSpacing);
        } else {
            layoutGrid(foundations, cardWidth, cardHeight, foundationLeft, top, cellSpacing);
            layoutGrid(freeCells, cardWidth, cardHeight, freeCellLeft, top, cellSpacing);
        }

        // The tableau starts one gap past the right edge of foundations[1], the right column of
        // the grid or the single column itself. In left-handed layout it ends one gap before the
        // foundations' left edge.
        int tableauLeft = getGameState().leftHanded ?
                foundations[0].getLeft() - gap - tableauWidth :
                foundations[1].getRight() + gap;
        for (PileView tableau : tableaus) {
            tableau.layout(tableauLeft, top, tableauLeft + cardWidth, top + cardHeight);
            tableauLeft += cardWidth + Dimens.pileSpacing;
        }

        // Centred horizontally, 5 dp above the bottom margin.
        final int stockLeft = (w - cardWidth) / 2;
        final int stockTop = h - Dimens.bottomMargin - cardHeight - Dimens.dpToPx(5);
        stock.layout(stockLeft, stockTop, stockLeft + cardWidth, stockTop + cardHeight);
    }

    /**
     * Portrait layout: foundations and free cells share a top row, lined up with the left and
     * right ends of the tableau row, and the tableaus sit below. The left-handed setting swaps the
     * two blocks.
     */
    private void layoutTall(int w, int h) {
        int tableauWidth = 8 * cardWidth + 7 * Dimens.tableauSpacing;
        int startX = (w - tableauWidth) / 2;
        final int rowTop = Dimens.portraitTop;
        final int topRowHeight = cardHeight;
        if (getGameState().leftHanded) {
            layoutRow(freeCells, cardWidth, topRowHeight, startX, rowTop);
            int foundationLeft = w - startX - 4 * cardWidth - 3 * Dimens.pileSpacing;
            layoutRow(foundations, cardWidth, topRowHeight, foundationLeft, rowTop);
        } else {
            layoutRow(foundations, cardWidth, topRowHeight, startX, rowTop);
            int freeCellLeft = w - startX - 4 * cardWidth - 3 * Dimens.pileSpacing;
            layoutRow(freeCells, cardWidth, topRowHeight, freeCellLeft, rowTop);
        }
        // The gap below the top row is 30% of a card height, so a 180-pixel card gives 54 pixels.
        int tableauTop = foundations[0].getBottom() + (int)Math.round(cardHeight * 0.3);

        for (PileView tableau : tableaus) {
            tableau.layout(startX, tableauTop, startX + cardWidth, tableauTop + cardHeight);
            startX += cardWidth + Dimens.tableauSpacing;
        }

        final int stockLeft = (w - cardWidth) / 2;
        final int stockTop = h - Dimens.bottomMargin - cardHeight - Dimens.dpToPx(5);
        stock.layout(stockLeft, stockTop, stockLeft + cardWidth, stockTop + cardHeight);

    }

    /**
     * Fits 2 × columns cell columns plus 8 tableau columns across the width. In single-column mode
     * the width is also capped so that four stacked cards fit in the height, less 24 pixels. For
     * example, hDelta 2000, pileSpacing 10, cellSpacing 20 and two columns give (2000 − 20 − 70 −
     * 40) / 12 = 155 before the cap.
     */
    private void computeLandscapeSizes(int w, int h) {
        // Vertical space left after the vertical margins
        int vDelta = h - Dimens.bottomMargin - Dimens.topMargin;
        final int columns = Dimens.cellColumns;

        int tarW;
        if (columns == 1) {
            vDelta -= 24;
            // vDelta / 4 is integer division before the comparison with maxCardHeight.
            final double maxHeight = Math.min(vDelta / 4, Dimens.maxCardHeight);
            tarW = (int) (maxHeight / Dimens.cardAspect);
        } else {
            tarW = Dimens.maxCardWidth;
        }

        final int cellSpacing = Dimens.maxCardWidth / 10;
        // Horizontal space left after the horizontal margins
        int hDelta = w - Dimens.sideMargin * 2;
        int colSpace = Dimens.pileSpacing;
        // The rest is divided into (2 * columns + 8) card columns of equal width
        cardWidth = (hDelta - (columns - 1) * 2 * colSpace - colSpace * 7 - cellSpacing * 2) / (columns * 2 + 8);
        cardWidth = Math.min(cardWidth, tarW);
        // Rounds down to a multiple of 5, so 157 becomes 155, and the height then follows from the
        // aspect ratio.
        cardWidth = cardWidth / 5 * 5;
        cardHeight = (int) (cardWidth * Dimens.cardAspect);
    }

    /**
     * Portrait sizing fits the eight tableau columns and their seven gaps across the width. For
     * example, hDelta 1040 with a spacing of 8 gives (1040 − 56) / 8 = 123, which rounds down to
     * 120.
     */
    private void computePortraitSizes(int w) {
        // Horizontal space left after the horizontal margins
        int hDelta = w - Dimens.sideMargin * 2;
        int tarW = Dimens.maxCardWidth;
        int colWgt = Pile.tableaus.length;
        int colSpace = Dimens.tableauSpacing;
        cardWidth = (hDelta - (colWgt - 1) * colSpace) / colWgt;
        cardWidth = Math.min(cardWidth, tarW);
        cardWidth = cardWidth / 5 * 5;
        cardHeight = (int) (cardWidth * Dimens.cardAspect);
    }

    /**
     * Places the views left to right, one pileSpacing apart.
     */
    private void layoutRow(PileView[] views, int w, int h, int x, int y) {
        for (PileView tableau : views) {
            tableau.layout(x, y, x + w, y + h);
            x += w + Dimens.pileSpacing;
        }
    }

    /**
     * Places the views top to bottom, ySpread apart.
     */
    private void layoutColumn(PileView[] views, int w, int h, int x, int y, int ySpread) {
        for (PileView tableau : views) {
            tableau.layout(x, y, x + w, y + h);
            y += h + ySpread;
        }
    }

    /**
     * Fills a 2x2 grid in reading order: views 0 and 1 on top, 2 and 3 below. The rows are spread
     * apart and the columns pileSpacing apart, so the array needs at least four views.
     */
    private void layoutGrid(PileView[] views, int w, int h, int x, int y, int spread) {
        views[0].layout(x, y, x + w, y + h);
        views[1].layout(x + w + Dimens.pileSpacing, y, x + w + Dimens.pileSpacing + w, y + h);
        views[2].layout(x, y + h + spread, x + w, y + h + spread + h);
        views[3].layout(x + w + Dimens.pileSpacing, y + h + spread, x + w + Dimens.pileSpacing + w, y + h + spread + h);
    }


    /**
     * Counts the given pile ids whose view lists are empty.
     */
    private int countEmpty(int[] piles) {
        int emptyCells = 0;
        for (int id : piles) {
            if (pileCards(id).isEmpty()) {
                emptyCells++;
            }
        }
        return emptyCells;
    }

    private int emptyTableauCount() {
        return countEmpty(Pile.tableaus);
    }

    private int emptyFreeCellCount() {
        return countEmpty(Pile.freeCells);
    }

    /**
     * The largest run that can move at once, (empty free cells + 1) × 2^(empty tableaus −
     * destTableauCount). With 2 empty free cells and 1 empty tableau, that is 6 onto a non-empty
     * pile and 3 onto the empty pile itself, which may not count as a helper.
     */
    private int maxStackSize(int destTableauCount) {
        return (int)((emptyFreeCellCount() + 1) * Math.pow(2, emptyTableauCount() - destTableauCount));
    }

    /**
     * Returns null when no slot is bound to that foundation pile.
     */
    private PileView foundationView(int pileId) {
        for (PileView foundation : foundations) {
            if (foundation.pileId == pileId) return foundation;
        }
        return null;
    }

    private PileView freeCellView(int pileId) {
        for (PileView freeCell : freeCells) {
            if (freeCell.pileId == pileId) {
                return freeCell;
            }
        }
        return null;
    }

    private PileView tableauView(int pileId) {
        return tableaus[pileId - 1];
    }

    /**
     * Swallows all touches while a popup is tracked. ACTION_POINTER_UP also ends the gesture, and
     * CANCEL is the only case that returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (modalPopup != null) {
            Log.i("FreeCell", "onTouchEvent: modalPopup != null");
            return true;
        }
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                onTouchDown(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                onTouchDrag(event);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                onTouchUp(event);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                Log.i("FreeCell", "Action was CANCEL");
                resetTouchState();
                return false;
            }
            case MotionEvent.ACTION_OUTSIDE: {
                Log.i("FreeCell", "Movement occurred outside bounds " +
                        "of current screen element");
                resetTouchState();
                break;
            }
        }
        return true;
    }

    void onTapEmpty(float x, float y) {
    }

    void pause() {
        paused = true;
    }

    void unpause() {
        paused = false;
    }

    /**
     * Binds without the deal animation. Cards are placed at once if the view already has a height.
     */
    void setCurrentDeal(final Deal deal) {
        bindDeal(deal, false, null);
    }

    private void resetTouchState() {
        activePointerId = -1;
        this.touchDownX = 0;
        this.touchDownY = 0;
        this.touchedPile = 0;
        this.touchedIndex = 0;
        this.touchedCard = null;
    }

    /**
     * Unbinds the first slot showing this foundation pile, both on the view and in the deal's
     * foundationMap.
     */
    private void clearFoundation(int pileId) {
        for (PileView foundation : foundations) {
            if (foundation.pileId == pileId) {
                clearPileRef(foundation);
                break;
            }
        }
    }

    private void clearPileRef(PileView pv) {
        pv.pileId = 0;
        currentDeal.clearFoundationMap(pv.index);
    }

    /**
     * Linear search by Card.equals. Returns -1 when the card is absent.
     */
    private int indexOfCard(List<CardView> cards, Card card) {
        int i = 0;
        for (CardView cv : cards) {
            if (cv.card.equals(card)) return i;
            i++;
        }
        return -1;
    }

    /**
     * The deal decides whether the lowest card of the run may go onto destPileId. For runs longer
     * than one card the length is checked against maxStackSize, where an empty destination counts
     * itself out. For example, 4 cards onto a non-empty pile with 1 empty free cell and no empty
     * tableau exceeds 2, so the notice shows and nothing moves.
     */
    private boolean tryMoveStack(int pileId, int idx, int destPileId) {
        final List<CardView> cardViews = pileCards(pileId);
        if (idx < 0 || idx >= cardViews.size()) return false;
        final CardView topCardView = cardViews.get(idx);
        if (!currentDeal.canPlaceOn(topCardView.card, destPileId)) return false;
        final boolean tableauHasCards = !pileCards(destPileId).isEmpty();
        final int moveCount = cardViews.size() - idx;
        // Only show the "not enough spots" warning if a multi card stack was moved
        if (moveCount > 1) {
            if (moveCount > maxStackSize(tableauHasCards ? 0 : 1)) {
                showNotEnoughSpotsMessage();
                return false;
            }
        }
        moveStackToTableau(pileId, moveCount, destPileId);
        return true;
    }

    /**
     * These try helpers each test only the pile's top card against the destination through the
     * deal, then make the matching move and return true. Otherwise nothing changes.
     */
    private boolean tryMoveFromTableauToFoundation(int pileId, int destPileId) {
        CardView cardView = topCardView(pileId);
        if (currentDeal.canPlaceOn(cardView.card, destPileId)) {
            moveFromTableauToFoundation(pileId, destPileId);
            return true;
        }
        return false;
    }

    private boolean tryMoveFromFreeCellToTableau(int pileId, int destPileId) {
        CardView cardView = topCardView(pileId);
        if (currentDeal.canPlaceOn(cardView.card, destPileId)) {
            moveFromFreeCellToTableau(pileId, destPileId);
            return true;
        }
        return false;
    }

    private boolean tryMoveToFoundation(int pileId, int foundationPile) {
        CardView cardView = topCardView(pileId);
        if (currentDeal.canPlaceOn(cardView.card, foundationPile)) {
            moveToFoundation(pileId, foundationPile);
            return true;
        }
        return false;
    }

    private boolean tryMoveToFreeCell(int pileId, int freeCellPile) {
        CardView cardView = topCardView(pileId);
        if (currentDeal.canPlaceOn(cardView.card, freeCellPile)) {
            moveToFreeCell(pileId, freeCellPile);
            return true;
        }
        return false;
    }

    /**
     * Null for an empty pile.
     */
    private CardView topCardView(int pileId) {
        final List<CardView> cards = pileCards(pileId);
        return cards.isEmpty() ? null : cards.get(cards.size() - 1);
    }

    boolean isDimVisible() {
        return dimView.getVisibility() == View.VISIBLE;
    }

    /**
     * Scans the piles from Pile.FIRST to Pile.LAST, and each pile from its top card down, so the
     * card drawn highest wins and the first hit ends the search. Only tableau and free cell cards
     * can become movable; any other hit sets only touchedCard. touchedPile must already be 0,
     * which onTouchDown ensures.
     */
    private void findTouchedCard(float fx, float fy) {
        final Rect headRect = new Rect();
        for (int pileId = Pile.FIRST; pileId <= Pile.LAST; pileId++) {
            final List<CardView> cards = pileCards(pileId);
            for (int cardIndex = cards.size() - 1; cardIndex >= 0; cardIndex--) {
                final CardView cv = cards.get(cardIndex);
                final boolean hit;
                if (cardIndex == 0 && Pile.isTableau(pileId)) {
                    // The first card of a tableau also reacts a little above itself
                    cv.getHitRect(headRect);
                    // A 200-pixel-high card gets 40 extra pixels above its top.
                    int overlap = headRect.height() / 5;
                    headRect.top -= overlap;
                    hit = headRect.contains((int)fx, (int)fy);
                } else {
                    hit = cv.containsPoint(fx, fy);
                }
                if (hit) {
                    boolean found = false;
                    if (Pile.isTableau(pileId)) {
                        if (cv.isBlocked()) {
                            // A blocked card hands the touch to the card lying on it if that one is free
                            if (cardIndex < cards.size() - 1 && !cards.get(cardIndex + 1).isBlocked()) {
                                touchedPile = pileId;
                                touchedIndex = cardIndex + 1;
                                found = true;
                            }
                        } else {
                            touchedPile = pileId;
                            touchedIndex = cardIndex;
                            found = true;
                        }
                    } else if (Pile.isFreeCell(pileId)) {
                        touchedPile = pileId;
                        touchedIndex = cardIndex;
                        found = true;
                    }
                    if (found) {
                        // The touched card is the one that will be dragged, not necessarily the one hit
                        touchedCard = cards.get(touchedIndex);
                        Log.d("FreeCell", "card touched: " + cv.card.toString());
                    } else {
                        // Storing the card hit, even though it cannot move, keeps onTouchUp from
                        // treating the tap as a tap on empty board.
                        touchedCard = cv;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Moves the touched card and all cards above it by the finger's offset from the down point,
     * starting from their home spots, so the run follows the finger as one block. Won deals and
     * pointers other than index 0 are ignored.
     */
    private void onTouchDrag(MotionEvent event) {
        if (activePointerId == -1) {
            // ignore if the touch state was reset
            return;
        }
        if (currentDeal.isWon()) return;
        if (touchedPile == 0) return;
        final int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex != 0) return; // if the pointer index is not the primary pointer
        final float eventX = event.getX(pointerIndex);
        final float eventY = event.getY(pointerIndex);
        final float dx = eventX - touchDownX;
        final float dy = eventY - touchDownY;
        final List<CardView> pileCards = pileCards(touchedPile);
        for (int i = touchedIndex; i < pileCards.size(); i++) {
            CardView cv = pileCards.get(i);
            float cx = cv.homeX + dx;
            float cy = cv.homeY + dy;
            cv.setX(cx);
            cv.setY(cy);
        }
    }

    boolean hasModalPopup() {
        return modalPopup != null;
    }

    /** Called on touch up. A short tap tries an automatic move of the touched cards,
     * a drag tries to drop them on the pile under the finger, otherwise they return home. */
    void onTouchUp(MotionEvent event) {
        if (activePointerId == -1) {
            resetTouchState();
            return;
        }
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex != 0) {
            resetTouchState();
            return;
        }
        float upX = event.getX(pointerIndex);
        float upY = event.getY(pointerIndex);

        float dx = Math.abs(upX - touchDownX);
        float dy = Math.abs(upY - touchDownY);
        final long downTime = event.getDownTime();
        final long eventTime = event.getEventTime();
        final long elapsedTime = eventTime - downTime;
        Log.i("FreeCell", "pan took " + elapsedTime + "ms, dx=" + dx + ", dy=" + dy + ", slop=" + touchSlop);

        boolean isClick = false;
        // && binds tighter than ||, so a touch is a tap either when it moved at most 1 pixel on
        // both axes, however long it took, or when it stayed within the slop and lasted under 200
        // ms. For example, dx 5 with a slop of 8 after 300 ms is a drag.
        if (dx <= 1 && dy <= 1 || (dx <= touchSlop && dy <= touchSlop) && elapsedTime < 200) {
            isClick = true;
        }
        if (touchedPile != 0 && !currentDeal.isWon()) {
            List<CardView> touchedCards = pileCards(touchedPile);
            if (touchedIndex < touchedCards.size()) {
                if (isClick) {
                    // Cards go home before the automatic move, so a failed move shakes them from
                    // their normal spots.
                    for (int i = touchedIndex; i < touchedCards.size(); i++) {
                        touchedCards.get(i).returnHome();
                    }
                    autoMoveCard(touchedPile, touchedIndex);
                } else {
                    // A drop that fails animates the run back to its home spots over animDuration.
                    if (!handleDropOnPile(touchedPile, touchedIndex, upX, upY)) {
                        final List<Animator> animations = new ArrayList<>();
                        for (int i = touchedIndex; i < touchedCards.size(); i++) {
                            CardView cv = touchedCards.get(i);
                            animations.add(ObjectAnimator.ofFloat(cv, View.X, cv.homeX));
                            animations.add(ObjectAnimator.ofFloat(cv, View.Y, cv.homeY));
                        }
                        if (!animations.isEmpty()) {
                            playAnimations(animations);
                        }
                    }

                }
            }
        } else if (isClick && touchedCard == null) {
            onTapEmpty(upX, upY);
        }
        resetTouchState();
    }

    void onMoveRecorded(Move move) {
    }

    /**
     * Only free cell and tableau sources can be dropped; any other pile returns false.
     */
    private boolean handleDropOnPile(int pileId, int startIndex, float touchedX, float touchedY) {
        if (Pile.isFreeCell(pileId)) {
            return dropOnFreeCell(pileId, touchedX, touchedY);
        } else if (Pile.isTableau(pileId)) {
            return dropOnTableau(pileId, startIndex, touchedX, touchedY);
        }
        return false;
    }

    /**
     * Tries, in order: a foundation under the finger, then the tableau columns by their exact
     * width, then the widened hit areas. The first legal target wins.
     */
    private boolean dropOnFreeCell(int pileId, float touchedX, float touchedY) {
        // dragging from free cell
        PileView foundationView = findFoundationAt(touchedX, touchedY);
        if (foundationView != null) {
            // an ace claims an unassigned foundation
            final CardView topCardView = topCardView(pileId);
            // An ace dropped on an unbound slot first binds it to the pile id its getFoundation
            // returns. A non-ace on an unbound slot falls through to the tableau tests.
            if (topCardView.card.rank == 1) {
                if (foundationView.pileId == 0) {
                    assignPile(foundationView, topCardView.getFoundation());
                }
            }
            if (foundationView.pileId != 0) {
                return tryMoveToFoundation(pileId, foundationView.pileId);
            }
        }
        // Test dropping within the column of a tableau
        for (int tableauPileId : Pile.tableaus) {
            if (tableauPileId == pileId) continue;
            final Rect hitRect = strictHitRect(tableauPileId);
            if (hitRect.contains((int) touchedX, (int) touchedY)) {
                if (tryMoveFromFreeCellToTableau(pileId, tableauPileId)) return true;
            }
        }
        // Test dropping near a tableau
        for (int tableauPileId : Pile.tableaus) {
            if (tableauPileId == pileId) continue;
            final Rect hitRect = hitRect(tableauPileId);
            if (hitRect.contains((int) touchedX, (int) touchedY)) {
                if (tryMoveFromFreeCellToTableau(pileId, tableauPileId)) return true;
            }
        }
        return false;
    }

    /**
     * A single card may go to a foundation or a free cell under the finger, while runs only go to
     * tableaus. Tableaus are tried by exact column first, then by the widened rectangle, each in
     * tableau order.
     */
    private boolean dropOnTableau(int pileId, int idx, float x, float y) {
        List<CardView> touchedCards = pileCards(pileId);
        final int moveCount = touchedCards.size() - idx;
        boolean singleCard = moveCount == 1;
        if (singleCard) {
            PileView foundationView = findFoundationAt(x, y);
            if (foundationView != null) {
                final CardView topCardView = topCardView(pileId);
                if (topCardView.card.rank == 1) {
                    if (foundationView.pileId == 0) {
                        assignPile(foundationView, topCardView.getFoundation());
                    }
                }
                if (foundationView.pileId != 0) {
                    return tryMoveFromTableauToFoundation(pileId, foundationView.pileId);
                }
            }
            PileView freeCellView = findFreeCellAt(x, y);
            if (freeCellView != null) {
                // A drop on a free cell returns its result directly and never falls through to the
                // tableau tests.
                return tryMoveToFreeCell(pileId, freeCellView.pileId);
            }
        }
        for (int destPileId : Pile.tableaus) {
            if (destPileId == pileId) continue;
            final Rect hitRect = strictHitRect(destPileId);
            if (hitRect.contains((int) x, (int) y)) {
                if (tryMoveStack(pileId, idx, destPileId)) {
                    return true;
                }
            }
        }
        for (int destPile : Pile.tableaus) {
            if (destPile == pileId) continue;
            final Rect hitRect = hitRect(destPile);
            if (hitRect.contains((int) x, (int) y)) {
                if (tryMoveStack(pileId, idx, destPile)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: with cardHeight 200, pileSpacing 10, a pile top of 400 and a top card whose homeY
     * is 600, the rectangle runs from 190 to 1010 vertically.
     */
    private Rect hitRect(int pileId) {
        final PileView tv = tableauView(pileId);
        final CardView cardView = topCardView(pileId);
        // Reaches a card height plus spacing above the pile and below its last card,
        // and a third of a card to each side
        final int top = tv.getTop() - cardHeight - Dimens.pileSpacing;
        final int bottom = (cardView == null ? tv.getBottom() : (int) cardView.homeY + cardHeight)
                + cardHeight + Dimens.pileSpacing;

        return new Rect(tv.getLeft() - cardWidth / 3,
                top,
                tv.getRight() + cardWidth / 3,
                bottom);
    }

    /**
     * Same vertical reach as hitRect, but only as wide as the pile, so the tableau directly under
     * the finger is preferred.
     */
    private Rect strictHitRect(int pileId) {
        final PileView tv = tableauView(pileId);
        final CardView cardView = topCardView(pileId);
        // Reaches a card height plus spacing above the pile and below its last card
        final int top = tv.getTop() - cardHeight - Dimens.pileSpacing;
        final int bottom = (cardView == null ? tv.getBottom() : (int) cardView.homeY + cardHeight)
                + cardHeight + Dimens.pileSpacing;

        return new Rect(tv.getLeft(),
                top,
                tv.getRight(),
                bottom);
    }

    private PileView findFreeCellAt(float touchedX, float touchedY) {
        for (PileView pileView : freeCells) {
            if (pileView.containsPoint(touchedX, touchedY)) {
                return pileView;
            }
        }
        return null;
    }

    private PileView findFoundationAt(float touchedX, float touchedY) {
        for (PileView pileView : foundations) {
            if (pileView.containsPoint(touchedX, touchedY)) {
                return pileView;
            }
        }
        return null;
    }

    /**
     * Returns the first unbound foundation slot, or null.
     */
    private PileView findEmptyFoundation() {
        for (PileView pileView : foundations) {
            if (pileView.pileId == 0) {
                return pileView;
            }
        }
        return null;
    }

    /**
     * Returns the first free cell with no card, or 0 when all are full. This relies on free cell
     * ids never being 0.
     */
    private int findEmptyFreeCell() {
        for (PileView freeCell : freeCells) {
            if (pileCards(freeCell.pileId).isEmpty()) {
                return freeCell.pileId;
            }
        }
        return 0;
    }

    /**
     * Keeps the slot view and the deal's foundationMap in agreement. applyFoundationPileBindings
     * reads the map back when a deal is bound.
     */
    private void assignPile(PileView pv, int pileId) {
        pv.pileId = pileId;
        currentDeal.setFoundationMap(pv.index, pileId);
    }

    void onGameWon() {

    }

    /**
     * Free cell to foundation: the deal is updated first, then the card view, and it animates onto
     * the foundation's slot, which must already be bound.
     */
    private void moveToFoundation(int pileId, int foundationId) {
        recordMove(pileId, foundationId, 1);
        final List<CardView> fromPile = pileCards(pileId);
        final List<CardView> toPile = pileCards(foundationId);
        CardView card = fromPile.remove(fromPile.size() - 1);
        toPile.add(card);
        card.bringToFront();
        updatePileVisibility(pileId);
        final List<Animator> animations = new ArrayList<>();
        PileView pv = foundationView(foundationId);
        collectPileAnimations(pv, animations);
        AnimatorSet set = playAnimations(animations);
        afterMoveAnimation(set, pileId, foundationId);
    }

    /**
     * Free cell to tableau: the destination tableau is restacked with animation, and its
     * placeholder is updated when the animation ends.
     */
    private void moveFromFreeCellToTableau(int pileId, int tableauId) {
        recordMove(pileId, tableauId, 1);
        final List<CardView> fromPile = pileCards(pileId);
        final List<CardView> toPile = pileCards(tableauId);
        CardView card = fromPile.remove(fromPile.size() - 1);
        toPile.add(card);
        card.bringToFront();
        updatePileVisibility(pileId);
        final List<Animator> animations = new ArrayList<>();
        refreshPileCards(tableauId, animations);
        AnimatorSet set = playAnimations(animations);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                updatePileVisibility(tableauId);
            }

        });
    }

    private void moveFromTableauToFoundation(int pileId, int foundationId) {
        List<CardView> fromPile = pileCards(pileId);
        List<CardView> toPile = pileCards(foundationId);
        CardView card = fromPile.remove(fromPile.size() - 1);
        toPile.add(card);
        // The move is recorded before updateBlockedCards, because that reads the blocked state
        // from the deal's up cards after the move.
        recordMove(pileId, foundationId, 1);
        updateBlockedCards(pileId);
        updatePileVisibility(pileId);
        card.bringToFront();
        final List<Animator> animations = new ArrayList<>();
        refreshPileCards(pileId, animations);
        refreshFoundations(animations);
        AnimatorSet set = playAnimations(animations);
        afterMoveAnimation(set, pileId, foundationId);
    }

    /**
     * The win check runs now, since the deal has already been updated, but onGameWon is called
     * only after the move's animation ends.
     */
    private void afterMoveAnimation(AnimatorSet set, int pileId, int foundationId) {
        boolean done = currentDeal.isWon();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                updatePileVisibility(pileId);
                updatePileVisibility(foundationId);
                if (done) {
                    onGameWon();
                }
            }
        });
    }

    /**
     * Replays a Move through the same path as a user move, so recordMove applies it to the deal
     * again. It must therefore be a move the deal has not yet applied. Source and destination
     * pairs not listed here do nothing.
     */
    void applyMove(Move move) {
        if (Pile.isFoundation(move.to)) {
            // An ace going to the foundations first claims an unassigned foundation
            final CardView cardView = topCardView(move.from);
            // An ace heading to a foundation first binds an unbound slot.
            if (cardView.card.rank == 1) {
                fillFoundationCard(cardView.getFoundation());
            }
        }
        if (Pile.isFreeCell(move.from)) {
            if (Pile.isFoundation(move.to)) {
                moveToFoundation(move.from, move.to);
            } else if (Pile.isTableau(move.to)) {
                moveFromFreeCellToTableau(move.from, move.to);
            }
        } else if (Pile.isTableau(move.from)) {
            if (Pile.isFoundation(move.to)) {
                moveFromTableauToFoundation(move.from, move.to);
            } else if (Pile.isFreeCell(move.to)) {
                moveToFreeCell(move.from, move.to);
            } else if (Pile.isTableau(move.to)) {
                moveStackToTableau(move.from, move.count, move.to);
            }
        }
    }

    /**
     * Binds the first unbound slot to this foundation pile; does nothing when every slot is bound.
     */
    private void fillFoundationCard(int foundation) {
        for (PileView pileView : foundations) {
            if (pileView.pileId == 0) {
                assignPile(pileView, foundation);
                break;
            }
        }
    }

    /**
     * Tableau to free cell: the source tableau is restacked with animation and the card slides
     * onto the free cell.
     */
    private void moveToFreeCell(int pileId, int freeCellId) {
        final List<CardView> fromPile = pileCards(pileId);
        final List<CardView> toPile = pileCards(freeCellId);
        CardView card = fromPile.remove(fromPile.size() - 1);
        toPile.add(card);
        recordMove(pileId, freeCellId, 1);
        updateBlockedCards(pileId);
        updatePileVisibility(pileId);
        card.bringToFront();
        final List<Animator> animations = new ArrayList<>();
        refreshPileCards(pileId, animations);
        PileView freeCellView = freeCellView(freeCellId);
        refreshFreeCell(freeCellView, animations);
        playAnimations(animations);
    }

    void onDealFinished() {

    }

    private void moveStackToTableau(int pileId, int moveCount, int tableauId) {
        // append the moved cards to the dest pile
        final List<CardView> fromPile = pileCards(pileId);
        final List<CardView> toPile = pileCards(tableauId);
        // subList is a view: addAll copies the run onto the destination, then clear removes it
        // from the source. Bringing each card to front in run order keeps the run's drawing order.
        final List<CardView> pile = fromPile.subList(fromPile.size() - moveCount, fromPile.size());
        toPile.addAll(pile);
        for (CardView cardView : pile) {
            cardView.bringToFront();
        }
        pile.clear();
        recordMove(pileId, tableauId, moveCount);
        updateBlockedCards(pileId);
        updatePileVisibility(pileId);
        final List<Animator> animations = new ArrayList<>();
        refreshPileCards(pileId, animations);
        refreshPileCards(tableauId, animations);
        AnimatorSet set = playAnimations(animations);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                updatePileVisibility(tableauId);
            }
        });
    }

    /**
     * Stock and foundation placeholders show only while their pile holds at most one card. A
     * tableau placeholder shows when the pile is empty or its bottom card is free. Free cell ids
     * and unbound foundation ids change nothing.
     */
    final void updatePileVisibility(int pileId) {
        int visibility = View.INVISIBLE;
        final View view;
        List<CardView> cardViews = pileCards(pileId);
        if (pileId == Pile.STOCK) {
            view = stock;
            if (cardViews.size() <= 1) visibility = View.VISIBLE;
        } else if (Pile.isFoundation(pileId)) {
            view = foundationView(pileId);
            if (view == null) return;
            if (cardViews.size() <= 1) visibility = View.VISIBLE;
        } else if (Pile.isTableau(pileId)) {
            view = tableauView(pileId);
            final CardView firstCard = cardViews.isEmpty() ? null : cardViews.get(0);
            // The placeholder shows unless the bottom card is blocked
            if (firstCard == null || !firstCard.isBlocked()) visibility = View.VISIBLE;
        } else {
            return;
        }
        view.setVisibility(visibility);
    }

    /**
     * Sets each tableau card's blocked flag from whether the deal lists it among that pile's up
     * cards. Other piles are left as they are.
     */
    private void updateBlockedCards(int pileId) {
        if (Pile.isTableau(pileId)) {
            final List<CardView> cardViews = pileCards(pileId);
            for (CardView cv : cardViews) {
                boolean up = currentDeal.piles[pileId].isUp(cv.card);
                cv.setBlocked(!up);
            }
        }
    }

    /**
     * The deal applies the move before the onMoveRecorded hook sees it.
     */
    private void recordMove(final int from, final int to, final int count) {
        Move move = new Move(from, to, count);
        currentDeal.applyMove(move);
        onMoveRecorded(move);
    }

    /**
     * Copies each slot's binding from the deal's foundationMap and makes every slot visible.
     */
    private void applyFoundationPileBindings() {
        for (PileView fp : foundations) {
            fp.pileId = currentDeal.foundationMap[fp.index];
            fp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows "#n" for positive game numbers and empty text otherwise, binds the foundation slots,
     * then rebuilds the pile lists. It then either plays the deal animation, which needs a
     * non-null listener, or places the cards at once. Before the first layout (height 0) placement
     * is left to onLayout.
     */
    void bindDeal(final Deal deal, final boolean animate, final Animator.AnimatorListener listener) {
        this.currentDeal = deal;
        dealNumberLabel.setText(deal.gameNumber > 0 ? "#" + currentDeal.gameNumber : "");
        applyFoundationPileBindings();
        refreshAllCards();
        if (animate) {
            dealCards(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    dealing = false;
                    listener.onAnimationEnd(animation);
                }
            });
        } else {
            if (getHeight() > 0) {
                refreshStock();
                refreshFoundations();
                refreshFreeCells();
                refreshTableaus();
            }
        }
    }

    /**
     * The deal's next known move is passed on so that an automatic move prefers the destination it
     * names.
     */
    private void autoMoveCard(int pileId, int index) {
        Move nextMove = currentDeal.nextKnownMove();
        if (Pile.isFreeCell(pileId)) {
            autoMoveFromFreeCell(pileId, nextMove);
            return;
        }
        if (Pile.isTableau(pileId))
            autoMoveFromTableau(pileId, index, nextMove);
    }

    /**
     * Tries, in order: the foundation (unless the next known move takes this card elsewhere),
     * non-empty tableaus, then empty tableaus; the last two only for non-aces. If the next known
     * move takes this card to tableau 3, only tableau 3 is tried. When nothing works, a sound
     * plays and the card shakes.
     */
    private void autoMoveFromFreeCell(int pileId, Move nextMove) {
        final List<CardView> cards = pileCards(pileId);
        if (cards.isEmpty()) return;
        final CardView cardView = cards.get(cards.size() - 1);
        if (cardView.card.rank == 1) fillFoundationCard(cardView.getFoundation());
        // Move to the foundation unless the next known move takes this card elsewhere
        if ((nextMove == null || nextMove.from != pileId || Pile.isFoundation(nextMove.to))
                && tryMoveToFoundation(pileId, cardView.getFoundation())) {
            return;
        }
        if (cardView.card.rank > 1) {
            // Auto move to a tableau pile with cards
            for (int tableauPileId : Pile.tableaus) {
                if (pileCards(tableauPileId).isEmpty()) continue;
                // skip piles other than the one the next known move uses
                if (nextMove != null && nextMove.from == pileId && nextMove.to != tableauPileId)
                    continue;
                if (tryMoveFromFreeCellToTableau(pileId, tableauPileId)) return;
            }
            // Auto move to an empty tableau pile
            for (int tableauPileId : Pile.tableaus) {
                if (!pileCards(tableauPileId).isEmpty()) continue;
                if (nextMove != null && nextMove.from == pileId && nextMove.to != tableauPileId)
                    continue;
                if (tryMoveFromFreeCellToTableau(pileId, tableauPileId)) return;
            }
        }
        getMainActivity().playCannotMoveSound();
        cardView.shake();
    }

    private void autoMoveFromTableau(int pileId, int startIdx, Move nextMove) {
        final List<CardView> cards = pileCards(pileId);
        final CardView topCardView = cards.get(startIdx);
        // A blocked card does nothing, with no sound and no shake.
        if (topCardView.isBlocked()) return;
        final int moveCount = cards.size() - startIdx;
        // nextMove tells us where the known solution moves these cards
        if (moveCount == 1) {
            final CardView cv = cards.get(cards.size() - 1);
            if (cv.card.rank == 1) fillFoundationCard(cv.getFoundation());
            // The foundation is skipped only when the next known move takes exactly this one card
            // from this pile somewhere other than a foundation.
            final boolean willCheckFoundation = nextMove == null || nextMove.from != pileId || nextMove.count > 1 || Pile.isFoundation(nextMove.to);
            if (willCheckFoundation && tryMoveFromTableauToFoundation(pileId, cv.getFoundation())) {
                return;
            }
        }
        // Try moving all cards to a tableau pile with cards
        for (int destPile : Pile.tableaus) {
            if (destPile == pileId) continue;
            if (pileCards(destPile).isEmpty()) continue;
            // When the next known move takes exactly this run from this pile, only its destination
            // is tried.
            if (nextMove != null && nextMove.from == pileId && nextMove.count == moveCount && nextMove.to != destPile)
                continue;
            if (tryMoveStack(pileId, startIdx, destPile)) {
                return;
            }
        }
        // Try moving the cards to an empty tableau, unless they already start the pile
        if (startIdx > 0) {
            for (int destPile : Pile.tableaus) {
                if (destPile == pileId) continue;
                if (!pileCards(destPile).isEmpty()) continue;
                if (nextMove != null && nextMove.from == pileId && nextMove.count == moveCount && nextMove.to != destPile)
                    continue;
                if (tryMoveStack(pileId, startIdx, destPile)) {
                    return;
                }
            }
        }
        // Test move single card to freecell
        if (moveCount == 1) {
            // As with the foundation test above, the free cell is skipped only when the next known
            // single-card move from this pile goes elsewhere.
            final boolean willCheckFreeCell = nextMove == null || nextMove.from != pileId || nextMove.count > 1 || Pile.isFreeCell(nextMove.to);
            if (willCheckFreeCell) {
                int freeCellId = findEmptyFreeCell();
                if (freeCellId != 0) {
                    if (tryMoveToFreeCell(pileId, freeCellId)) {
                        return;
                    }
                }
            }
        }
        getMainActivity().playCannotMoveSound();
        for (int i = startIdx; i < cards.size(); i++) {
            cards.get(i).shake();
        }
    }

    /**
     * Replaces any earlier notice with a red pill, 50 dp high and 1.2 times the text width,
     * centred above the bottom margin. It is measured and laid out by hand because it is added
     * outside a layout pass. It scales in over 250 ms, and 1400 ms later scales out over 150 ms
     * and is removed.
     */
    private void showNotEnoughSpotsMessage() {
        removeNotice();
        final int noticeHeight = Dimens.dpToPx(50);
        final TextView tv = new TextView(getContext());
        final String text = "Not enough empty spots";
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);

        final GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF801818);
        background.setCornerRadius(noticeHeight / 2);
        tv.setBackground(background);

        final double textWidth = tv.getPaint().measureText(text);
        final int noticeWidth = (int)Math.round(textWidth * 1.2);
        final int left = (getWidth() - noticeWidth) / 2;
        final int top = getHeight() - Dimens.bottomMargin - noticeHeight;
        tv.measure(
                MeasureSpec.makeMeasureSpec(noticeWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(noticeHeight, MeasureSpec.EXACTLY));
        tv.layout(left, top, left + noticeWidth, top + noticeHeight);
        addView(tv);
        notice = tv;

        Animation showAnimation = new ScaleAnimation(0.01f, 1f, 0.01f, 1f,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f);
        showAnimation.setFillAfter(true);
        showAnimation.setDuration(250);
        showAnimation.setRepeatCount(0);
        tv.startAnimation(showAnimation);

        getMainActivity().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A notice already replaced by a newer one has no parent, so its timer does
                // nothing and cannot remove the newer notice.
                if (tv.getParent() == null) return;
                Animation hideAnimation = new ScaleAnimation(1f, 0.01f, 1f, 0.01f,
                        Animation.RELATIVE_TO_SELF, .5f,
                        Animation.RELATIVE_TO_SELF, .5f);
                hideAnimation.setFillAfter(true);
                hideAnimation.setDuration(150);
                hideAnimation.setRepeatCount(0);
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation a) { }

                    @Override
                    public void onAnimationRepeat(Animation a) { }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        if (tv.getParent() != null) removeNotice();
                    }
                });
                tv.startAnimation(hideAnimation);
            }
        }, 1400);
    }

    private void removeNotice() {
        if (notice != null) {
            removeView(notice);
            notice = null;
        }
    }

    void invalidateAllCards() {
        for (CardView cardView : allCards) {
            cardView.invalidate();
        }
    }

    void invalidateBlockedCards() {
        for (CardView cardView : allCards) {
            if (cardView.isBlocked()) {
                cardView.invalidate();
            }
        }
    }

    /**
     * Position comes from the action index, while the tracked id comes from pointer 0. The touched
     * card and every card above it are brought to front so the dragged run draws over the other
     * cards.
     */
    private void onTouchDown(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        final float fx = event.getX(pointerIndex);
        final float fy = event.getY(pointerIndex);
        touchDownX = fx;
        touchDownY = fy;
        activePointerId = event.getPointerId(0);
        touchedPile = 0;
        touchedIndex = 0;
        findTouchedCard(fx, fy);
        if (touchedPile == 0) {
            return; // we did not touch a movable card
        }
        if (currentDeal.isWon()) return; // freeze the game if won
        // Raise the touched card and all cards on it
        List<CardView> cardViews = pileCards(touchedPile);
        for (int i = touchedIndex; i < cardViews.size(); i++) {
            cardViews.get(i).bringToFront();
        }
    }

    /**
     * Victory animation: each foundation's cards follow three quadratic curves, staggered 78 ms
     * apart. The first goes over the top to a fan point near the bottom centre, the second out to
     * a side edge, and the third back to the card's fan spot, after which the card fans out.
     * Random factors vary the curves on each run. The third leg lasts 2000 minus the card's
     * stagger, so stagger + 2000 + 1500 + (2000 − stagger) + 1000 adds up to the 6500 returned.
     */
    private int animateFoundationCards() {
        final float borderH = Dimens.pileSpacing;
        final float spacing = cardWidth * .3f;
        final float gatherFactor1 = (float) Math.random();
        final float gatherFactor2 = (float) Math.random();
        final float skewFactorA = (float) Math.random() * 2 + 1;
        final float skewFactorB = (float) Math.random() * 2 + 1;
        Log.d("FreeCell", "animateCards: " + gatherFactor1 + ", " + gatherFactor2 + ", " + skewFactorA + ", " + skewFactorB);
        final long delay = 78;
        for (int fid = 0; fid < 4; fid++) {
            final PileView pv = foundations[fid];
            final List<CardView> cards = pileCards(pv.pileId);

            final float fanCenterX = getWidth() / 2;
            final float fanLeft = fanCenterX + (fid - 1.5f) * borderH;
            final float fanCardCenterX = fanLeft + cardWidth * (fid - 2);
            final float fanCardCenterY = getHeight() - Dimens.bottomMargin - cardHeight * 1.1f;
            final float fanCardHomeX = fanCenterX + (fid - 1.5f) * spacing + cardWidth * (fid - 2);
            final float fanCardHomeY = fanCardCenterY - cardHeight * .3f;

            final float targetLeftX;
            final float targetLeftY;
            final float fc1;
            final float fc2;

            // The first two foundations swing out to the left edge, the others to the right
            if (fid >= 2) {
                targetLeftX = getWidth() - cardWidth;
                // Slots 2 and 3 end at the right edge and slots 0 and 1 at the left. Each side's
                // two targets are spaced a card height plus 0.6 card width apart, measured from
                // the vertical middle.
                targetLeftY = getHeight() / 2 - (3 - fid) * (cardHeight + 2f * spacing);
                fc1 = fanCardHomeX + (targetLeftX - fanCardHomeX) * gatherFactor1;
                fc2 = fanCardHomeX + (targetLeftX - fanCardHomeX) * gatherFactor2;
            } else {
                targetLeftX = 0;
                targetLeftY = getHeight() / 2 - fid * (cardHeight + 2f * spacing);
                fc1 = fanCardHomeX - (fanCardHomeX - targetLeftX) * gatherFactor1;
                fc2 = fanCardHomeX - (fanCardHomeX - targetLeftX) * gatherFactor2;
            }

            final float gs1 = cardHeight * skewFactorA;
            final float gs2 = cardHeight * skewFactorB;

            final Path f1Path = new Path();
            f1Path.moveTo(pv.getX(), pv.getY());
            f1Path.quadTo((pv.getX() + fanCardCenterX) * .7f, Dimens.dpToPx(-50), fanCardCenterX, fanCardCenterY);

            final Path f2Path = new Path();
            f2Path.moveTo(fanCardCenterX, fanCardCenterY);
            f2Path.quadTo(fc1, targetLeftY - gs1, targetLeftX, targetLeftY);

            final Path f3Path = new Path();
            f3Path.moveTo(targetLeftX, targetLeftY);
            f3Path.quadTo(fc2, targetLeftY + gs2, fanCardHomeX, fanCardHomeY);

            long cardDelay = 0;

            for (CardView cardView : cards) {
                final long time = cardDelay;
                cardView.animateAlongPath(f1Path, 2000, time, () -> {
                    cardView.animateAlongPath(f2Path, 1500, 0, () -> {
                        cardView.animateAlongPath(f3Path, 2000 - time, 0, () -> {
                            cardView.fanOut(1000);
                        });
                    });
                });
                cardDelay += delay;
            }
        }
        return 6500;
    }

    /**
     * The listener is called with a null Animator 200 ms after the animation's returned length, so
     * it must accept null.
     */
    void playFoundationAnimation(final Animator.AnimatorListener listener) {
        for (PileView fp : foundations) {
            fp.setVisibility(View.VISIBLE);
            for (CardView cv : pileCards(fp.pileId)) {
                cv.setVisibility(View.VISIBLE);
                cv.bringToFront();
            }
        }
        int delay = animateFoundationCards();

        getMainActivity().handler.postDelayed(() -> notifyAnimationEnd(listener), delay + 200);
    }

    private void notifyAnimationEnd(Animator.AnimatorListener listener) {
        listener.onAnimationEnd(null);
    }

    void beginFastMode() {
        fastMode = true;
        // Only durations set after this call are halved; running animation sets keep theirs.
        animDuration = getGameState().animationSpeed / 2;
    }

    void endFastMode() {
        fastMode = false;
        animDuration = getGameState().animationSpeed;
    }

    /**
     * Starts at once. Callers still add end listeners afterwards, which fire because the set
     * finishes later on the UI thread.
     */
    private AnimatorSet playAnimations(final List<Animator> animations) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animations);
        set.setDuration(animDuration);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();
        return set;
    }

    /**
     * Gathers every card face down on the stock, shows the placeholders, then posts one
     * PileAnimationTask per tableau at 100, 150, up to 450 ms. The listener fires 500 ms after the
     * eighth tableau's animation ends.
     */
    private void dealCards(final Animator.AnimatorListener listener) {
        gatherCardsToStock();
        refreshStock();
        for (PileView fp : foundations) {
            fp.setVisibility(View.VISIBLE);
        }
        for (PileView tableau : tableaus) {
            tableau.setVisibility(View.VISIBLE);
        }
        int delay = 100;
        for (final int index : Pile.tableaus) {
            getMainActivity().handler.postDelayed(new PileAnimationTask(this, index, listener), delay);
            delay += 50;
        }
    }

    /**
     * Dims the board for one second and bounces the move's card or cards toward their destination
     * without changing any pile.
     */
    void playHintAnimation(Move move) {
        showDim();
        dimView.bringToFront();
        getMainActivity().handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideDim();
            }

        }, 1_000);
        if (move.count == 1) {
            CardView cv = topCardView(move.from);
            Point dest = null;
            if (Pile.isFoundation(move.to)) {
                PileView fv = foundationView(move.to);
                // A foundation target not yet bound uses the first unbound slot; if there is none,
                // no card bounces.
                if (fv == null) fv = findEmptyFoundation();
                if (fv != null) dest = new Point(fv.getLeft(), fv.getTop());
            } else if (Pile.isFreeCell(move.to)) {
                PileView freeCell = freeCellView(move.to);
                dest = new Point(freeCell.getLeft(), freeCell.getTop());

            } else if (Pile.isTableau(move.to)) {
                dest = pileOrigin(move.to);
            }
            if (dest != null) cv.bounceTo(dest);
        } else {
            List<CardView> touchedCards = pileCards(move.from);
            List<CardView> cards = touchedCards.subList(touchedCards.size() - move.count, touchedCards.size());
            Point dest = pileOrigin(move.to);
            // Each card of a run aims one step lower than the card before it, using the source
            // pile's spacing.
            int offset = cardOffset(move.from);
            for (CardView card : cards) {
                card.bounceTo(dest);
                dest.y += offset;
            }
        }
    }

    /**
     * The spot where the next card would land: the top-left of an empty tableau, or one cardOffset
     * below the current top card.
     */
    private Point pileOrigin(int pileId) {
        final CardView topCard = topCardView(pileId);
        if (topCard == null) {
            PileView tv = tableauView(pileId);
            return new Point(tv.getLeft(), tv.getTop());
        }
        return new Point((int) topCard.getX(), (int) topCard.getY() + cardOffset(pileId));
    }

    /**
     * Both dim helpers return early when the overlay is already in the target state; the fade
     * takes 200 ms.
     */
    private void showDim() {
        if (dimView.getVisibility() == View.VISIBLE) return;
        dimView.setVisibility(View.VISIBLE);
        dimView.animate().alpha(0.6f).withLayer().setDuration(200).start();

    }

    private void hideDim() {
        if (dimView.getVisibility() == View.INVISIBLE) return;
        dimView.animate().alpha(0.0f).setDuration(200).withLayer().withEndAction(new Runnable() {
            @Override
            public void run() {
                dimView.setVisibility(View.INVISIBLE);
            }
        }).start();
    }

    /**
     * Fades every card to transparent over 200 ms. refreshAllCards later restores full alpha.
     */
    void fadeOutCards(Animator.AnimatorListener listener) {
        final List<Animator> animations = new ArrayList<>();
        for (CardView cv : this.allCards) {
            animations.add(ObjectAnimator.ofFloat(cv, "alpha", 0.0f));
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animations);
        set.setDuration(200);
        set.start();
        set.addListener(listener);
    }

    Move undo() {
        return undo(true);
    }

    /**
     * The deal pops its last move, and null means there was nothing to undo. Only moves from a
     * tableau or a free cell are reversed on screen.
     */
    Move undo(boolean userInitiated) {
        final Move move = currentDeal.undoMove(userInitiated);
        if (move == null) return null;
        if (Pile.isTableau(move.from)) {
            undoTableauMove(move);
        } else if (Pile.isFreeCell(move.from)) {
            undoFreeCellMove(move);
        }
        return move;
    }

    /**
     * The card returns from the foundation or tableau to its free cell. A foundation left empty
     * also loses its slot binding.
     */
    private void undoFreeCellMove(Move move) {
        final List<CardView> freeCellCards = pileCards(move.from);
        final List<CardView> destCards = pileCards(move.to);
        CardView card = destCards.remove(destCards.size() - 1);
        freeCellCards.add(card);
        card.bringToFront();
        if (Pile.isFoundation(move.to)) {
            // Release the foundation once its last card is taken back
            if (destCards.isEmpty()) clearFoundation(move.to);
            updatePileVisibility(move.to);
        }
        final List<Animator> animations = new ArrayList<>();
        refreshFreeCell(freeCellView(move.from), animations);
        if (Pile.isTableau(move.to)) {
            refreshPileCards(move.to, animations);
        }
        playAnimations(animations).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                updatePileVisibility(move.from);
            }
        });
    }

    private void undoTableauMove(Move move) {
        if (Pile.isFoundation(move.to)) {
            undoFromFoundation(move);
        } else if (Pile.isFreeCell(move.to)) {
            undoFromFreeCell(move);
        } else {
            undoTableauToTableau(move);
        }
    }

    /**
     * The card returns from a foundation to its tableau. The foundation slot is unbound once its
     * last card is taken back.
     */
    private void undoFromFoundation(Move move) {
        final List<CardView> tableauCards = pileCards(move.from);
        final List<CardView> foundationCards = pileCards(move.to);
        CardView card = foundationCards.remove(foundationCards.size() - 1);
        tableauCards.add(card);
        if (foundationCards.isEmpty()) {
            clearFoundation(move.to);
        }
        updateBlockedCards(move.from);
        card.bringToFront();
        updatePileVisibility(move.to);
        final List<Animator> animations = new ArrayList<>();
        refreshPileCards(move.from, animations);
        playAnimations(animations).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                updatePileVisibility(move.from);
            }
        });
    }

    private void undoFromFreeCell(Move move) {
        final List<CardView> tableauCards = pileCards(move.from);
        final List<CardView> freeCellCards = pileCards(move.to);
        CardView card = freeCellCards.remove(freeCellCards.size() - 1);
        tableauCards.add(card);
        updateBlockedCards(move.from);
        card.bringToFront();
        updatePileVisibility(move.to);
        final List<Animator> animations = new ArrayList<>();
        refreshPileCards(move.from, animations);
        playAnimations(animations).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                updatePileVisibility(move.from);
            }
        });
    }

    private void undoTableauToTableau(Move move) {
        final List<CardView> fromPile = pileCards(move.from);
        final List<CardView> toPile = pileCards(move.to);
        // Takes the last move.count cards of the destination and appends them back to the source,
        // using the same subList copy-then-clear as moveStackToTableau.
        final List<CardView> moved = toPile.subList(toPile.size() - move.count, toPile.size());
        fromPile.addAll(moved);
        for (CardView cardView : moved) {
            cardView.bringToFront();
        }
        moved.clear();
        updateBlockedCards(move.from);
        updatePileVisibility(move.to);
        final List<Animator> animations = new ArrayList<>();
        refreshPileCards(move.from, animations);
        refreshPileCards(move.to, animations);
        playAnimations(animations).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                updatePileVisibility(move.from);
            }
        });
    }
}
