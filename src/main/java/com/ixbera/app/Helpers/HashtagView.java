/*
 * setData replaces every child with one TextView per string and clears the selection. While select
 * mode is on, each tag's click toggles its string in selectedItems, restyles the chip and notifies
 * the listeners. onMeasure and onLayout wrap rows the same greedy way at the available width with
 * a 6dp gap, so a change to one must be mirrored in the other. Selection is tracked by string
 * value, so tags with equal text share one entry in the selected list.
 */
package com.ixbera.app.Helpers;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags laid out in rows that wrap, one rounded chip per tag. In select mode a tap toggles a tag;
 * selected tags are drawn filled.
 */
public class HashtagView extends ViewGroup {

    /**
     * Receives the tag's string and its new state after each toggle.
     */
    public interface TagsSelectListener {
        void onItemSelected(Object item, boolean isSelected);
    }

    private final List<String> selectedItems = new ArrayList<>();
    /**
     * Called in list order on every toggle.
     */
    private final List<TagsSelectListener> selectListeners = new ArrayList<>();
    private final float density;
    /**
     * False by default, so taps do nothing until setInSelectMode(true) is called.
     */
    private boolean inSelectMode;

    public HashtagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setData(List<String> data) {
        removeAllViews();
        selectedItems.clear();
        for (final String item : data) {
            final TextView tag = new TextView(getContext());
            tag.setText(item);
            tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // 8dp of padding top and bottom, 16dp left and right.
            int pad = (int) (8 * density);
            tag.setPadding(2 * pad, pad, 2 * pad, pad);
            showState(tag, false);
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!inSelectMode) {
                        return;
                    }
                    // Membership decides the new state: a string already present is removed, an
                    // absent one is added.
                    boolean selected = !selectedItems.contains(item);
                    if (selected) {
                        selectedItems.add(item);
                    } else {
                        selectedItems.remove(item);
                    }
                    showState(tag, selected);
                    for (TagsSelectListener listener : selectListeners) {
                        listener.onItemSelected(item, selected);
                    }
                }
            });
            addView(tag);
        }
    }

    public void setInSelectMode(boolean inSelectMode) {
        this.inSelectMode = inSelectMode;
    }

    public List<String> getSelectedItems() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(selectedItems);
    }

    public void removeOnTagSelectListener(TagsSelectListener listener) {
        selectListeners.remove(listener);
    }

    private void showState(TextView tag, boolean selected) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(16 * density);
        // Every chip has a 1dp grey border; selected chips are filled grey with white text, and
        // unselected ones are transparent.
        background.setStroke((int) density, 0xFF888888);
        background.setColor(selected ? 0xFF888888 : 0x00000000);
        tag.setBackground(background);
        tag.setTextColor(selected ? 0xFFFFFFFF : 0xFF444444);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int gap = (int) (6 * density);
        int x = 0, rowHeight = 0, height = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child's width is capped at the available width, and its height is left
            // unconstrained.
            child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            // A child starts a new row when it would overflow, unless it is first in its row, so
            // an over-wide tag gets a row to itself. e.g. with maxWidth 300 and gap 12, two 120 px
            // tags leave x at 264, and a third (264 + 120 > 300) wraps.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                height += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + gap;
            // x includes a trailing gap, which is removed here.
            width = Math.max(width, x - gap);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    // Places the children in rows the same way onMeasure counted them, each row centred.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int gap = (int) (6 * density);
        int y = getPaddingTop();
        int start = 0;
        while (start < getChildCount()) {
            int end = start, rowWidth = 0, rowHeight = 0;
            while (end < getChildCount()) {
                View child = getChildAt(end);
                // Same rule as onMeasure: the running width plus a gap plus this child is compared
                // with maxWidth.
                int next = rowWidth + (end > start ? gap : 0) + child.getMeasuredWidth();
                if (end > start && next > maxWidth) {
                    break;
                }
                rowWidth = next;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                end++;
            }
            // e.g. maxWidth 300 and rowWidth 252 shift the row by 24.
            int x = getPaddingLeft() + (maxWidth - rowWidth) / 2;
            for (int i = start; i < end; i++) {
                View child = getChildAt(i);
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + gap;
            }
            y += rowHeight + gap;
            start = end;
        }
    }
}
