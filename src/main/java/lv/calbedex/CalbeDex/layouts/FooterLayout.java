/*
 * Places children left to right in rows, wrapping when the next child would pass the content
 * width, and centres each row horizontally. onMeasure measures every visible child, stores its
 * top-left corner in the child's FooterLayout.LayoutParams and records each row's width in
 * mLineWidths. onLayout then reads those positions and widths, starting the next row whenever a
 * child's y grows. It therefore depends on the last onMeasure run over the same children. Children
 * are separated sideways and between rows by a gap of 2 dp rounded to pixels.
 */
package lv.calbedex.CalbeDex.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FooterLayout extends ViewGroup {
    /**
     * Width of each row from the last onMeasure, inner gaps included and trailing gap excluded, in
     * row order; cleared and rebuilt on every measure.
     */
    private final List<Integer> mLineWidths = new ArrayList<>();

    public FooterLayout(Context context) {
        super(context);
    }

    public FooterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FooterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int controlMaxWidth;
        int controlMaxHeight;

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        // Positions wrap only when the width is bounded.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int lineWidth = 0;
        int lineHeight = 0;

        // xNewline is where the next child would start on the current row and yNewLine the top of
        // that row, both measured from the padding.
        int xNewline = 0;
        int yNewLine = 0;

        // Tallest child height on the current row plus the gap, added to yNewLine when a row
        // wraps; it is 0 before the first child, so the first row starts at the top.
        int margin = 0;

        controlMaxWidth = 0;
        controlMaxHeight = 0;

        mLineWidths.clear();

        for (int index = 0, count = getChildCount(); index < count; ++index) {
            View child = getChildAt(index);
            if (child.getVisibility() == View.GONE) continue;

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.measure(
                    getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width),
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));

            // 2 dp rounded to the nearest pixel, so 2 px at density 1.
            int gapMargin = (int) (2 * getContext().getResources().getDisplayMetrics().density + 0.5f);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Right edge of this child, without the trailing gap
            int lineLength = xNewline + childWidth;
            xNewline = lineLength + gapMargin;

            // Line widths for centring are tracked apart from the positions below, with the same
            // wrap test. A recorded width excludes the trailing gap. The first child of a line
            // never wraps, even when it alone is wider than the line.
            if (widthMode != MeasureSpec.UNSPECIFIED && lineLength > maxWidth && lineLength > childWidth) {
                // Example with content width 100, gap 2 and three children 40 px wide: the first
                // two reach line lengths 40 and 82, so lineWidth is 82; the third reaches 124, so
                // 82 is recorded and lineWidth restarts at 40.
                mLineWidths.add(lineWidth);
                lineWidth = childWidth;
            } else {
                if (lineWidth == 0) {
                    lineWidth = childWidth;
                } else {
                    lineWidth += childWidth;
                    lineWidth += gapMargin;
                }
            }
            // On wrap the child moves to x 0 of a new row below the previous row's tallest child
            // plus the gap; in the example, with children 20 px tall, the third child lands at y
            // 22.
            if (widthMode != MeasureSpec.UNSPECIFIED && lineLength > maxWidth && lineLength > childWidth) {
                yNewLine += margin;
                lineHeight = childHeight;
                lineLength = childWidth;
                margin = childHeight + gapMargin;
                xNewline = lineLength + gapMargin;
            }

            margin = Math.max(margin, childHeight + gapMargin);
            lineHeight = Math.max(lineHeight, childHeight);

            // The stored x is the child's left edge and already includes the left padding; y
            // includes the top padding.
            lp.setPosition(getPaddingLeft() + lineLength - childWidth, getPaddingTop() + yNewLine);

            // The width is the furthest row end reached and the height the bottom of the current
            // row; resolveSize then fits both to the parent's specs.
            controlMaxWidth = Math.max(controlMaxWidth, lineLength);
            controlMaxHeight = yNewLine + lineHeight;
        }

        // The last row is never closed by a wrap, so its width is added here; with no visible
        // children the list holds a single 0.
        mLineWidths.add(lineWidth);

        controlMaxWidth += getPaddingLeft() + getPaddingRight();
        controlMaxHeight += getPaddingBottom() + getPaddingTop();

        setMeasuredDimension(
                resolveSize(controlMaxWidth, widthMeasureSpec),
                resolveSize(controlMaxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxChildCount = this.getChildCount();
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();

        // Starts at the top padding, which equals the first row's y, so the first child does not
        // advance lineIndex.
        int yNewLine = getPaddingTop();
        int lineIndex = 0;

        for (int index = 0; index < maxChildCount; index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == View.GONE) continue;

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int width = mLineWidths.get(lineIndex);

            // A position below the previous child starts a new line
            if (lp.y > yNewLine) {
                lineIndex++;
                yNewLine = lp.y;
                width = mLineWidths.get(lineIndex);
            }

            // Center each line horizontally
            int lineOffset = (maxWidth - width) / 2;
            // With content width 100 and row widths 82 and 40, the offsets are 9 and 30; a lone
            // child wider than the row gets a negative offset and overhangs both sides equally.
            child.layout(
                    lp.x + lineOffset,
                    lp.y,
                    lp.x + childWidth + lineOffset,
                    lp.y + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other params makes the framework convert them through generateLayoutParams,
        // which keeps the casts in onMeasure and onLayout valid.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FooterLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height come from the source; x and y stay 0 until the next onMeasure.
        return new LayoutParams(p);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Top-left corner of the child in this layout's coordinates, written only through
         * setPosition during onMeasure.
         */
        private int x, y;

        LayoutParams(Context context, AttributeSet attr) {
            super(context, attr);
        }

        LayoutParams(int width, int height) {
            super(width, height);
        }

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        void setPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
