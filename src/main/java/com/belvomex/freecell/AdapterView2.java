package com.belvomex.freecell;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view whose children are determined by an {@link Adapter}.
 */
public abstract class AdapterView2<T extends Adapter> extends ViewGroup {
    private static final int INVALID_POSITION = -1;
    /**
     * Row id meaning "none". getItemIdAtPosition returns it, and findSyncPosition tests against
     * it.
     */
    private static final long INVALID_ROW_ID = Long.MIN_VALUE;
    // Upper bound for the time spent searching for the anchored item
    private static final long SYNC_MAX_DURATION_MILLIS = 100;

    /**
     * Set when the adapter's data has changed
     */
    boolean dataChanged;
    protected Context context;
    protected boolean vertical = true;
    /**
     * The item count before the last data change
     */
    int oldItemCount;
    /**
     * Position last reported to the selection listener. checkSelectionChanged compares against it
     * and syncedSelectedItemId.
     */
    int syncedSelectedPosition = INVALID_POSITION;
    /**
     * The number of items in the current adapter
     */
    @ViewDebug.ExportedProperty
    int itemCount;
    /**
     * The adapter position of the first child
     */
    @ViewDebug.ExportedProperty
    int firstPosition = 0;
    @ViewDebug.ExportedProperty
    int selectedPosition = INVALID_POSITION;
    /**
     * Id of the item laid out as selected. setSelectedPositionInt keeps it in step with
     * selectedPosition.
     */
    long selectedItemId = INVALID_ROW_ID;
    /**
     * Id of the pending selection. getSelectedItemId reports this one rather than selectedItemId.
     */
    long nextSelectedItemId = INVALID_ROW_ID;
    /**
     * Top (vertical) or left (horizontal) edge of the anchored child
     */
    int anchorOffset = 0;
    /**
     * Set by saveAnchorState when an anchor was recorded. onInvalidated clears it, because every
     * saved position is stale once the data set is gone.
     */
    boolean syncPending = false;
    // While either flag is set, selection notifications are posted instead of sent directly
    boolean deferNotify = false;
    boolean inLayout = false;
    AdapterItemSelectedListener itemSelectedListener;
    AdapterItemClickListener itemClickListener;
    AdapterItemLongClickListener itemLongClickListener;
    private AdapterView2<T>.SelectionNotifier selectionNotifier;
    /**
     * The selected item id last reported to the selection listener
     */
    long syncedSelectedItemId = INVALID_ROW_ID;
    /**
     * Height (vertical) or width (horizontal) of this view when the anchor was saved
     */
    long axisSize;
    /**
     * The adapter position of the anchored item
     */
    int anchorPosition;
    /**
     * 0 if the anchor is the selected item, 1 if it is the first visible item
     */
    int syncMode;
    /**
     * The position within the adapter's data set of the item to select during the next layout.
     */
    @ViewDebug.ExportedProperty
    int nextSelectedPosition = INVALID_POSITION;
    /**
     * The id of the item to keep in place across a data change.
     */
    long anchorItemId = AdapterView2.INVALID_ROW_ID;
    private View emptyView;
    private boolean focusable;
    private boolean focusableInTouchMode;
    /**
     * Sizes from the last onLayout. saveAnchorState copies one of them into axisSize.
     */
    private int heightCache;
    private int widthCache;

    public AdapterView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AdapterView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * This method is not supported and throws an UnsupportedOperationException when called.
     *
     * @param child Ignored.
     * @throws UnsupportedOperationException Every time this method is invoked.
     */
    public void addView(View child) {
        throw new UnsupportedOperationException("addView(View) is not supported in AdapterView");
    }

    /**
     * This method is not supported and throws an UnsupportedOperationException when called.
     *
     * @param child Ignored.
     * @param index Ignored.
     * @throws UnsupportedOperationException Every time this method is invoked.
     */
    public void addView(View child, int index) {
        throw new UnsupportedOperationException("addView(View, int) is not supported in AdapterView");
    }

    /**
     * This method is not supported and throws an UnsupportedOperationException when called.
     *
     * @param child  Ignored.
     * @param params Ignored.
     * @throws UnsupportedOperationException Every time this method is invoked.
     */
    public void addView(View child, LayoutParams params) {
        throw new UnsupportedOperationException("addView(View, LayoutParams) "
                + "is not supported in AdapterView");
    }

