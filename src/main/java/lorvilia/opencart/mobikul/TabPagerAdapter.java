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
    CharSequence Titles[];
    int count;
    JSONArray listJson;
    String stringOne;
    String stringTwo;
    JSONObject objectJson;
    JSONArray arrayJson;

    public TabPagerAdapter(FragmentManager fm, Context context, CharSequence[] titles, int count,
                           String stringOne, JSONArray listJson, String stringTwo,
                           JSONObject objectJson, JSONArray arrayJson) {
        super(fm);
        this.context = context;
        Titles = titles;
        this.count = count;
        this.listJson = listJson;
        this.stringOne = stringOne;
        this.stringTwo = stringTwo;
        this.objectJson = objectJson;
        this.arrayJson = arrayJson;
    }

    /**
     * Position 0 is the description tab and 1 the featured list; every higher position builds a
     * reviews tab. A new fragment is made on each call.
     */
    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return new DescriptionFragment(stringOne);
        else if (position == 1)
            return new FeaturedFragment(listJson);
        else
            return new ProductReviewFragment(stringTwo, objectJson, arrayJson);
    }

    /**
     * The caller sets the count, and getPageTitle reads Titles[position], so count must not exceed the Titles
     * length.
     */
    @Override
    public int getCount() {
        return count;
    }


    // This method return the titles for the Tabs in the Tab Strip
    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }
}
