package ch.srf.bewegt.listeners;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Asks for the next block of a paged list when the list is scrolled near its end. Page n is the
 * n-th block of PAGE_SIZE rows after the first, so it is requested once the list holds n full
 * blocks. A shorter last block means the end was reached. After a request it asks again only
 * once the list has grown.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private static final int PAGE_SIZE = 50;
    // rows left below the visible ones when the next page is requested
    private static final int VISIBLE_THRESHOLD = 5;
    // number of list rows at the last request
    private int requestedRows = 0;

    /**
     * @param page the block to load, 1 for the second block of PAGE_SIZE rows
     * @param totalItemsCount the list's items, header and footer views included
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Header and footer views (the loading footer) are not rows of the list.
        int rows = totalItemCount;
        if (view instanceof ListView) {
            rows -= ((ListView) view).getHeaderViewsCount() + ((ListView) view).getFooterViewsCount();
        }
        // A shorter list was loaded again from its start.
        if (rows < requestedRows) {
            requestedRows = 0;
        }
        if (rows > requestedRows && rows % PAGE_SIZE == 0
                && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            requestedRows = rows;
            onLoadMore(rows / PAGE_SIZE, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
