package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A list view.
 */
public class BKListView extends ListView implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private DataSource mDataSource;
    private Delegate mDelegate;

    private BKListViewAdapter mAdapter;

    /**
     * Default Constructor
     */
    public BKListView(Context context) {
        super(context);
        initListView();
        initAttributes();
        initSubviews();
    }

    /**
     * Instantiate a view from XML.
     */
    public BKListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListView();
        initAttributes();
        initSubviews();
    }

    /**
     * Instantiate a view from XML.
     */
    public BKListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initListView();
        initAttributes();
        initSubviews();
    }

    private void initListView() {
        // A zero cache hint and zero divider height. Item clicks come back to this view and are
        // forwarded to the delegate.
        setCacheColorHint(0);
        setDividerHeight(0);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    /**
     * Set data source for this view.
     * @param dataSource BKListView DataSource
     */
    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    /**
     * Set delegate for this view.
     * @param delegate BKListView Delegate
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Set size of the list view.
     * @param width the width of the list view
     * @param height the height of the list view
     */
    public void setLayoutParams(int width, int height) {
        super.setLayoutParams(new AbsListView.LayoutParams(width, height));
    }

    /**
     * Set size of the list view.
     * @param size the width and height of the list view
     */
    public void setLayoutParams(int size) {
        super.setLayoutParams(new AbsListView.LayoutParams(size, size));
    }

    /**
     * Reload data.
     */
    public void reloadData() {
        // A new adapter is built on every call, and it reads mDataSource lazily. Set the data
        // source first, and call this before updateStatus.
        mAdapter = new BKListViewAdapter(this);
        setAdapter(mAdapter);
    }

    /**
     * Update status of the list view.
     */
    public void updateStatus() {
        // mAdapter is null until reloadData has been called.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns a cell at specified position.
     * @param position the position of a cell
     * @return cell at the position
     */
    public View getCellForListViewAtPosition(int position) {
        // Positions are adapter positions, but children are indexed from the first visible row.
        // With first = 10, position 12 is child 2, and positions off screen give null.
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        if (position >= first && position <= last) {
            return getChildAt(position - first);
        }
        return null;
    }

    /**
     * Returns a list of visible cells.
     * @return list of visible cells.
     */
    public ArrayList<View> getVisibleCells() {
        // Only rows currently attached as children are returned, top to bottom.
        ArrayList<View> list = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); ++i) {
            list.add(getChildAt(i));
        }
        return list;
    }

    /**
     * Initialize attributes.
     */
    public void initAttributes() {
    }

    /**
     * Initialize subviews.
     */
    public void initSubviews() {
    }

    //region AdapterView listener methods

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (mDelegate != null) {
            mDelegate.listViewDidClickItem(this, view, i, l);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (mDelegate != null) {
            mDelegate.listViewDidLongClickItem(this, view, i, l);
        }
        // Returning true consumes the long press, so onItemClick is not also called for it.
        return true;
    }

    //endregion

    /**
     * Release resources used by this view.
     */
    public void release() {
        // Detaches the adapter from the view, but mAdapter is still referenced.
        setAdapter(null);
    }

    /**
     * List view delegate
     */
    public interface Delegate {
        void listViewDidClickItem(BKListView listView, View view, int position, long identifier);
        void listViewDidLongClickItem(BKListView listView, View view, int position, long identifier);
    }

    /**
     * List view data source
     */
    public interface DataSource {
        int getNumberOfItemsInListView(BKListView listView);
        View getViewForListView(BKListView listView, int index, View view);
    }

    /**
     * Count and views are fetched from the data source on every call, with nothing cached.
     */
    private class BKListViewAdapter extends BaseAdapter {
        private BKListView mListView;

        public BKListViewAdapter(BKListView listView) {
            mListView = listView;
        }

        @Override
        public int getCount() {
            return mDataSource.getNumberOfItemsInListView(mListView);
        }

        @Override
        public Object getItem(int i) {
            // Items are not modeled, only their views.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The item id is the position, so the delegate's identifier equals its position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The recycled view, possibly null, is passed to the data source for reuse.
            return mDataSource.getViewForListView(mListView, i, view);
        }
    }

}
