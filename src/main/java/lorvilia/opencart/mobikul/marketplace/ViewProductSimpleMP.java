/*
 * Extends the product page with a seller block for marketplace products. addSellerInfo reads
 * productJson's "mp_info" and inflates a long_time_sellers view into the sellerInfo container. It
 * then fills that view with the seller's avatar, full name, country and product count. Tapping the
 * avatar or the name opens SellerProfile with the seller id, read back from the tapped view's tag.
 */
package lorvilia.opencart.mobikul.marketplace;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.krushikendra.android.R;

import org.json.JSONException;

import lorvilia.opencart.mobikul.ViewProductSimple;

public class ViewProductSimpleMP extends ViewProductSimple {


    @Override
    public void addSellerInfo() {

        // The shop's own products have no seller, so they get no block.
        if (!productJson.has("mp_info")) {
            return;
        }
        // Inflated without a parent and then added to the sellerInfo container, so the block is on
        // screen even if a later step fails.
        View subView = getLayoutInflater().inflate(R.layout.long_time_sellers, null);

        ((LinearLayout) findViewById(R.id.sellerInfo)).addView(subView);
        // A JSONException stops filling at the failing field. The block stays with whatever was
        // set before it.
        try {
            ImageView sellerImage = (ImageView) subView.findViewById(R.id.sellerImage);
            // The avatar is a square of a quarter of screenWidth. A width of 1080 gives 270 by
            // 270.
            sellerImage.setLayoutParams(new LinearLayout.LayoutParams((screenWidth / 4), (screenWidth / 4)));
            sellerImage.setTag(productJson.getJSONObject("mp_info").getString("seller_id"));
            // Picasso loads the avatar asynchronously and shows the placeholder until it arrives.
            Picasso.with(ViewProductSimpleMP.this).load(productJson.getJSONObject("mp_info").getJSONObject("data").getString("avatar")).placeholder(R.drawable.placeholder).into(sellerImage);
            sellerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sellerId = (String) v.getTag();
                    Intent intent = new Intent(ViewProductSimpleMP.this, SellerProfile.class);
                    intent.putExtra("id", sellerId);
                    startActivity(intent);
                }
            });
            // The name is the first and last name joined by one space.
            String name = productJson.getJSONObject("mp_info").getJSONObject("data").getString("firstname") + " " + productJson.getJSONObject("mp_info").getJSONObject("data").getString("lastname");
            TextView sellerName = (TextView) subView.findViewById(R.id.sellerName);

            sellerName.setText(name);
            sellerName.setTag(productJson.getJSONObject("mp_info").getString("seller_id"));
            sellerName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sellerId = (String) v.getTag();
                    Intent intent = new Intent(ViewProductSimpleMP.this, SellerProfile.class);
                    intent.putExtra("id", sellerId);
                    startActivity(intent);
                }
            });

            TextView sellerLocation = (TextView) subView.findViewById(R.id.sellerLocation);
            // Only screens wider than 620, in screenWidth's units, get the larger name text;
            // others keep the layout's size.
            if (screenWidth > 620) {
                sellerName.setTextSize(20);
            }

            // Html.fromHtml renders the country in bold after the "From:" label.
            sellerLocation.setText(Html.fromHtml("From: <b>" + productJson.getJSONObject("mp_info").getJSONObject("data").getString("country") + "</b>"));

            TextView sellerTotalProducts = (TextView) subView.findViewById(R.id.sellerTotalProducts);
            sellerTotalProducts.setText(Html.fromHtml("Total Products <b>" + productJson.getJSONObject("mp_info").getJSONObject("data").getString("total_products") + "</b>"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
