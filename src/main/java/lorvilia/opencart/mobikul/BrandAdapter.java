/*
 * Feeds a RecyclerView with brand tiles, each showing the brand name and image, and opens that
 * brand's product listing when the image is tapped. The two RecyclerView callbacks delegate to
 * createHolder and bindHolder, which are public so other code can build and fill the same tiles.
 * On a tap, a shared preference decides whether the router's grid activity or its list activity is
 * started. The manufacturer id, name and drawer data are passed as extras. The brand list is held
 * by reference, and getItemCount reads its current size on each call.
 */
package lorvilia.opencart.mobikul;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import lorvilia.opencart.mobikul.helper.TargetActivityProvider;

public class BrandAdapter extends RecyclerView.Adapter{
    /**
     * Assigned by reference in the constructor, so later edits to the caller's list change what
     * the adapter shows.
     */
    private ArrayList<BrandItem> brands;
    private Context context;
    /**
     * Supplies the two activity classes a tap can open, grid or list.
     */
    private TargetActivityProvider router;

    public BrandAdapter(Context context, ArrayList<BrandItem> brands, TargetActivityProvider router) {
        this.context = context;
        this.brands = brands;
        this.router = router;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.brand_layout, parent, false);
        return new BrandViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BrandViewHolder)holder, position);
    }

    /**
     * Same inflation as onCreateViewHolder, and viewType is ignored; attachToRoot is false because
     * RecyclerView attaches the view itself.
     */
    public BrandViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.brand_layout, parent, false);
        return new BrandViewHolder(view);
    }

    /**
     * position must be in 0..size-1, or get() throws
     * IndexOutOfBoundsException.
     */
    public void bindHolder(final BrandViewHolder holder, int position) {
        final BrandItem brand = brands.get(position);
        // Only the "&amp;" entity is unescaped, so "Salt &amp; Pepper" shows as "Salt & Pepper",
        // while other entities stay literal.
        holder.brandName.setText(brand.getName().replaceAll("&amp;", "&"));

        // The image is forced to a square of a fifth of the screen width, for example 216 px on a
        // 1080 px screen, with the placeholder shown until it loads.
        Picasso.with(context).load(brand.getImageUrl())
                .placeholder(R.drawable.placeholder)
                .resize(MainActivity.screenWidth / 5, MainActivity.screenWidth / 5).into(holder.brandImage);
        // The click handler does not read this tag; it uses the captured brand instead.
        holder.brandImage.setTag(position);
        holder.brandImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // The preference is read at tap time, so switching the view mode after binding
                // still takes effect; when no value is stored, the list activity is used.
                if(context.getSharedPreferences("categoryView", Context.MODE_PRIVATE).getBoolean("isGridView", false)){
                    intent = new Intent(context, router.getGridActivity());
                }else {
                    intent = new Intent(context, router.getListActivity());
                }
                intent.putExtra("manufacturer_id", brand.getId());
                intent.putExtra("imageTitle", brand.getName());
                // String concatenation turns drawerData into text, and a null value becomes the
                // string "null".
                intent.putExtra("drawerData", MainActivity.drawerData + "");
                context.startActivity(intent);

            }
        });
    }

    @Override
    public int getItemCount() {
        return brands.size();
    }

    public class BrandViewHolder extends RecyclerView.ViewHolder {

        private ImageView brandImage;
        private TextView brandName;
        private LinearLayout brandLayout;

        public BrandViewHolder(View itemView) {
            super(itemView);
            brandImage = (ImageView) itemView.findViewById(R.id.categories_circular_image);
            brandName = (TextView) itemView.findViewById(R.id.categories_name);
            brandLayout = (LinearLayout) itemView.findViewById(R.id.ll_brand);
            // Each tile is a square of a third of the screen width, for example 360 px on a 1080
            // px screen.
            brandLayout.setLayoutParams(new RelativeLayout.LayoutParams(MainActivity.screenWidth/3, MainActivity.screenWidth/3));
        }
    }
}
