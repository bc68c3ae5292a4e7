/*
 * Binds stored recent search terms to RecyclerView rows. Tapping a row reports it to the listener
 * and opens CategoryActivity with the term as the "searchTerm" extra. Tapping its delete icon
 * removes the term from the "search" string set in the "SearchResult" preferences and asks the
 * owning SearchFragment to drop that row.
 */
package lorvilia.opencart.mobikul;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RecentSearchAdapter extends RecyclerView.Adapter<RecentSearchAdapter.RecentSearchViewHolder> {

    private Context context;
    private ArrayList<RecentSearch> searches;
    private OnRecentSearchClickListener listener;
    private final android.support.v4.app.Fragment fragment;

    /**
     * The fragment is stored under its base type, but only a SearchFragment can be passed here, so
     * the cast in the delete handler holds.
     */
    public RecentSearchAdapter(Context context, SearchFragment fragment, ArrayList<RecentSearch> searches, OnRecentSearchClickListener listener) {
        this.context = context;
        this.searches = searches;
        this.fragment = fragment;
        this.listener = listener;
    }


    @Override
    public RecentSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cellView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.single_recent_search,
                parent,
                false);
        return new RecentSearchViewHolder(cellView);
    }

    @Override
    public void onBindViewHolder(RecentSearchViewHolder holder, final int position) {
        // position is fixed when the row is bound and used by both handlers below.
        final RecentSearch search = searches.get(position);
        holder.searchText.setText(search.data);
        holder.deleteIcon.setImageResource(search.deleteIcon);
        holder.deleteIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d("Del on RecyclerVIew", "onClick:------> ");
                SharedPreferences sharedPref = context.getSharedPreferences("SearchResult",Context.MODE_PRIVATE);
                // This placeholder set is returned only when no "search" set is stored.
                Set<String> defaultSearches= new HashSet<String>();
                defaultSearches.add("Error While Deleting...");
                try{
                    // Remove the term from the stored recent searches and from the list
                    Set<String> fetchedData = sharedPref.getStringSet("search",defaultSearches);
                    // Every entry in the "SearchResult" file is cleared before the set is written
                    // back, so only the updated "search" set remains.
                    sharedPref.edit().clear().apply();
                    fetchedData.remove(search.data);
                    sharedPref.edit().putStringSet("search",fetchedData).apply();
                    ((SearchFragment)fragment).removeItem(position);


                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener is told first, then the category screen opens.
                listener.onClick(searches.get(position));
                Intent intent=new Intent(context,CategoryActivity.class);
                intent.putExtra("searchTerm",search.getData());
                context.startActivity(intent);

            }
        });

    }


    @Override
    public int getItemCount() {
        return searches.size();
    }

    /**
     * ViewHolder for the Cell in RecyclerView
     */
    public class RecentSearchViewHolder extends RecyclerView.ViewHolder {
        TextView searchText;
        ImageView deleteIcon;
        /**
         * The text and delete icon are looked up once per inflated cell, so rebinding only sets
         * their content.
         */
        public RecentSearchViewHolder(View view) {
            super(view);

            searchText = (TextView) view.findViewById(R.id.recent_txt);
            deleteIcon = (ImageView) view.findViewById(R.id.recent_del);
        }

    }





}
