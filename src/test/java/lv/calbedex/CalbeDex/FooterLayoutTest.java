package lv.calbedex.CalbeDex;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import lv.calbedex.CalbeDex.layouts.FooterLayout;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

/** The flow layout of the offer items' footer chips (job 7). */
public class FooterLayoutTest extends AppTestBase {

    @Test
    public void chipsWrapOntoCentredLinesBelowTheTallestOfTheLineAbove() {
        // Density 1: the gap between chips is 2 px. Line 1 is 100 + 2 + 100 = 202 px wide, line 2
        // is 100 + 2 + 60 = 162 px.
        FooterLayout footer = layout(0, new int[][] { { 100, 30 }, { 100, 40 }, { 100, 30 }, { 60, 30 } });
        assertEquals(72, footer.getMeasuredHeight());
        assertEquals("49,0 151,0 69,42 171,42", boxes(footer));
        // A first chip as wide as the footer fills its own line.
        assertEquals("0,0 125,32", boxes(layout(0, new int[][] { { 300, 30 }, { 50, 30 } })));
        // A first chip wider than the footer stays on its own line, centred over it.
        assertEquals("-5,0 125,32", boxes(layout(0, new int[][] { { 310, 30 }, { 50, 30 } })));
        // Padding is left out of the width the lines are centred in.
        assertEquals("49,10 151,10", boxes(layout(10, new int[][] { { 100, 30 }, { 100, 30 } })));
    }

    private static FooterLayout layout(int padding, int[][] sizes) {
        FooterLayout footer = new FooterLayout(app());
        footer.setPadding(padding, padding, padding, padding);
        for (int[] size : sizes) {
            footer.addView(new View(app()), new ViewGroup.LayoutParams(size[0], size[1]));
        }
        footer.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(500, AT_MOST));
        footer.layout(0, 0, 300, footer.getMeasuredHeight());
        return footer;
    }

    private static String boxes(FooterLayout footer) {
        StringBuilder boxes = new StringBuilder();
        for (int i = 0; i < footer.getChildCount(); i++) {
            View child = footer.getChildAt(i);
            boxes.append(i > 0 ? " " : "").append(child.getLeft()).append(',').append(child.getTop());
        }
        return boxes.toString();
    }
}