    /**
     * This method is not supported and throws an UnsupportedOperationException when called.
     *
     * @param child  Ignored.
     * @param index  Ignored.
     * @param params Ignored.
     * @throws UnsupportedOperationException Every time this method is invoked.
     */
    public void addView(View child, int index, LayoutParams params) {
        throw new UnsupportedOperationException("addView(View, int, LayoutParams) "
                + "is not supported in AdapterView");
    }

    /**
     * Animation is only possible when there are items.
     */
    @Override
    protected boolean canAnimate() {
        return super.canAnimate() && itemCount > 0;
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state is frozen and thawed. Children are never asked to save or
        // restore theirs.
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    /**
     * Notifies itemSelectedListener if the selected item has changed since the last notification.
     */
    void checkSelectionChanged() {
        // Both position and id are compared, so a different item moving into the same position
        // still counts as a change.
        if ((selectedPosition != syncedSelectedPosition) || (selectedItemId != syncedSelectedItemId)) {
            notifySelectionChanged();
            // The synced values are updated even when the notification was only posted. Repeated
            // calls with the same selection then post nothing further.
            syncedSelectedPosition = selectedPosition;
            syncedSelectedItemId = selectedItemId;
        }
    }

    /**
     * Searches outwards from the anchor position for the item with the anchored id.
     *
     * @return The position of that item, or {@link #INVALID_POSITION} if it is not found in time.
     */
    int findSyncPosition() {
        // Returns at once for an empty data set or when no anchor id was recorded. The adapter
        // null check only comes after these.
        final int itemCount = this.itemCount;
        if (itemCount == 0) {
            return INVALID_POSITION;
        }
        long idToMatch = anchorItemId;
        int seed = anchorPosition;
        if (idToMatch == INVALID_ROW_ID) {
            return INVALID_POSITION;
        }
        // Clamp the anchor into [0, itemCount - 1], since the data set may have shrunk after
        // saveAnchorState.
        seed = Math.max(0, seed);
        final int first = 0;
        final int last = (itemCount - 1);
        seed = Math.min(last, seed);
        // The scan gives up after about 100 ms. It then reports INVALID_POSITION even if the id
        // exists further away.
        final long endTime = SystemClock.uptimeMillis() + SYNC_MAX_DURATION_MILLIS;
        final T adapter = getAdapter();
        if (adapter == null) {
            return INVALID_POSITION;
        }
        // highest and lowest positions scanned so far
        int highest = seed;
        int lowest = seed;
        // whether the last step went down
        boolean movedDown = false;

        // Visits positions alternately below and above the seed, then continues in one direction
        // once the other end is reached. With seed 5 and 8 items the order is 5, 4, 6, 3, 7, 2, 1,
        // 0.
        while (SystemClock.uptimeMillis() <= endTime) {
            long rowId = adapter.getItemId(seed);
            if (rowId == idToMatch) {
                return seed;
            }
            // The match test above runs before this check, so the last position reached is still
            // compared before the loop stops.
            boolean hitLast = highest == last;
            boolean hitFirst = lowest == first;
            if (hitLast && hitFirst) {
                // the whole range was scanned
                break;
            }
            // Step down when the previous step went up or when the top end is used up. Otherwise
            // step up.
            if (!hitFirst && (!movedDown || hitLast)) {
                seed = --lowest;
                movedDown = true;
            } else {
                seed = ++highest;
                movedDown = false;
            }
        }

        return INVALID_POSITION;
    }

    /**
     * @return The adapter for this View
     */
    public abstract T getAdapter();

    /**
     * @return The number of items managed by the current adapter.
     */
    @ViewDebug.CapturedViewProperty
    public int getCount() {
        return itemCount;
    }

    /**
     * The view shown instead of this one when the adapter is empty, if set.
     */
    public View getEmptyView() {
        return emptyView;
    }

    /**
     * @return The position of the first item that is currently visible
     */
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    /**
     * @return The position of the last item that is currently visible
     */
    public int getLastVisiblePosition() {
        // With no children this is firstPosition - 1, e.g. 9 for firstPosition 10.
        return firstPosition + getChildCount() - 1;
    }

    /**
     * Return the {@link AdapterItemClickListener} for this AdapterView.
     */
    public final AdapterItemClickListener getOnItemClickListener() {
        return itemClickListener;
    }

    /**
     * Return the {@link AdapterItemLongClickListener} for this AdapterView.
     */
    public final AdapterItemLongClickListener getOnItemLongClickListener() {
        return itemLongClickListener;
    }

    /**
     * Return the {@link AdapterItemSelectedListener} for this AdapterView.
     */
    public final AdapterItemSelectedListener getOnItemSelectedListener() {
        return itemSelectedListener;
    }

    /**
     * @return The data corresponding to the currently selected item, or null if there is nothing selected.
     */
    public Object getSelectedItem() {
        // Null for no adapter, an empty adapter or a negative pending selection.
        final T adapter = getAdapter();
        final int selection = getSelectedItemPosition();
        if (adapter != null && adapter.getCount() > 0 && selection >= 0) {
            return adapter.getItem(selection);
        } else {
            return null;
        }
    }

    /**
     * @return The id corresponding to the currently selected item, or {@link #INVALID_ROW_ID} if nothing is selected.
     */
    @ViewDebug.CapturedViewProperty
    public long getSelectedItemId() {
        // Reports the pending selection set by setNextSelectedPositionInt, which can differ from
        // the one last laid out.
        return nextSelectedItemId;
    }

    /**
     * @return The position of the currently selected item within the adapter's data set
     */
    @ViewDebug.CapturedViewProperty
    public int getSelectedItemPosition() {
        return nextSelectedPosition;
    }

    /**
     * @return The currently selected view
     */
    public abstract View getSelectedView();

    /**
     * Return the id of the item at the given position.
     */
    public long getItemIdAtPosition(int position) {
        T adapter = getAdapter();
        // Negative positions give INVALID_ROW_ID without asking the adapter.
        return (adapter == null || position < 0) ? INVALID_ROW_ID : adapter.getItemId(position);
    }

    /**
     * Returns the adapter position of the given view or of the child that contains it.
     *
     * @param view a child of this view or a descendant of one
     * @return the position, or {@link #INVALID_POSITION} if the view is not found
     */
    public int getPositionForView(View view) {
        View child;
        try {
            View v;
            child = view;
            // Climb the parent chain until the direct child of this view is found. Above the
            // topmost View the parent is not a View, so the cast throws and the search ends.
            while (!((v = (View) child.getParent()).equals(this))) {
                child = v;
            }
        } catch (ClassCastException e) {
            // Reached the root without finding this AdapterView
            return INVALID_POSITION;
        }

        // Search the children for the list item
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (getChildAt(i).equals(child)) {
                // Child index plus the first visible position, e.g. index 3 with firstPosition 10
                // gives 13.
                return firstPosition + i;
            }
        }

        // Child not found!
        return INVALID_POSITION;
    }

