// Stand-in for the shaded androidx RecyclerView, which can't be had here: a list that makes and binds one holder per item.
package com.taptap.sdk.androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

/**
 * Every notify rebuilds the rows (the lists are short), the rows scroll along the layout manager's
 * orientation, and the scroll listeners hear onScrolled after scrolling and, with (0, 0), after a
 * layout that changed the range of visible rows, as the real one does.
 */
public class RecyclerView extends ViewGroup {

    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private int offset;
    private int contentSize;
    private int firstVisible = -1;
    private int lastVisible = -1;
    private float lastTouch;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) this.adapter.recyclerView = null;
        this.adapter = adapter;
        // An adapter notifies only the last RecyclerView it was given, unlike androidx, where
        // every RecyclerView sharing an adapter hears its changes.
        if (adapter != null) adapter.recyclerView = this;
        rebuild();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        // No check here that the manager is free; androidx throws IllegalArgumentException when it
        // is already attached to another RecyclerView.
        this.layoutManager = layoutManager;
        if (layoutManager != null) layoutManager.recyclerView = this;
        requestLayout();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    void rebuild() {
        removeAllViews();
        if (adapter != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) addView(adapter.createAndBind(this, i).itemView);
        }
        requestLayout();
    }

    private boolean vertical() {
        // With no layout manager, rows still lay out and scroll vertically here; androidx skips
        // layout and refuses to scroll without one.
        return !(layoutManager instanceof LinearLayoutManager)
                || ((LinearLayoutManager) layoutManager).orientation == LinearLayoutManager.VERTICAL;
    }

    private int viewport() {
        return vertical() ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        boolean vertical = vertical();
        int used = 0;
        int cross = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(
                    vertical ? getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), lp.width)
                            : lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : free,
                    !vertical ? getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), lp.height)
                            : lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : free);
            used += vertical ? child.getMeasuredHeight() : child.getMeasuredWidth();
            cross = Math.max(cross, vertical ? child.getMeasuredWidth() : child.getMeasuredHeight());
        }
        contentSize = used;
        int padW = getPaddingLeft() + getPaddingRight();
        int padH = getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize((vertical ? cross : used) + padW, widthSpec),
                resolveSize((vertical ? used : cross) + padH, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        offset = Math.max(0, Math.min(offset, contentSize - viewport()));
        boolean vertical = vertical();
        int pos = (vertical ? getPaddingTop() : getPaddingLeft()) - offset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (vertical) {
                child.layout(getPaddingLeft(), pos, getPaddingLeft() + w, pos + h);
                pos += h;
            } else {
                child.layout(pos, getPaddingTop(), pos + w, getPaddingTop() + h);
                pos += w;
            }
        }
        int first = findVisible(false);
        int last = first < 0 ? -1 : first + visibleCount() - 1;
        if (first != firstVisible || last != lastVisible) {
            firstVisible = first;
            lastVisible = last;
            dispatchScrolled(0, 0);
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        boolean vertical = vertical();
        int target = Math.max(0, Math.min(offset + (vertical ? y : x), contentSize - viewport()));
        int moved = target - offset;
        if (moved == 0) return;
        offset = target;
        onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        dispatchScrolled(vertical ? 0 : moved, vertical ? moved : 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float now = vertical() ? e.getY() : e.getX();
        if (e.getAction() == MotionEvent.ACTION_MOVE) scrollBy((int) (lastTouch - now), (int) (lastTouch - now));
        lastTouch = now;
        return true;
    }

    private void dispatchScrolled(int dx, int dy) {
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrolled(this, dx, dy);
    }

    /** The first row inside the viewport (wholly inside it when complete), or -1. */
    int findVisible(boolean complete) {
        int start = vertical() ? getPaddingTop() : getPaddingLeft();
        int end = start + viewport();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childStart = vertical() ? child.getTop() : child.getLeft();
            int childEnd = vertical() ? child.getBottom() : child.getRight();
            if (complete ? childStart >= start && childEnd <= end : childEnd > start && childStart < end) return i;
        }
        return -1;
    }

    int visibleCount() {
        int first = findVisible(false);
        if (first < 0) return 0;
        int end = (vertical() ? getPaddingTop() : getPaddingLeft()) + viewport();
        int count = 0;
        for (int i = first; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if ((vertical() ? child.getTop() : child.getLeft()) >= end) break;
            count++;
        }
        return count;
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        VH createAndBind(ViewGroup parent, int position) {
            VH holder = onCreateViewHolder(parent, getItemViewType(position));
            holder.position = position;
            onBindViewHolder(holder, position);
            return holder;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) recyclerView.rebuild();
        }

        public final void notifyItemChanged(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemChanged(int position, Object payload) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        public final void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getBindingAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;

        /** The rows that the viewport shows. */
        public int getChildCount() {
            return recyclerView == null ? 0 : recyclerView.visibleCount();
        }

        public int getItemCount() {
            return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        }
    }

    /**
     * Only onScrolled exists here; androidx also has onScrollStateChanged, which this stub never
     * calls.
     */
    public abstract static class OnScrollListener {

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
