/*
 * Draws one dot per page of a ViewPager, highlights the current page, and sizes itself to the page
 * count. setViewPager stores the pager, starts watching its adapter through pagesObserver, and
 * adds listeners for page selection and adapter swaps. A data change or a new adapter requests a
 * new layout, because the width depends on the count, and a redraw; a page selection only redraws.
 * Before setViewPager the count is 0 and nothing is drawn.
 */
package com.zenranor.blehunter.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenranor.blehunter.R;

/**
 * A row of dots under a ViewPager, one per page, centered: the current page's dot is filled with
 * the fill color, the others with the page color. It follows the pager's page, adapter and
 * page count.
 */
public class CirclePageIndicator extends View {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read once from resources; every size below derives from it.
     */
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    /**
     * One observer, registered on each adapter the pager uses; onChanged remeasures because the
     * width depends on the page count.
     */
    private final DataSetObserver pagesObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(ContextCompat.getColor(context, R.color.page_indicator_page_color));
        fillPaint.setColor(ContextCompat.getColor(context, R.color.page_indicator_fill_color));
        radius = getResources().getDimension(R.dimen.page_indicator_radius);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Starts from the pager's current page, because the listener only hears later selections.
        currentPage = pager.getCurrentItem();
        watch(pager.getAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        // On an adapter swap the observer moves from the old adapter to the new one. The current
        // page is read again, since the new adapter may have a different number of pages.
        pager.addOnAdapterChangeListener((p, oldAdapter, newAdapter) -> {
            if (oldAdapter != null) {
                oldAdapter.unregisterDataSetObserver(pagesObserver);
            }
            watch(newAdapter);
            currentPage = p.getCurrentItem();
            pagesObserver.onChanged();
        });
        // Forces the first measure and draw with the pager's count.
        pagesObserver.onChanged();
    }

    private void watch(PagerAdapter adapter) {
        if (adapter != null) {
            adapter.registerDataSetObserver(pagesObserver);
        }
    }

    private int getPageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        // 0 without a pager or an adapter, which gives an empty row.
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot gets 4 radii of width, and the height is one dot plus 1 px. E.g. 3 pages,
        // radius 4 px, no padding: 48 x 9.
        int width = (int) (getPaddingLeft() + getPaddingRight() + getPageCount() * radius * 4);
        int height = (int) (getPaddingTop() + getPaddingBottom() + radius * 2 + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        // Dots 4 radii apart, the row centered in the view.
        float spacing = radius * 4;
        // Start of the row inside the padding, plus half a spacing to reach the first dot's
        // centre. E.g. width 48, 3 pages, spacing 16: left 8, dots at 8, 24 and 40.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - count * spacing) / 2 + spacing / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // A currentPage past the last page marks no dot.
            canvas.drawCircle(left + i * spacing, cy, radius, i == currentPage ? fillPaint : pagePaint);
        }
    }
}
