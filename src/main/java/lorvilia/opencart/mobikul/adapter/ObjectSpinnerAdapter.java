/*
 * Spinner adapter over ProductItem objects that shows each item's title in R.layout.spinner_item.
 * The closed spinner and its drop-down rows use the same layout, because getView defers to
 * getDropDownView.
 */
package lorvilia.opencart.mobikul.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import lorvilia.opencart.mobikul.R;
import lorvilia.opencart.mobikul.model.ProductItem;

public class ObjectSpinnerAdapter extends ArrayAdapter<ProductItem> {


    private Activity activity = null;
    /**
     * The same list passed to the superclass, read by position in getDropDownView.
     */
    ArrayList<ProductItem> items = null;

    public ObjectSpinnerAdapter(Activity activity, int resourceId, ArrayList<ProductItem> objects) {

        super(activity, resourceId, objects);

        this.activity = activity;
        this.items = objects;

    }

    @Override
    public View getView(int position, View row, ViewGroup container) {
        // The view built by the superclass is discarded; only getDropDownView's view is returned.
        super.getView(position, row, container);
        return getDropDownView(position, row, container);
    }


    @Override
    public View getDropDownView(int position,
            View row,
            ViewGroup container) {
        // A recycled row is reused, and a new one is inflated only when none is given.
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.spinner_item, container, false);
        }
        ProductItem item = items.get(position);
        // A null entry leaves a recycled row showing its previous title.
        if (item != null) {
            TextView txtItemName = (TextView) row.findViewById(R.id.item_value);
            txtItemName.setText(item.getTitle());
        }

        return row;
    }

}
