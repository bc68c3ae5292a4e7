/*
 * Shows the recent-search list read from the "search" string set in the "SearchResult"
 * preferences, with an empty-state header and a clear-all button. onViewCreated finds the views,
 * hooks the back-key and clear handlers, and calls refreshRecentSearches, which rebuilds the list
 * and a new adapter from preferences on every call; onResume and removeItem run it again.
 * emptyFlag carries the empty state from the preference check to the header choice. The fragment
 * also takes part in the options menu, hiding the cart, bell, settings and orders items and
 * expanding search.
 */
package lorvilia.opencart.mobikul;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SearchFragment extends Fragment {

    private ArrayList<RecentSearch> searchItems = new ArrayList<>();
    private Toolbar toolbar;
    private SharedPreferences preferences;
    private MenuItem searchMenuItem;
    private RecyclerView recyclerView;
    private RecentSearchAdapter adapter;
    private ArrayList<String> recentSearches;
    private TextView headerText, clearButton;
    /**
     * Set to 1 when the stored set holds the placeholder entry; onResume puts it back to 0 before
     * refreshing.
     */
    private int emptyFlag = 0;

    /**
     * Must run after onViewCreated has found the views. It also assigns preferences, which the
     * clear button's handler relies on.
     */
    public void refreshRecentSearches() {
        recyclerView.setVisibility(View.VISIBLE);

        Set<String> noHistory = new HashSet<String>();
        preferences = getActivity().getSharedPreferences("SearchResult", Context.MODE_PRIVATE);
        noHistory.add("No Search History");
        // With nothing stored, the default set holding the placeholder string comes back, so the
        // list then gets that single placeholder row.
        Set<String> strings = preferences.getStringSet("search", noHistory);

        if (preferences != null) {
            // These remove preference keys that carry the placeholder names, not entries inside
            // the stored "search" set.
            preferences.edit().remove("No Search History").apply();
            preferences.edit().remove("No History").apply();
        }

        // Example: after clear-all the "search" key is gone, the default set is returned, the
        // placeholder matches, the list is hidden and emptyFlag becomes 1.
        if (preferences.getStringSet("search", noHistory).contains("No Search History")) {
            recyclerView.setVisibility(View.GONE);
            emptyFlag = 1;
        }

        recentSearches = new ArrayList<>();
        recentSearches.addAll(strings);
        // Cleared first so repeated refreshes do not append duplicate rows.
        searchItems.clear();

        for (int i = 0; i < recentSearches.size(); i++) {
            try {
                searchItems.add(new RecentSearch(recentSearches.get(i)));
                Log.d("Recent data------>", recentSearches.get(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Taps passed to this listener do nothing; the adapter also receives this fragment.
        adapter = new RecentSearchAdapter(getContext(), this, searchItems, new OnRecentSearchClickListener() {
            @Override
            public void onClick(RecentSearch item) {
            }
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter.notifyDataSetChanged();

        // The empty-state text shows when there are no rows or the placeholder was found;
        // otherwise the clear button shows and the header is hidden.
        if (adapter.getItemCount() == 0 || emptyFlag == 1) {
            headerText.setVisibility(View.VISIBLE);
            headerText.setGravity(Gravity.CENTER);
            clearButton.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.no_search_history));
        } else {
            clearButton.setVisibility(View.VISIBLE);
            headerText.setText("RECENT SEARCH");
            headerText.setVisibility(View.GONE);
            emptyFlag = 0;
        }

        recyclerView.setAdapter(adapter);
    }

    /**
     * Removes the row's child view, then rebuilds everything from preferences, so the final list
     * matches the stored set, not just the removed view.
     */
    public void removeItem(int position) {
        Log.d("pos", "" + position);
        recyclerView.removeViewAt(position);
        adapter.notifyDataSetChanged();
        refreshRecentSearches();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    /**
     * Hides the menu items this screen does not use and expands the search item.
     *
     * @param menu the options menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem cartItem = menu.findItem(R.id.action_cart);
        MenuItem bellItem = menu.findItem(R.id.action_bell);
        MenuItem settingsItem = menu.findItem(R.id.action_settings);
        MenuItem ordersItem = menu.findItem(R.id.myorders);

        searchMenuItem = menu.findItem(R.id.search);
        // Expanding the search action view opens the search box as soon as the menu is prepared.
        // Each findItem result is used without a null check, so the menu must contain all five
        // ids.
        searchMenuItem.expandActionView();
        cartItem.setVisible(false);
        bellItem.setVisible(false);
        settingsItem.setVisible(false);
        ordersItem.setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so an earlier empty state does not carry over; the refresh then works it out
        // again from preferences.
        emptyFlag = 0;
        refreshRecentSearches();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        ((AppCompatActivity) getActivity()).getDelegate().setSupportActionBar(toolbar);

        Log.d("View Not Null", "onCreateView: ");
        recyclerView = (RecyclerView) view.findViewById(R.id.search_recylerview);
        headerText = (TextView) view.findViewById(R.id.recent);
        clearButton = (TextView) view.findViewById(R.id.recent_search_del_btn);

        // The key listener only receives events while the view has focus, hence
        // focusable-in-touch-mode plus requestFocus.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only back on key-down is consumed, finishing the host activity and starting
                // MainActivity; other keys and key-up events pass on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        getActivity().finish();
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });


        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CLear ALL", "onClick:-----------------> ");
                // Clears every key in the SearchResult file, not only the history set. preferences
                // is already set because refreshRecentSearches runs during onViewCreated, before
                // any click can happen.
                preferences.edit().clear().apply();
                refreshRecentSearches();
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.GONE);
            }
        });

        // setHasOptionsMenu makes the host call onPrepareOptionsMenu for this fragment.
        refreshRecentSearches();
        setHasOptionsMenu(true);

    }
}
