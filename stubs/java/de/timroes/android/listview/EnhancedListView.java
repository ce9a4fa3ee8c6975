// Stand-in for de.timroes.android.listview.EnhancedListView (swipe to dismiss with undo), with the
// fields MessagesFragment sets: a row dragged sideways further than c pixels is dismissed through
// b_3, then a popup offers undo until the next dismiss, a timeout or the list leaving its window.
package de.timroes.android.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class EnhancedListView extends ListView {

    private static final int UNDO_HIDE_DELAY = 5000;

    /** Swipe to dismiss is on. */
    public boolean a;
    /** Called for each dismissed row. */
    public h b_3;
    /** Distance in pixels a row must be dragged sideways to be dismissed. */
    public int c;

    private final int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private View downView;
    private boolean swiping;

    private n pendingUndo;
    private PopupWindow undoPopup;
    private TextView undoTitle;

    private final Runnable undoTimeout = new Runnable() {
        @Override
        public void run() {
            discardUndo();
        }
    };

    public EnhancedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!a || b_3 == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            downPosition = pointToPosition((int) downX, (int) downY);
            downView = downPosition == INVALID_POSITION ? null : getChildAt(downPosition - getFirstVisiblePosition());
            swiping = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (downView == null) {
                break;
            }
            float dx = ev.getX() - downX;
            if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                swiping = true;
                // The list stops its own handling (press, click, scroll) of this gesture.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            if (swiping) {
                downView.setTranslationX(dx);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (swiping) {
                // The row snaps straight back, and a dismissed row is handed to the callback
                // without any slide-out or collapse animation. The library's EnhancedListView
                // animates a dismissed row away before calling back.
                downView.setTranslationX(0);
                boolean dismiss = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(ev.getX() - downX) > c;
                int position = downPosition;
                downView = null;
                swiping = false;
                if (dismiss) {
                    dismiss(position);
                }
                return true;
            }
            downView = null;
            break;
        }
        return super.onTouchEvent(ev);
    }

    private void dismiss(int position) {
        discardUndo();
        n undoable = b_3.a(position);
        if (undoable != null) {
            showUndo(undoable);
        }
    }

    private void showUndo(n undoable) {
        pendingUndo = undoable;
        if (undoPopup == null) {
            LinearLayout content = new LinearLayout(getContext());
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER_VERTICAL);
            undoTitle = new TextView(getContext());
            Button undoButton = new Button(getContext());
            undoButton.setText("Undo");
            undoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    undo();
                }
            });
            content.addView(undoTitle);
            content.addView(undoButton);
            undoPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        undoTitle.setText(undoable.b());
        if (!undoPopup.isShowing()) {
            undoPopup.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        removeCallbacks(undoTimeout);
        postDelayed(undoTimeout, UNDO_HIDE_DELAY);
    }

    private void undo() {
        n undoable = pendingUndo;
        hideUndo();
        if (undoable != null) {
            undoable.a();
        }
    }

    private void discardUndo() {
        n undoable = pendingUndo;
        hideUndo();
        if (undoable != null) {
            undoable.c();
        }
    }

    private void hideUndo() {
        pendingUndo = null;
        removeCallbacks(undoTimeout);
        if (undoPopup != null && undoPopup.isShowing()) {
            undoPopup.dismiss();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        discardUndo();
        super.onDetachedFromWindow();
    }
}
