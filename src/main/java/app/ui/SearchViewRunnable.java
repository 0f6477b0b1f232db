/*
 * Task that calls l() on the SearchView when action is 0; any other action does nothing.
 */
package app.ui;

import androidx.appcompat.widget.SearchView;

public final class SearchViewRunnable implements Runnable {
    public final int action;
    public final SearchView searchView;

    public SearchViewRunnable(SearchView searchView, int action) {
        this.action = action;
        this.searchView = searchView;
    }

    @Override
    public final void run() {
        if (this.action == 0) {
            this.searchView.l();
        }
    }
}
