/*
 * Seller dashboard screen. onCreate checks connectivity, and when offline it only shows a dialog
 * without setting a layout. When online it sets the layout and posts getDashbordData with range
 * "month". getDashbordDataResponse keeps the reply's data object in dashboardData and uses
 * tabsState to choose between building the pager and refreshing it. All three fragments are
 * created with the same dashboardData object. The public static progressDialog is dismissed after
 * each reply when it is not null.
 */
package lorvilia.opencart.mobikul.marketplace;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.krushikendra.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.BaseActivity;
import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * Seller dashboard with three tabs. They are built once from the first getDashbordData reply, and
 * later replies refresh the fragment in the first tab.
 */
public class SellerDashboard extends BaseActivity {


    /**
     * Never assigned in this class. getDashbordDataResponse only dismisses it, and only when it is
     * not null.
     */
    public static ProgressDialog progressDialog;
    private ViewPager viewPager;
    private TabLayout tabLayout;


    private PagerAdapter adapter;
    /**
     * Compared case-insensitively with "No", and set to "yes" once the pager is built. A first
     * reply that fails or has no data leaves it "no", so the next reply builds the pager instead.
     */
    private String tabsState = "no";
    /**
     * Holds only the reply's data object. If a later reply fails to parse, it keeps the previous
     * value.
     */
    private JSONObject dashboardData;
    private SharedPreferences preferences;
    /**
     * Its only entry is range "month", set in onCreate.
     */
    private JSONObject requestParams = new JSONObject();

    /**
     * Creates a new adapter with the dashboard, map and order fragments, in tab order. In the tab
     * strip their titles are covered by the custom views that addCustomTabs sets.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new PagerAdapter(getSupportFragmentManager());

        // Each factory receives the same dashboardData object and this activity.
        adapter.addFragment(SellerDashboardFragment.newInstance(dashboardData , this), "ONE");
        adapter.addFragment(SellerMapFragment.newInstance(dashboardData , this), "TWO");
        adapter.addFragment(OrderFragment.newInstance(dashboardData , this), "FOUR");

        viewPager.setAdapter(adapter);

    }


    /**
     * Gives tabs 0 to 2 a text-and-icon view from custom_tab. getTabAt returns null for a tab that
     * does not exist, so this must run after setupWithViewPager has created the three tabs.
     */
    private void addCustomTabs() {
        //Add Custom Tabs
        TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabOne.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        tabOne.setText("CHECK\n ANALYTICS");
        tabOne.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tabOne.setPadding(0, 15, 0, 0);
        tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.analytics, 0, 0);

        tabLayout.getTabAt(0).setCustomView(tabOne);

        TextView tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabTwo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        tabTwo.setText("GOOGLE\nMAP");
        tabTwo.setCompoundDrawablePadding(10);
        tabTwo.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tabTwo.setPadding(0, 15, 0, 0);
        tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_map, 0, 0);
        tabLayout.getTabAt(1).setCustomView(tabTwo);

        TextView tabthree = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabthree.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        tabthree.setCompoundDrawablePadding(10);
        tabthree.setPadding(0, 15, 0, 0);
        tabthree.setText("LATEST\nORDER");
        tabthree.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.lettest_order, 0, 0);
        tabthree.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tabLayout.getTabAt(2).setCustomView(tabthree);

    }

    /**
     * Sets the inherited networkAvailable to true only when there is an active network and it
     * reports itself both connected and available.
     */
    @Override
    public void checkConnection() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) this.getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        networkAvailable = ((activeNetwork != null) && activeNetwork.isConnected() && activeNetwork.isAvailable());

    }

    /**
     * A parse failure or a missing data key is only logged. The progress bar then stays visible
     * and the branch below runs with the previous dashboardData.
     */
    public void getDashbordDataResponse(String response) {
        try {
            JSONObject jResults = new JSONObject(response);

            this.dashboardData = jResults.getJSONObject("data");
            findViewById(R.id.main_progress_bar).setVisibility(View.GONE);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first usable reply builds the pager. The tabs are linked to it before addCustomTabs,
        // which needs them to exist.
        if (tabsState.equalsIgnoreCase("No")) {
            if (dashboardData != null) {
                setupViewPager(viewPager);
                tabLayout.setupWithViewPager(viewPager);
                addCustomTabs();
                tabsState = "yes";
            }
        } else {
            Log.d("tabindex", "====" + tabLayout.getSelectedTabPosition());


            // The first tab holds the SellerDashboardFragment, whichever tab is selected;
            // instantiateItem gives the one the pager shows, also one the system restored.
            SellerDashboardFragment sellerDashboardFragment = (SellerDashboardFragment) adapter.instantiateItem(viewPager, 0);
            // The new data goes into its arguments, which its view, rebuilt by the transaction
            // below, reads.
            sellerDashboardFragment.getArguments().putString("dashboardJson", dashboardData.toString());

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.detach(sellerDashboardFragment);
            ft.attach(sellerDashboardFragment);
            ft.commit();

            // A TabLayout set up with a pager can repopulate its tabs from the page titles when
            // the adapter changes, which drops the custom views. addCustomTabs restores them.
            adapter.notifyDataSetChanged();
            addCustomTabs();
            // Moves the pager to the tab the strip reports as selected, so the same page stays in
            // view after the refresh.
            viewPager.setCurrentItem(tabLayout.getSelectedTabPosition());
            Log.d("Aftr", "after calling frag");
        }

        if (progressDialog != null) {

            progressDialog.dismiss();
        }
    }

    /**
     * getItem returns the fragment at a position, getCount the count and getPageTitle the title. addFragment keeps both
     * lists the same length.
     */
    class PagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public PagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * When offline, no layout is set and no request goes out, so viewPager and tabLayout stay
     * null. The dialog's buttons do nothing beyond closing it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.checkConnection();


        if (!networkAvailable) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    }
                }
            };

            new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.intenet_unavailable))
                    .setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener)
                    .setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();

        } else {
            setContentView(R.layout.activity_seller_dashboard);

            this.preferences = getSharedPreferences("configureView", Context.MODE_PRIVATE);

            /*Setting the toolbar as the actionbar*/
            this.setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            try {
                // put with a string key and a string value does not throw here, so the body is
                // always {"range":"month"}.
                requestParams.put("range", "month");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("loop", "yes");
            ApiRequest apiRequest = new ApiRequest(this);
            apiRequest.sendRequest(Request.Method.POST, "getDashbordData", requestParams.toString());

            viewPager = (ViewPager) findViewById(R.id.viewpager);
            tabLayout = (TabLayout) findViewById(R.id.tabs);



        }
    }


}
