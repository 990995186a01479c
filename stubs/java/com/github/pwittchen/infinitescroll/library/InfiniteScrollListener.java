/*
 * Stand-in for the library com.github.pwittchen:infinitescroll (InfiniteScrollListener), which is
 * not served to this build. Written from the app's use of it (FragmentMainSale); it works: it
 * tells the list's owner when the last item has been scrolled into view.
 */
package com.github.pwittchen.infinitescroll.library;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView scroll listener for lists that load page by page. After every scroll it checks
 * whether the last item is visible; if it is, and the list holds at least one full page
 * (maxItemsPerRequest items, so a short first page means there is nothing more), it calls
 * onScrolledToEnd with the first visible position. It fires on every such scroll, so the owner
 * keeps its own "already loading" flag.
 */
public abstract class InfiniteScrollListener extends RecyclerView.OnScrollListener {

    private final int maxItemsPerRequest;
    private final LinearLayoutManager layoutManager;

    /**
     * layoutManager is the list's LinearLayoutManager (or a GridLayoutManager, which extends it).
     */
    public InfiniteScrollListener(int maxItemsPerRequest, LinearLayoutManager layoutManager) {
        this.maxItemsPerRequest = maxItemsPerRequest;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        if (totalItemCount > 0 && totalItemCount >= maxItemsPerRequest
                && lastVisibleItemPosition == totalItemCount - 1) {
            onScrolledToEnd(layoutManager.findFirstVisibleItemPosition());
        }
    }

    /**
     * Called when the last item is visible; the owner loads the next page here.
     */
    public abstract void onScrolledToEnd(final int firstVisibleItemPosition);
}
