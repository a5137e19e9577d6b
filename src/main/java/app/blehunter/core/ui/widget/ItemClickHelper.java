/*
 * Turns a tap on a RecyclerView row into a call to the listener with the row's view and adapter
 * position, using a GestureDetector to tell taps from other touches.
 */
package app.blehunter.core.ui.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Hears taps on the rows of a RecyclerView: the row tapped and its position.
 */
public class ItemClickHelper implements RecyclerView.OnItemTouchListener {

    public interface ItemClickListener {
        void onItemClick(View childView, int position);
    }

    private final ItemClickListener listener;
    private final GestureDetector detector;

    public ItemClickHelper(Context context, ItemClickListener listener) {
        this.listener = listener;
        // Only onSingleTapUp reports handled, so the detector returns true on the up event of a
        // tap, while the down, moves and flings keep the other callbacks' false default.
        this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && detector.onTouchEvent(e)) {
            // Intercepting only that up event lets rows get the down and lets the list keep its
            // scrolling; the position can be RecyclerView.NO_POSITION (-1) for a row being
            // removed.
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
