package com.zenranor.blehunter.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A pager whose pages go round: after the last page comes the first, before the first the last.
 * Inside, the given pages are framed by a copy of the last before them and of the first after
 * them; on reaching a copy the pager jumps to the page it copies. getAdapter, getCurrentItem,
 * setCurrentItem and the page listeners speak of the given pages only. With boundary caching the
 * copies' pages are kept rather than made again each time.
 */
public class LoopViewPager extends ViewPagerFixed {
    private PagerAdapter pages;
    private boolean boundaryCaching;

    public LoopViewPager(Context context) {
        this(context, null);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                int item = LoopViewPager.super.getCurrentItem();
                if (state == SCROLL_STATE_IDLE && looping() && (item == 0 || item == pages.getCount() + 1)) {
                    LoopViewPager.super.setCurrentItem(toInner(toPage(item)), false);
                }
            }
        });
    }

    public void setBoundaryCaching(boolean boundaryCaching) {
        this.boundaryCaching = boundaryCaching;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        pages = adapter;
        super.setAdapter(adapter == null ? null : new Loop(adapter));
        super.setCurrentItem(toInner(0), false);
    }

    @Override
    public PagerAdapter getAdapter() {
        return pages;
    }

    @Override
    public int getCurrentItem() {
        return toPage(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(toInner(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(toInner(item), smoothScroll);
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        super.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                listener.onPageScrolled(toPage(position), offset, offsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(toPage(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        });
    }

    /** With two pages or more the pager goes round; one page stays as it is. */
    private boolean looping() {
        return looping(pages);
    }

    private static boolean looping(PagerAdapter adapter) {
        return adapter != null && adapter.getCount() > 1;
    }

    private int toInner(int page) {
        return looping() ? page + 1 : page;
    }

    private int toPage(int inner) {
        return toPage(pages, inner);
    }

    private static int toPage(PagerAdapter adapter, int inner) {
        if (!looping(adapter)) {
            return inner;
        }
        int count = adapter.getCount();
        return ((inner - 1) % count + count) % count;
    }

    /** The given pages with a copy at each end. */
    private class Loop extends PagerAdapter {
        private final PagerAdapter pages;
        private final SparseArray<Object> kept = new SparseArray<>();

        Loop(PagerAdapter pages) {
            this.pages = pages;
            // The pager's own change hook is on this wrapper: the given adapter's changes reach it.
            pages.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return looping(pages) ? pages.getCount() + 2 : pages.getCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = boundaryCaching ? kept.get(position) : null;
            if (page != null) {
                kept.remove(position);
                return page;
            }
            return pages.instantiateItem(container, toPage(pages, position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (boundaryCaching && looping(pages) && (position == 0 || position == getCount() - 1)) {
                kept.put(position, object);
            } else {
                pages.destroyItem(container, toPage(pages, position), object);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return pages.isViewFromObject(view, object);
        }

        /** Who watches the pages watches the given adapter. */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            pages.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            pages.unregisterDataSetObserver(observer);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            pages.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            pages.finishUpdate(container);
        }
    }
}
