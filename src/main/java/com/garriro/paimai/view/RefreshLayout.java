/*
 * Adds a pull-up load-more trigger to SwipeRefreshLayout, for a list nested anywhere inside it.
 * dispatchTouchEvent records where a gesture started and where the finger last was. On release,
 * and on every scroll callback, canLoad requires all of these: load-more is on, a listener is set,
 * no load is running, the last adapter row is visible, and the finger moved up by at least the
 * touch slop. The list is found lazily, on the first layout or the first setLoading call, and this
 * layout then becomes its scroll listener. setLoading(false) clears both the loading flag and the
 * gesture positions.
 */
package com.garriro.paimai.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.garriro.paimai.R;

/**
 * Pull down to refresh (SwipeRefreshLayout) plus load-more: when the list inside is at its last
 * row and the user pulls up, setLoading(true) is called and the OnLoadListener asked for the next
 * page. The caller ends it with setLoading(false). A ListView shows a footer while loading.
 * The list is the first AbsListView inside this layout, or the one that reports its scrolling
 * here through setOnScrollListener.
 */
public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    private final int mTouchSlop;
    private final View mFooterView;
    private AbsListView mListView;
    private OnLoadListener mOnLoadListener;

    private int mYDown;
    private int mLastY;
    private boolean isLoading = false;
    private boolean load_More = true;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The touch slop is the platform's minimum travel for a movement to count as a drag,
        // scaled to the screen density; isPullUp compares against it.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The footer is inflated without a parent, so it appears only once setLoading adds it as a
        // list footer.
        mFooterView = LayoutInflater.from(context).inflate(R.layout.view_refresh_footer, null, false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Once a list is found it is kept, so later layout passes skip the search.
        if (mListView == null) {
            findListView();
        }
    }

    private void findListView() {
        mListView = findAbsListView(this);
        if (mListView != null) {
            // From here on, onScroll checks for a load while the list is scrolling.
            mListView.setOnScrollListener(this);
        }
    }

    /**
     * Searches depth first, in child order: the first AbsListView met wins, whether it is a direct
     * child or inside an earlier child's subtree.
     */
    private static AbsListView findAbsListView(ViewGroup group) {
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            if (child instanceof AbsListView) {
                return (AbsListView) child;
            }
            if (child instanceof ViewGroup) {
                AbsListView found = findAbsListView((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen Y keeps the two positions comparable even while the list moves under
                // the finger.
                mYDown = (int) event.getRawY();
                mLastY = mYDown;
                break;
            case MotionEvent.ACTION_MOVE:
                mLastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Checking on release catches a pull-up at the bottom, when the list cannot scroll
                // further and so sends no onScroll.
                if (canLoad()) {
                    loadData();
                }
                break;
        }
        // Every event is still passed on, so the list and the pull-down refresh receive all
        // touches.
        return super.dispatchTouchEvent(event);
    }

    private boolean canLoad() {
        return load_More && mOnLoadListener != null && !isLoading && isBottom() && isPullUp();
    }

    private boolean isBottom() {
        return mListView != null && mListView.getAdapter() != null && mListView.getCount() > 0
                && mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1;
    }

    private boolean isPullUp() {
        // A positive difference means upward movement: down at y=800 and last at y=760 gives 40,
        // which counts if the slop is, say, 24.
        return (mYDown - mLastY) >= mTouchSlop;
    }

    private void loadData() {
        // isLoading is set before the listener runs, so scroll callbacks fired during onLoad
        // cannot start a second load.
        setLoading(true);
        mOnLoadListener.onLoad();
    }

    /**
     * true shows the loading footer (ListView only) and blocks further loads; false ends it.
     */
    public void setLoading(boolean loading) {
        if (mListView == null) {
            // This lets a caller show the footer before the first layout has found the list.
            findListView();
        }
        isLoading = loading;
        if (mListView instanceof ListView) {
            ListView listView = (ListView) mListView;
            if (loading) {
                // The footer is added only when the list has no footers, so repeated
                // setLoading(true) calls never add it twice; the false argument makes it
                // unselectable.
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(mFooterView, null, false);
                }
            } else {
                listView.removeFooterView(mFooterView);
            }
        }
        if (!loading) {
            // Zeroing both positions makes isPullUp false until the next ACTION_DOWN, so a scroll
            // right after a load cannot reuse the old gesture.
            mYDown = 0;
            mLastY = 0;
        }
    }

    /**
     * Turns load-more on or off; it is on by default.
     */
    public void setLoad_More(boolean load_More) {
        this.load_More = load_More;
    }

    public void setOnLoadListener(OnLoadListener loadListener) {
        mOnLoadListener = loadListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mListView == null) {
            // If the search found nothing, a list that reports its scrolling here becomes the
            // tracked list.
            mListView = view;
        }
        // Checking on every scroll callback starts a load as soon as a drag reaches the bottom,
        // without waiting for the finger to lift.
        if (canLoad()) {
            loadData();
        }
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
