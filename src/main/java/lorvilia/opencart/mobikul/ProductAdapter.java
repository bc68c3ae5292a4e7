/*
 * Binds product cards in a RecyclerView and wires their actions. Binding sets the name parsed as
 * HTML and the price, which is struck through when a special price exists. It also loads the image
 * through Picasso, hiding the spinner on success, and slides the image in. Tapping the image opens
 * ViewProductSimple. The cart button opens that screen for simple products and otherwise posts
 * "addToCart" with quantity 1. The wishlist button posts "addToWishlist" for a logged-in customer
 * and otherwise shows a prompt leading to LoginActivity. A long press on the image shows a preview
 * dialog that closes after 1.5 s; the product is found through the position stored in the image's
 * tag.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * The adapter itself is the long-click listener for every product image, and it finds the product
 * from the view's tag.
 */
public class ProductAdapter extends RecyclerView.Adapter implements View.OnLongClickListener {
    private Context context;
    private ArrayList<ProductItem> products;
    /**
     * Only the latest preview is held here. The delayed dismiss reads this field when it runs, so
     * it closes whichever dialog is current at that moment.
     */
    private  Dialog longPressDialog;

    public ProductAdapter(Context context, ArrayList<ProductItem> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.home_product_layout, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ProductViewHolder)holder, position);
    }

    /**
     * Mirrors onCreateViewHolder for callers outside the RecyclerView callbacks; viewType is
     * ignored.
     */
    public ProductViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.home_product_layout, parent, false);
        return new ProductViewHolder(view);
    }

    public void bindHolder(final ProductViewHolder holder, int position) {
        final ProductItem product = products.get(position);
        // Nothing below resets the strike-through flag, the grey colour, the 12sp size or the
        // special-price visibility. Marking the holder non-recyclable keeps that per-product state
        // from carrying over to another position.
        holder.setIsRecyclable(false);
        holder.productPrice.setText(product.getPrice());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.productName.setText(Html.fromHtml(product.getName()));
        } else {
            holder.productName.setText(Html.fromHtml(product.getName()));
        }

        // onLongClick reads this tag to find which product was pressed.
        holder.productImage.setTag(position);
        holder.productImage.setOnLongClickListener(this);
        // The literal "false" means there is no special price, and any other value, even an empty
        // one, is treated as a special price. For example, price "$20.00" with special "$15.00"
        // shows $20.00 grey, struck through at 12sp, next to $15.00.
        if (!product.getSpecialPrice().equalsIgnoreCase("false")){
            holder.specialPrice.setText(product.getSpecialPrice());
            holder.productPrice.setPaintFlags(holder.productPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.productPrice.setTextColor(ContextCompat.getColor(context, R.color.gray));
            holder.productPrice.setTextSize(12);
        } else {
            holder.productPrice.setText(product.getPrice());
            holder.specialPrice.setVisibility(View.GONE);
        }
        // The spinner is hidden only on success; when loading fails it stays visible.
        Picasso.with(context).load(product.getImageUrl()).into(holder.productImage, new Callback() {
            @Override
            public void onSuccess() {
                holder.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {

            }
        });

        // On every bind the image slides in from 500 px to the right over 400 ms, and fillAfter
        // keeps it at its final position.
        Animation animation = new TranslateAnimation(500, 0, 0, 0);
        animation.setDuration(400);
        animation.setFillAfter(true);
        holder.productImage.startAnimation(animation);

        holder.productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ViewProductSimple.class);
                intent.putExtra("idOfProduct",product.getId());
                intent.putExtra("nameOfProduct", product.getName());
                context.startActivity(intent);
            }
        });

        holder.addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scales from 0 to full size around the centre, and the overshoot interpolator
                // briefly passes full size to give a pop.
                ScaleAnimation popIn = new ScaleAnimation(0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
                popIn.setDuration(700);
                popIn.setInterpolator(new OvershootInterpolator());
                holder.addToCartButton.startAnimation(popIn);
                // Simple products open the detail screen instead of being added straight to the
                // cart.
                if(product.isSimple()){
                    Intent intent = new Intent(context, ViewProductSimple.class);
                    intent.putExtra("idOfProduct",product.getId());
                    intent.putExtra("nameOfProduct", product.getName());
                    context.startActivity(intent);
                }else if (!product.isSimple()){
                    JSONObject parameter = new JSONObject();
                    try {
                        parameter.put("product_id", product.getId());
                        // The quantity is sent as the string "1", not a number.
                        parameter.put("quantity", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new LoadingDialogHelper().showLoadingDialog(context, context.getResources().getString(R.string.please_wait) ,
                            context.getResources().getString(R.string.processing_request_response));
                    // The body is the JSON text of the parameter object, for example
                    // {"product_id":..,"quantity":"1"}.
                    new ApiRequest(context).sendRequest(Request.Method.POST, "addToCart", parameter.toString());
                }
            }
        });

        holder.wishlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login flag is read from the "customerData" preferences at tap time; a
                // missing value counts as logged out.
                if(context.getSharedPreferences("customerData", Context.MODE_PRIVATE)
                    .getBoolean("isLoggedIn", false)){
                    // The pivot is at 70% of the width and height, so the button grows from its
                    // lower right area rather than its centre.
                    ScaleAnimation popIn = new ScaleAnimation(0f, 1f, 0f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.7f,
                        Animation.RELATIVE_TO_SELF, 0.7f);
                    popIn.setDuration(700);
                    popIn.setInterpolator(new OvershootInterpolator());
                    holder.wishlistButton.startAnimation(popIn);
                    JSONObject parameter = new JSONObject();
                    try {
                        parameter.put("product_id", product.getId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new ApiRequest(context).sendRequest(Request.Method.POST, "addToWishlist", parameter.toString());
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    // The OK action is set as the negative button; it dismisses the dialog and
                    // then opens the login screen.
                    alertDialog.setNegativeButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            context.startActivity(new Intent(context, LoginActivity.class));
                        }
                    });
                    alertDialog.setMessage(Html.fromHtml(context.getResources().getString(R.string.wishlist_msg))).show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    // Shows a short preview of the pressed product that closes itself after a delay.
    @Override
    public boolean onLongClick(View v)
    {
        // bindHolder stored the position as an Integer tag, which is unboxed here to index the
        // product list.
        int itemPosition = (int)v.getTag();

        longPressDialog = new Dialog(context);
        final View dialogView = View.inflate(context, R.layout.long_pressed_layout, null);
        longPressDialog.setContentView(dialogView);
        final ImageView productImage = (ImageView)dialogView.findViewById(R.id.product_image);

        TextView productPrice = (TextView)dialogView.findViewById(R.id.product_price);
        TextView productName = (TextView)dialogView.findViewById(R.id.product_name);
        // The preview image is a square of two thirds of the screen width, for example 720 px on a
        // 1080 px screen.
        productImage.setLayoutParams(new FrameLayout.LayoutParams((int)(MainActivity.screenWidth / 1.5),
            (int)(MainActivity.screenWidth / 1.5)));
        Picasso.with(context).load(products.get(itemPosition).getImageUrl()).into(productImage, new Callback() {
            @Override
            public void onSuccess() {
                final View progressBar = dialogView.findViewById(R.id.progress_bar);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                // On failure the placeholder is shown, but the preview's progress bar is not
                // hidden.
                productImage.setImageResource(R.drawable.placeholder);
            }
        });
        productName.setText(products.get(itemPosition).getName());
        productPrice.setText(products.get(itemPosition).getPrice());
        longPressDialog.show();
        longPressDialog.getWindow().setWindowAnimations(R.style.CustomAnimations_slide);

        // Makes the dialog window span the full width, with its height wrapping the content.
        longPressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // The Handler is bound to the calling UI thread, and after 1500 ms it closes the dialog
        // only if it is still open.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (longPressDialog.isShowing()) {
                    longPressDialog.dismiss();
                }
            }
        }, 1500);
        // Returning true consumes the long press, so the image's click listener does not also open
        // the product screen.
        return true;
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {

        private ImageView productImage;
        private TextView productName;
        private TextView productPrice;
        private TextView specialPrice;
        private ImageView addToCartButton;
        private ImageView wishlistButton;
        private ProgressBar progressBar;
        private CardView cardLayout;

        public ProductViewHolder(View itemView) {
            super(itemView);
            productImage = (ImageView) itemView.findViewById(R.id.productImage);
            specialPrice = (TextView) itemView.findViewById(R.id.specialPrice);
            productName = (TextView) itemView.findViewById(R.id.productName);
            productPrice = (TextView) itemView.findViewById(R.id.productPrice);
            addToCartButton = (ImageView) itemView.findViewById(R.id.addtocart_btn);
            wishlistButton = (ImageView) itemView.findViewById(R.id.wishlist_btn);
            progressBar = (ProgressBar) itemView.findViewById(R.id.homeprogress);
            cardLayout = (CardView)itemView.findViewById(R.id.product_layout_card);
            // The card image is a square of screen width divided by 2.5, for example 432 px on a
            // 1080 px screen.
            productImage.setLayoutParams(new FrameLayout.LayoutParams((int)(MainActivity.screenWidth / 2.5),
                (int)(MainActivity.screenWidth / 2.5)));
        }
    }
}
