/*
 * Measures and places children in wrapped rows. onMeasure does all the work: it measures each
 * visible child, groups the children into FlowLine objects, and stores each child's x and y in its
 * LayoutParams. onLayout only reads those stored positions, so it needs a measure pass over the
 * same children first. Children marked GONE are skipped in both passes, which keeps the two passes
 * in step.
 */
package com.fendedex.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out left to right in lines, a new line when the next child does not fit. With a
 * cell size n every child is one n-th of the width wide, so n children make a line.
 */
public class FlowLayout extends ViewGroup {
    private final LayoutConfiguration configuration = new LayoutConfiguration(0);
    /**
     * A value of 0 or less turns fixed cell widths off, and each child then measures itself.
     */
    private int cellsize;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCellsize(int cellsize) {
        this.cellsize = cellsize;
        // The cell size changes child widths, so a new measure pass is needed.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // When the width is unspecified, lines get no real bound and cell widths are not used.
        int maxSize = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // For example, a 600 px inner width with cellsize 3 gives 200 px per cell.
        int cellWidth = cellsize > 0 && widthMode != MeasureSpec.UNSPECIFIED ? maxSize / cellsize : 0;

        // The first line exists before the loop, so there is always at least one line.
        List<FlowLine> lines = new ArrayList<FlowLine>();
        FlowLine line = new FlowLine(maxSize, configuration);
        lines.add(line);
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int heightSpec = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);
            if (cellWidth > 0) {
                // The cell width includes the horizontal margins: a 200 px cell with 10 px margins
                // on each side measures the child exactly 180 px wide, and never below 0.
                child.measure(MeasureSpec.makeMeasureSpec(
                        Math.max(0, cellWidth - lp.leftMargin - lp.rightMargin), MeasureSpec.EXACTLY), heightSpec);
            } else {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
            // length and thickness are filled in before the child is offered to a line.
            lp.length = child.getMeasuredWidth() + lp.rightMargin;
            lp.thickness = child.getMeasuredHeight() + lp.bottomMargin;
            // A line wraps only once it holds a view, so a child too wide for any line still gets
            // a line of its own instead of leaving an empty one.
            if (!line.getViews().isEmpty() && !line.canFit(child)) {
                line = new FlowLine(maxSize, configuration);
                lines.add(line);
            }
            line.addView(child);
            lp.x = getPaddingLeft() + line.getLineStart();
            // Tracks the widest extent reached on any line, which becomes the measured content
            // width.
            width = Math.max(width, line.getLineStart() + lp.getLength());
        }

        int top = getPaddingTop();
        for (FlowLine each : lines) {
            for (View child : each.getViews()) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Every child on a line starts at the line's top plus its own top margin.
                lp.y = top + lp.getSpacingThickness();
            }
            // The next line starts below this line's cross size plus its line spacing.
            top += each.getCrossSize() + each.getLineSpacing();
        }
        // resolveSize fits the wanted size to each spec's mode and limit.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(top + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Uses the positions computed in onMeasure; nothing is recalculated here.
            child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Keeps the casts to this LayoutParams in onMeasure and onLayout valid; other params are
        // converted by generateLayoutParams.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * A child's place and measured size; its left margin spaces it along its line, its top one across.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        /**
         * x and y are written by onMeasure and read by onLayout; length is the measured width plus
         * the right margin, and thickness is the measured height plus the bottom margin.
         */
        int x;
        int y;
        int length;
        int thickness;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        int getSpacingLength() {
            return leftMargin;
        }

        int getLength() {
            return length;
        }

        int getSpacingThickness() {
            return topMargin;
        }

        int getThickness() {
            return thickness;
        }
    }
}
