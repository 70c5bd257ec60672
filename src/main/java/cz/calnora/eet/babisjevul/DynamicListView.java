package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be moved by dragging their icon (imageView_icon) up or down. Each time
 * the finger reaches another row, onEventListener is asked whether the two rows may change places
 * and, if so, makes the swap; the list is then redrawn. A tap on the icon without moving clicks
 * the row. Long press stays free for the context menu.
 */
public class DynamicListView extends ListView {

    public interface OnEventListener {
        boolean isSwapable(ListView parent, int startPosition, int endPosition);
        void onSwap(ListView parent, int startPosition, int endPosition);
    }

    public OnEventListener onEventListener;

    private int dragPosition = INVALID_POSITION;
    private boolean isMoved;

    public DynamicListView(Context context) {
        super(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // tah zacina jen na ikone radku
                dragPosition = isOnIcon(position, ev) ? position : INVALID_POSITION;
                isMoved = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragPosition == INVALID_POSITION)
                    break;

                if (position != INVALID_POSITION && position != dragPosition && onEventListener != null
                        && onEventListener.isSwapable(this, dragPosition, position)) {
                    onEventListener.onSwap(this, dragPosition, position);
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                    dragPosition = position;
                    isMoved = true;
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragPosition == INVALID_POSITION)
                    break;

                if (!isMoved && ev.getActionMasked() == MotionEvent.ACTION_UP && dragPosition == position) {
                    performItemClick(getChildAt(position - getFirstVisiblePosition()), position, getItemIdAtPosition(position));
                }
                dragPosition = INVALID_POSITION;
                return true;
        }

        if (dragPosition != INVALID_POSITION)
            return true;

        return super.onTouchEvent(ev);
    }

    private boolean isOnIcon(int position, MotionEvent ev) {
        if (position == INVALID_POSITION)
            return false;

        View icon = getChildAt(position - getFirstVisiblePosition()).findViewById(R.id.imageView_icon);
        if (icon == null || !icon.isShown())
            return false;

        // obdelnik ikony v souradnicich tohoto listu
        Rect rect = new Rect();
        icon.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(icon, rect);

        return rect.contains((int) ev.getX(), (int) ev.getY());
    }
}
