// Stand-in for the list-view-animations ContextualUndoAdapter variant the app was built with (no
// published release has it: the served one knows one swipe action and none of these listeners).
// It wraps a BaseAdapter: a row swiped left is deleted, swiped right archived; the row first turns
// into the undo row (showing the action's label) and the action runs when the undo time runs out,
// when another row is swiped or when removePendingItem() is called. The undo button cancels it.
package com.haarman.listviewanimations.itemmanipulation.contextualundo;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ContextualUndoAdapter extends BaseAdapter implements View.OnTouchListener {

    public interface DeleteItemCallback {
        void deleteItem(int position);

        void archiveItem(int position);
    }

    public interface UndoTextProvider {
        String getDeletedText();

        String getArchivedText();
    }

    /** Asked with the row's position in the list, headers counted; the other callbacks get this adapter's. */
    public interface SwipeFilter {
        boolean isSwipeable(int position);
    }

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    public interface RemoveWhileAnimatingListener {
        void onRemoveWhileAnimating();
    }

    public interface UndoHandler {
        void onUndo(View view);
    }

    private final BaseAdapter adapter;
    private final int undoLayoutResId;
    private final int undoActionResId;
    private final int autoDeleteTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable commit = new Runnable() {
        @Override
        public void run() {
            animateRemovePendingItem();
        }
    };

    private AbsListView listView;
    private DeleteItemCallback deleteItemCallback;
    private UndoTextProvider undoTextProvider;
    private SwipeFilter swipeFilter;
    private AnimationEndListener animationEndListener;
    private RemoveWhileAnimatingListener removeWhileAnimatingListener;
    private UndoHandler undoHandler;

    private int pendingPosition = -1;
    private boolean pendingArchive;
    private boolean animating;

    private float downX, downY;
    private int downPosition = -1;
    private View swipedView;

    public ContextualUndoAdapter(BaseAdapter adapter, int undoLayoutResId, int undoActionResId, int autoDeleteTime) {
        this.adapter = adapter;
        this.undoLayoutResId = undoLayoutResId;
        this.undoActionResId = undoActionResId;
        this.autoDeleteTime = autoDeleteTime;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void setAbsListView(AbsListView listView) {
        this.listView = listView;
        listView.setOnTouchListener(this);
    }

    public void setDeleteItemCallback(DeleteItemCallback callback) {
        this.deleteItemCallback = callback;
    }

    public void setUndoTextProvider(UndoTextProvider provider) {
        this.undoTextProvider = provider;
    }

    public void setSwipeFilter(SwipeFilter filter) {
        this.swipeFilter = filter;
    }

    public void setAnimationEndListener(AnimationEndListener listener) {
        this.animationEndListener = listener;
    }

    public void setRemoveWhileAnimatingListener(RemoveWhileAnimatingListener listener) {
        this.removeWhileAnimatingListener = listener;
    }

    public void setUndoHandler(UndoHandler handler) {
        this.undoHandler = handler;
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == pendingPosition ? adapter.getViewTypeCount() : adapter.getItemViewType(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return position != pendingPosition && adapter.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position != pendingPosition) {
            return adapter.getView(position, convertView, parent);
        }
        View undoRow = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(undoLayoutResId, parent, false);
        undoRow.setAlpha(1f);
        TextView label = findLabel(undoRow);
        if (label != null && undoTextProvider != null) {
            label.setText(pendingArchive ? undoTextProvider.getArchivedText() : undoTextProvider.getDeletedText());
        }
        undoRow.findViewById(undoActionResId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undo(view);
            }
        });
        return undoRow;
    }

    /** The undo row's text: its first TextView other than the undo button. */
    private TextView findLabel(View view) {
        if (view instanceof TextView && view.getId() != undoActionResId) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findLabel(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Marks the row as swiped: it shows the undo row until the action runs or is undone. */
    public void swipeViewAtPosition(int position, boolean archive) {
        if (animating) {
            if (removeWhileAnimatingListener != null) {
                removeWhileAnimatingListener.onRemoveWhileAnimating();
            }
            return;
        }
        removePendingItem();
        pendingPosition = position;
        pendingArchive = archive;
        notifyDataSetChanged();
        handler.postDelayed(commit, autoDeleteTime);
    }

    private void undo(View view) {
        handler.removeCallbacks(commit);
        pendingPosition = -1;
        notifyDataSetChanged();
        if (undoHandler != null) {
            undoHandler.onUndo(view);
        }
    }

    /** Runs the pending action at once, without animation. */
    public void removePendingItem() {
        handler.removeCallbacks(commit);
        if (pendingPosition < 0) {
            return;
        }
        int position = pendingPosition;
        pendingPosition = -1;
        if (deleteItemCallback != null) {
            if (pendingArchive) {
                deleteItemCallback.archiveItem(position);
            } else {
                deleteItemCallback.deleteItem(position);
            }
        }
        notifyDataSetChanged();
    }

    /** Fades the undo row out, then runs the pending action. */
    private void animateRemovePendingItem() {
        View row = pendingRow();
        if (row == null) {
            removePendingItem();
            return;
        }
        animating = true;
        row.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                animating = false;
                removePendingItem();
                if (animationEndListener != null) {
                    animationEndListener.onAnimationEnd();
                }
            }
        });
    }

    private View pendingRow() {
        if (listView == null || pendingPosition + headerCount() < listView.getFirstVisiblePosition()
                || pendingPosition + headerCount() > listView.getLastVisiblePosition()) {
            return null;
        }
        return listView.getChildAt(pendingPosition + headerCount() - listView.getFirstVisiblePosition());
    }

    /** The list's rows above this adapter's (a pull-to-refresh header), which list positions count. */
    private int headerCount() {
        return listView instanceof ListView ? ((ListView) listView).getHeaderViewsCount() : 0;
    }

    /** Follows a finger moving sideways over a row; a swipe over a third of its width counts. */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downPosition = listView.pointToPosition((int) downX, (int) downY) - headerCount();
                swipedView = null;
                return false;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - downX;
                if (swipedView == null && downPosition >= 0 && downPosition < getCount()
                        && downPosition != pendingPosition
                        && Math.abs(dx) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(event.getY() - downY)
                        && (swipeFilter == null || swipeFilter.isSwipeable(downPosition + headerCount()))) {
                    swipedView = listView.getChildAt(downPosition + headerCount() - listView.getFirstVisiblePosition());
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swipedView != null) {
                    swipedView.setTranslationX(dx);
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swipedView == null) {
                    return false;
                }
                float dx = event.getX() - downX;
                swipedView.setTranslationX(0);
                swipedView = null;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > listView.getWidth() / 3f) {
                    swipeViewAtPosition(downPosition, dx > 0);
                }
                return true;
        }
        return false;
    }
}
