package lorvilia.opencart.mobikul;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pager adapter for the tabs
 */
public class TabPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    Context context;
    CharSequence[] titles;
    int count;
    JSONArray attributeGroups;
    String description;
    String reviewsJson;
    JSONObject productData;
    JSONArray reviewArray;

    public TabPagerAdapter(FragmentManager fm, Context context, CharSequence[] titles, int count,
                           String description, JSONArray attributeGroups, String reviewsJson,
                           JSONObject productData, JSONArray reviewArray) {
        super(fm);
        this.context = context;
        this.titles = titles;
        this.count = count;
        this.attributeGroups = attributeGroups;
        this.description = description;
        this.reviewsJson = reviewsJson;
        this.productData = productData;
        this.reviewArray = reviewArray;
    }

    /**
     * Position 0 is the description tab and 1 the featured list; every higher position builds a
     * reviews tab. A new fragment is made on each call.
     */
    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return new DescriptionFragment(description);
        else if (position == 1)
            return new FeaturedFragment(attributeGroups);
        else
            return new ProductReviewFragment(reviewsJson, productData, reviewArray);
    }

    /**
     * The caller sets the count, and getPageTitle reads titles[position], so count must not exceed the titles
     * length.
     */
    @Override
    public int getCount() {
        return count;
    }


    // This method return the titles for the Tabs in the Tab Strip
    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
