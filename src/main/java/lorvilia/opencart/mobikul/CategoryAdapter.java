/*
 * Binds a list of Category objects to RecyclerView rows, one inflated category_layout per item,
 * each showing the name and an image loaded by Picasso. Tapping a row's image opens the
 * Subcategory activity and passes that row's adapter position as an extra.
 */
package lorvilia.opencart.mobikul;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter <CategoryAdapter.CategoryViewHolder> {

    private ArrayList<Category> categories;
    private Context context;

    public CategoryAdapter(Context context, ArrayList<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent so the row gets the RecyclerView's layout params, with
        // attachToRoot false because the RecyclerView attaches rows itself.
        View rootView= LayoutInflater.from(context).inflate(R.layout.category_layout, parent, false);
        return new CategoryViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        Category category = categories.get(position);
        // Only the "&amp;" entity is turned back into "&". Other HTML entities in the name are
        // shown as they are.
        holder.name.setText(category.getName().replaceAll("&amp;","&"));
        // The placeholder drawable is shown until Picasso finishes loading the category's image
        // URL into this row.
        com.squareup.picasso.Picasso.with(context).load(category.getImage()).placeholder(R.drawable.placeholder).into(holder.image);
        // The tag is rewritten on every bind, so a recycled holder's click reads the position it
        // shows now, not the one it was created for.
        holder.image.setTag(position);

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent=new Intent(context,Subcategory.class);
                // The extra carries the position read from the tag; tapping the third row sends 2.
                intent.putExtra("mDrawerIdentifier",(Integer)holder.image.getTag());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder{
        private ImageView image;
        private TextView name;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            image=(ImageView) itemView.findViewById(R.id.categories_circular_image);
            name=(TextView) itemView.findViewById(R.id.categories_name);
        }
    }
}
