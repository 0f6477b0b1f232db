package app.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.SearchView;

public final class SearchTextWatcher implements TextWatcher {
    public final SearchView searchView;

    public SearchTextWatcher(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every change stores the field text in c, hides three views whatever the text, calls k(),
        // and then records the new text in a_5.
        SearchView searchView = this.searchView;
        TextUtils.isEmpty(searchView.c = searchView.a_15.getText());
        searchView.b_6.setVisibility(View.GONE);
        searchView.d_2.setVisibility(View.GONE);
        searchView.k();
        searchView.c_4.setVisibility(View.GONE);
        searchView.a_5 = s.toString();
    }
}