    boolean isEmptyViewDisabled() {
        return false;
    }

    /**
     * Returns a selectable position close to the given one; by default the position itself.
     *
     * @param position          the rough location in the data set of the position we want
     * @param forwardOrBackward true if we should look forward in the list for a valid position, false if we should look backwards.
     * @return index of the closest selectable position in the adapter
     */
    int adjustPosition(int position, boolean forwardOrBackward) {
        // Hook for subclasses. The base class treats every position as selectable.
        return position;
    }

    /**
     * Offset the horizontal location of all children of this view by the specified number of pixels.
     *
     * @param offset the number of pixels to offset
     * @see #offsetChildrenVertical
     */
    public void offsetChildrenHorizontal(int offset) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View v = getChildAt(i);
            v.offsetLeftAndRight(offset);
        }
    }

    /**
     * Offset the vertical location of all children of this view by the specified number of pixels.
     *
     * @param offset the number of pixels to offset
     * @see #offsetChildrenHorizontal
     */
    public void offsetChildrenVertical(int offset) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            child.offsetTopAndBottom(offset);
        }
    }

    public boolean performItemClick(View view, int position, long id) {
        if (itemClickListener != null) {
            // The click sound plays only when a listener exists, and only then is true returned.
            playSoundEffect(SoundEffectConstants.CLICK);
            itemClickListener.onItemClick(this, view, position, id);
            return true;
        }

        return false;
    }

    /**
     * Remembers the selected item, or else the first visible one, so that the layout can keep it in place after
     * the data changes.
     */
    void saveAnchorState() {
        // Nothing is saved when no children are laid out, so syncPending keeps its previous value.
        if (getChildCount() > 0) {
            syncPending = true;

            if (vertical) {
                // Size as of the last onLayout, not the current measured size.
                axisSize = heightCache;
            } else {
                axisSize = widthCache;
            }

            if (selectedPosition >= 0) {
                // The view is found through the laid-out selection, but the anchor takes the
                // pending id and position.
                View view = getChildAt(selectedPosition - firstPosition);
                anchorItemId = nextSelectedItemId;
                anchorPosition = nextSelectedPosition;
                // If the selected item is off screen the child is null, and anchorOffset keeps its
                // previous value.
                if (view != null) {
                    if (vertical) {
                        anchorOffset = view.getTop();
                    } else {
                        anchorOffset = view.getLeft();
                    }
                }
                syncMode = 0;
            } else {
                View child = getChildAt(0);
                T adapter = getAdapter();
                anchorItemId = firstPosition >= 0 && firstPosition < adapter.getCount() ? adapter.getItemId(firstPosition) : -1L;
                anchorPosition = firstPosition;
                if (child != null) {
                    if (vertical) {
                        anchorOffset = child.getTop();
                    } else {
                        anchorOffset = child.getLeft();
                    }
                }
                syncMode = 1;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // saveAnchorState relies on these cached sizes, so an override of onLayout must call
        // through to this one.
        heightCache = getHeight();
        widthCache = getWidth();
    }

    /**
     * Not supported; always throws.
     */
    @Override
    public void removeAllViews() {
        throw new UnsupportedOperationException("removeAllViews() is not supported in AdapterView");
    }

    /**
     * Not supported; always throws.
     *
     * @param child Ignored.
     */
    @Override
    public void removeView(View child) {
        throw new UnsupportedOperationException("removeView(View) is not supported in AdapterView");
    }

    /**
     * Not supported; always throws.
     *
     * @param index Ignored.
     */
    @Override
    public void removeViewAt(int index) {
        throw new UnsupportedOperationException("removeViewAt(int) is not supported in AdapterView");
    }

    /**
     * Sets the adapter that provides the data and the views for this view.
     *
     * @param adapter The adapter to use
     */
    public abstract void setAdapter(T adapter);

    /**
     * Tells the {@link AdapterItemSelectedListener}, if one has been set, that the selected item has changed.
     * The notification is posted if it cannot be sent right away.
     */
    void notifySelectionChanged() {
        if (itemSelectedListener != null) {
            // During layout or while deferred, the listener is not called directly. One notifier
            // is reused and posted once per call, so several runs can be queued.
            if (deferNotify || inLayout) {
                if (selectionNotifier == null) {
                    selectionNotifier = new SelectionNotifier();
                }
                selectionNotifier.post(selectionNotifier);
            } else {
                dispatchItemSelected();
            }
        }
    }

    /**
     * Set the view to show if the adapter is empty
     *
     * @param emptyView The view to show
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        final T adapter = getAdapter();
        // Visibility is applied immediately, so an empty view set while the adapter is empty shows
        // right away.
        boolean empty = adapter == null || adapter.isEmpty();
        updateEmptyVisibility(empty);
    }

    @Override
    public void setFocusable(boolean focusable) {
        final T adapter = getAdapter();
        boolean empty = adapter == null || adapter.getCount() == 0;
        // The requested value is kept even when the applied one is forced off by an empty adapter.
        // refreshFocusState can then apply it once items arrive.
        this.focusable = focusable;
        if (!focusable) {
            // Clearing focusable also clears touch-mode focusability, and
            // setFocusableInTouchMode(true) turns focusable on. The two stored flags therefore
            // never contradict.
            focusableInTouchMode = false;
        }
        super.setFocusable(focusable && (!empty || isEmptyViewDisabled()));
    }

    @Override
    public void setFocusableInTouchMode(boolean focusable) {
        final T adapter = getAdapter();
        boolean empty = adapter == null || adapter.getCount() == 0;
        focusableInTouchMode = focusable;
        if (focusable) {
            this.focusable = true;
        }
        super.setFocusableInTouchMode(focusable && (!empty || isEmptyViewDisabled()));
    }

    /**
     * If what we should be displaying is empty, display the empty view and hide ourselves.
     * Otherwise, display ourselves and hide the empty view.
     */
    private void updateEmptyVisibility(boolean empty) {
        // When the empty view is disabled, this view is always treated as non-empty.
        empty = isEmptyViewDisabled() ? false : empty;
        if (empty) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                setVisibility(View.GONE);
            } else {
                // If the caller just removed our empty view, make sure the list view is visible
                setVisibility(View.VISIBLE);
            }

            if (dataChanged) {
                // A view that is GONE gets no layout pass from its parent, so onLayout runs here
                // directly to refresh the cached sizes.
                onLayout(false, getLeft(), getTop(), getRight(), getBottom());
            }
        } else {
            if (emptyView != null) emptyView.setVisibility(View.GONE);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Observes the adapter and refreshes this view when its data changes.
     */
    class AdapterDataObserver extends DataSetObserver {
        // the state of the adapter before it changed
        private Parcelable savedState = null;

        AdapterDataObserver() {
        }

        @Override
        public void onChanged() {
            // inform the listview that the data has changed
            dataChanged = true;
            oldItemCount = itemCount;
            // The adapter must be non-null whenever this observer is notified. itemCount is
            // updated first so the test below can see an empty-to-non-empty transition.
            itemCount = getAdapter().getCount();
            // check if the adapter has stable ids to support savedstates
            if (getAdapter().hasStableIds() && savedState != null && oldItemCount == 0 && itemCount > 0) {
                // Only the empty-to-non-empty transition with stable ids restores saved state.
                // That state is used once and then dropped.
                Parcelable state = savedState;
                onRestoreInstanceState(state);
                savedState = null;
            } else {
                // otherwise save where we are in the list
                saveAnchorState();
            }
            // get focus and layout the list
            refreshFocusState();
            // Focus is refreshed after the count update, so a newly empty or non-empty adapter
            // takes effect before the layout.
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // inform the listview that the data has changed
            dataChanged = true;
            // Captured before the selection fields are cleared below, so the saved state still
            // holds the old selection.
            if (getAdapter().hasStableIds()) {
                // save the state of ids
                savedState = onSaveInstanceState();
            }
            // update the count
            oldItemCount = itemCount;
            itemCount = 0;
            // clear any active selection state
            nextSelectedPosition = INVALID_POSITION;
            nextSelectedItemId = INVALID_ROW_ID;
            selectedPosition = INVALID_POSITION;
            selectedItemId = INVALID_ROW_ID;
            syncPending = false;
            // With the pending position now INVALID_POSITION, the listener receives
            // onNothingSelected if a selection had been reported.
            checkSelectionChanged();
            // limit focus and re-layout
            refreshFocusState();
            requestLayout();
        }
    }

    protected void setIsVertical(boolean vertical) {
        this.vertical = vertical;
    }

    /**
     * Takes care of making sure our view reflects focusable and empty state. Either the view is not focusable or the underlying adapter is empty.
     */
    void refreshFocusState() {
        final T adapter = getAdapter();
        boolean empty = adapter == null || adapter.getCount() == 0;
        // Focus is withheld while the adapter is empty, unless the empty view is disabled.
        boolean disableFocus = empty && !isEmptyViewDisabled();
        super.setFocusableInTouchMode((disableFocus ? false : focusableInTouchMode));
        super.setFocusable((disableFocus ? false : focusable));
        if (emptyView != null) {
            // Emptiness for the empty view uses isEmpty(), while focus above uses getCount().
            empty = adapter == null || adapter.isEmpty();
            updateEmptyVisibility(empty);
        }
    }

    /**
     * Sets the position of the item to select during the next layout.
     */
    void setNextSelectedPositionInt(int position) {
        nextSelectedPosition = position;
        // The id is looked up right away, so it reflects the item at that position now, not after
        // the next layout.
        nextSelectedItemId = getItemIdAtPosition(position);
        // If we are syncing to the selected item, sync to the new one instead
        if (syncPending && syncMode == 0 && position >= 0) {
            anchorPosition = position;
            anchorItemId = nextSelectedItemId;
        }
    }

    /**
     * This method is not supported and throws an UnsupportedOperationException when called.
     *
     * @param l this listener will be ignored
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        throw new RuntimeException("Don't call setOnClickListener for an AdapterView. "
                + "You probably want setOnItemClickListener instead");
    }

    /**
     * Register a callback to be invoked when an item in this AdapterView has been clicked.
     *
     * @param listener The callback that will be invoked.
     */
    public void setOnItemClickListener(AdapterItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Register a callback to be invoked when an item in this AdapterView has been clicked and held.
     *
     * @param listener The callback that will run
     */
    public void setOnItemLongClickListener(AdapterItemLongClickListener listener) {
        if (!isLongClickable()) {
            // Item long clicks only arrive when the view itself is long-clickable.
            setLongClickable(true);
        }
        itemLongClickListener = listener;
    }

    /**
     * Register a callback to be invoked when an item in this AdapterView has been selected.
     *
     * @param listener The callback that will run
     */
    public void setOnItemSelectedListener(AdapterItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    /**
     * Set the currently selected item
     */
    void setSelectedPositionInt(int position) {
        selectedPosition = position;
        selectedItemId = getItemIdAtPosition(position);
    }

    /**
     * Sets the selection to the specified position
     * @param position The position to select.
     */
    public abstract void setSelection(int position);

    /**
     * Tells the selection listener about the current selection, or that nothing is selected.
     */
    private void dispatchItemSelected() {
        if (itemSelectedListener == null) {
            return;
        }
        int position = getSelectedItemPosition();
        // Uses the pending position. The adapter must be non-null whenever that position is not
        // negative.
        if (position >= 0) {
            View v = getSelectedView();
            itemSelectedListener.onItemSelected(this, v, position,
                    getAdapter().getItemId(position));
        } else {
            itemSelectedListener.onNothingSelected(this);
        }
    }

    /**
     * Context menu information for an item of this view.
     */
    public static class ItemContextInfo implements ContextMenu.ContextMenuInfo {
        /**
         * The view being long-clicked
         */
        public View targetView;

        /**
         * @param targetView The view in the list
         * @param position   The position in the AdapterView
         * @param id         The row id of the item
         */
        public ItemContextInfo(View targetView, int position, long id) {
            this.targetView = targetView;
        }
    }

    /**
     * Interface definition for a callback to be invoked when an item in this view has been clicked.
     */
    public interface AdapterItemClickListener {
        /**
         * Callback method to be invoked when an item in this AdapterView has been clicked.
         *
         * @param parent   The AdapterView where the click happened.
         * @param view     The view within the list where the click happened.
         * @param position The position of the view in the adapter.
         * @param id       The row id of the item that was clicked.
         */
        void onItemClick(AdapterView2<?> parent, View view, int position, long id);
    }

    /**
     * Interface definition for a callback to be invoked when an item in this view has been selected.
     */
    public interface AdapterItemSelectedListener {
        /**
         * Callback method to be invoked when a new item is selected.
         *
         * @param parent   The AdapterView where the selection happened
         * @param view     The view within the AdapterView that was clicked
         * @param position The position of the view in the adapter
         * @param id       The row id of the item that is selected
         */
        void onItemSelected(AdapterView2<?> parent, View view, int position, long id);

        /**
         * Callback method to be invoked when the selection becomes empty.
         *
         * @param parent The AdapterView that now contains no selected item
         */
        void onNothingSelected(AdapterView2<?> parent);
    }

    /**
     * Interface definition for a callback to be invoked when an item in this view has been clicked and held
     */
    public interface AdapterItemLongClickListener {
        /**
         * Callback method to be invoked when an item in this view has been clicked and held.
         *
         * @param parent   The view where the click happened
         * @param view     The child view that was clicked
         * @param position The position of the view in the list
         * @param id       The row id of the item that was clicked
         * @return true if the callback consumed the long click, false otherwise
         */
        boolean onItemLongClick(AdapterView2<?> parent, View view, int position, long id);
    }

    /**
     * A Runnable that calls back to the {@link AdapterItemSelectedListener},
     * postponing itself while the data has changed.
     */
    private class SelectionNotifier extends Handler implements Runnable {
        /**
         * The Handler's no-argument constructor binds it to the Looper of the thread that creates
         * it, the thread notifySelectionChanged runs on.
         */
        @Override
        public void run() {
            // While dataChanged is set, the run re-posts itself on every pass, so the listener
            // only hears of the selection once dataChanged is cleared.
            if (dataChanged) {
                // Data changed, so postpone the run until later.
                post(this);
            } else {
                dispatchItemSelected();
            }
        }
    }
}
