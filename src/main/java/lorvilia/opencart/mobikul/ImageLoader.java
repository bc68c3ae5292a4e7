/*
 * Loads images into ImageViews through Picasso with a placeholder drawable, using a single shared
 * instance and a static context. Calls are chained as withContext(ctx).loadImage(...).
 */
package lorvilia.opencart.mobikul;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class ImageLoader {

    public static ImageLoader instance = new ImageLoader();
    /**
     * Static and shared, so each withContext call replaces the context used by all later loads.
     */
    private static Context context;

    public static ImageLoader withContext(Context mContext){
        context = mContext;
        return instance;
    }

    public void loadPlaceholder(ImageView view, int width, int height){
        Picasso.with(context).load(R.drawable.placeholder)
                .placeholder(R.drawable.placeholder)
                .into(view);
    }

    public void loadImage(ImageView view, String path, int width, int height){
        Picasso.with(context).load(path)
                .placeholder(R.drawable.placeholder)
                .into(view);
    }
}
