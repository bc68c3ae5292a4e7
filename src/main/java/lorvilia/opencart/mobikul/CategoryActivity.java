package lorvilia.opencart.mobikul;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * Products of a category (extras ID, CATEGORY_NAME), of a search (searchTerm) or of a brand
 * (manufacturer_id, imageTitle), as a list or a grid, page by page, narrowed by the filters picked in
 * LayeredNavigation.
 */
public class CategoryActivity extends BaseActivity {

    static final int FILTER_REQUEST = 1;
    static final int PAGE_SIZE = 10;

    /** The filter ids picked in LayeredNavigation, each stored as key and value. */
    public static Map<String, String> selectedFilters = new HashMap<String, String>();

    JSONObject requestJson;
    JSONArray products = new JSONArray();
    JSONArray filterGroups = new JSONArray();
    int total;
    int page = 1;
    boolean loading;
    boolean isGridView;
    RecyclerView productList;
    ProductListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        setUpToolbar();
        selectedFilters.clear();

        requestJson = new JSONObject();
        Bundle extras = getIntent().getExtras();
        try {
            if (extras != null && extras.get("ID") != null) {
                requestJson.put("path", "" + extras.get("ID"));
                getSupportActionBar().setTitle(Html.fromHtml("" + extras.get("CATEGORY_NAME")));
            } else if (extras != null && extras.get("searchTerm") != null) {
                requestJson.put("search", "" + extras.get("searchTerm"));
                getSupportActionBar().setTitle("" + extras.get("searchTerm"));
            } else if (extras != null && extras.get("manufacturer_id") != null) {
                requestJson.put("manufacturer_id", "" + extras.get("manufacturer_id"));
                getSupportActionBar().setTitle(Html.fromHtml("" + extras.get("imageTitle")));
            }
            requestJson.put("limit", PAGE_SIZE);
            requestJson.put("width", getResources().getDisplayMetrics().widthPixels);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        isGridView = getSharedPreferences("categoryView", MODE_PRIVATE).getBoolean("isGridView", false);
        productList = (RecyclerView) findViewById(R.id.productList);
        adapter = new ProductListAdapter();
        productList.setAdapter(adapter);
        showLayout();
        productList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // The next page is asked for when the last card shows and the shop has more.
                if (!loading && last == products.length() - 1 && products.length() < total) {
                    loadProducts(page + 1);
                }
            }
        });

        if (networkAvailable) {
            loadProducts(1);
        } else {
            showMessage(getString(R.string.intenet_unavailable));
        }
    }

    void loadProducts(int pageNumber) {
        loading = true;
        page = pageNumber;
        try {
            requestJson.put("page", pageNumber);
            if (selectedFilters.isEmpty()) {
                requestJson.remove("filter");
            } else {
                requestJson.put("filter", TextUtils.join(",", selectedFilters.keySet()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        new ApiRequest(this).sendRequest(Request.Method.POST, "getProducts", requestJson.toString());
    }

    public void getProductsResponse(String response) {
        products = new JSONArray();
        showPage(response);
    }

    public void getProductsResponseLazyLoad(String response) {
        showPage(response);
    }

    private void showPage(String response) {
        loading = false;
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        try {
            JSONObject reply = new JSONObject(response);
            if (!"0".equals(reply.optString("error"))) {
                showMessage(reply.optString("message"));
                return;
            }
            total = Integer.parseInt(reply.getString("total"));
            JSONArray cards = reply.getJSONArray("products");
            for (int i = 0; i < cards.length(); i++) {
                products.put(cards.getJSONObject(i));
            }
            if (reply.has("filter_groups")) {
                filterGroups = reply.getJSONArray("filter_groups");
            }
            findViewById(R.id.filterButton).setVisibility(filterGroups.length() > 0 ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
            if (products.length() == 0) {
                showMessage(getString(R.string.no_products_found));
            } else {
                findViewById(R.id.emptyView).setVisibility(View.GONE);
            }
        } catch (JSONException | NumberFormatException e) {
            Log.d("getProducts", "" + e);
            showError(e, this);
        }
    }

    private void showMessage(String message) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        TextView emptyView = (TextView) findViewById(R.id.emptyView);
        emptyView.setText(message);
        emptyView.setVisibility(View.VISIBLE);
    }

    /** Layout onClick of the filter button: the filter groups of the listing go to LayeredNavigation. */
    public void openFilters(View v) {
        Intent intent = new Intent(this, LayeredNavigation.class);
        intent.putExtra("product", filterGroups.toString());
        startActivityForResult(intent, FILTER_REQUEST);
    }

    /** Layout onClick of the list/grid switch; the choice is kept in the categoryView prefs. */
    public void switchView(View v) {
        isGridView = !isGridView;
        getSharedPreferences("categoryView", MODE_PRIVATE).edit().putBoolean("isGridView", isGridView).apply();
        showLayout();
    }

    private void showLayout() {
        productList.setLayoutManager(isGridView ? new GridLayoutManager(this, 2) : new LinearLayoutManager(this));
        ((TextView) findViewById(R.id.viewSwitcher)).setText(isGridView ? R.string.list_view : R.string.grid_view);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILTER_REQUEST && resultCode == RESULT_OK) {
            loadProducts(1);
        }
    }

    class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.CardHolder> {

        @Override
        public int getItemViewType(int position) {
            return isGridView ? 1 : 0;
        }

        @Override
        public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CardHolder(LayoutInflater.from(CategoryActivity.this).inflate(
                    viewType == 1 ? R.layout.item_category_product_grid : R.layout.item_category_product_list, parent, false));
        }

        @Override
        public void onBindViewHolder(CardHolder holder, int position) {
            try {
                final JSONObject product = products.getJSONObject(position);
                holder.name.setText(Html.fromHtml(product.getString("name")));
                holder.price.setText(product.getString("price"));
                if ("false".equalsIgnoreCase(product.optString("special", "false"))) {
                    holder.special.setVisibility(View.GONE);
                    holder.price.setPaintFlags(holder.price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.special.setVisibility(View.VISIBLE);
                    holder.special.setText(product.getString("special"));
                    holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                Picasso.with(CategoryActivity.this).load(product.getString("thumb")).into(holder.image);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CategoryActivity.this, application.getProductActivityClass());
                        intent.putExtra("idOfProduct", product.optString("product_id"));
                        intent.putExtra("nameOfProduct", product.optString("name"));
                        startActivity(intent);
                    }
                });
            } catch (JSONException e) {
                Log.d("product card", "" + e);
            }
        }

        @Override
        public int getItemCount() {
            return products.length();
        }

        class CardHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView name;
            TextView price;
            TextView special;

            CardHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.productImage);
                name = (TextView) itemView.findViewById(R.id.productName);
                price = (TextView) itemView.findViewById(R.id.productPrice);
                special = (TextView) itemView.findViewById(R.id.specialPrice);
            }
        }
    }
}
