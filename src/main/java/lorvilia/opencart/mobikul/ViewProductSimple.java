/*
 * Builds the product page from one getProduct reply and turns the customer's option choices into
 * an addToCart request. onCreate sends the product id and screen width; getProductResponse keeps
 * the reply, fills prices, stock, images, quantities and tabs, and showOptions creates one input
 * view per option. Those inputs sit in options and optionViews at the same index as the reply's
 * options array, which addToCart walks again to read each choice, enforce required ones and send
 * them. File options go through FileExplorer and come back in onActivityResult.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import lorvilia.opencart.mobikul.adapter.ObjectSpinnerAdapter;
import lorvilia.opencart.mobikul.adapter.StringSpinnerAdapter;
import lorvilia.opencart.mobikul.model.ProductItem;
import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * The product page (extras idOfProduct, nameOfProduct): images, prices, stock, options, quantity,
 * add to cart and to the wishlist, and the description, attribute and review tabs.
 */
public class ViewProductSimple extends BaseActivity {

    /**
     * Request code for FileExplorer; onActivityResult acts only on results carrying it.
     */
    static final int FILE_REQUEST = 2;

    /**
     * Static and set in every onCreate, so it holds the id of the most recently created product
     * page.
     */
    public static String productId;
    public static Dialog reviewDialog;
    /**
     * Shared loading dialog: addToCart shows it, and addToCartResponse or
     * writeProductReviewResponse dismisses it.
     */
    public static ProgressDialog progressDialog;

    /** The getProduct reply. */
    protected JSONObject productJson;
    /**
     * Display width in pixels, sent with getProduct as width.
     */
    protected int screenWidth;
    ProductDetails productDetails;
    /** One per option of the product: key the product_option_id, label its name, value the choice. */
    ArrayList<TextTriple> options = new ArrayList<>();
    /**
     * The input view for each entry of options, at the same index; addToCart casts each one by the
     * option's type.
     */
    ArrayList<View> optionViews = new ArrayList<>();
    /** The file option whose file is being chosen in FileExplorer. */
    TextTriple fileOption;
    /**
     * Set only once getProductResponse gets past its error check; addToCart reads its selected
     * quantity.
     */
    Spinner quantitySpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_product);
        setUpToolbar();
        getSupportActionBar().setTitle(Html.fromHtml("" + getIntent().getStringExtra("nameOfProduct")));
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        productId = getIntent().getStringExtra("idOfProduct");

        // Without a network nothing is requested and the page shows only the unavailable message
        // in place of the progress view.
        if (networkAvailable) {
            JSONObject params = new JSONObject();
            try {
                params.put("product_id", productId);
                params.put("width", screenWidth);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new ApiRequest(this).sendRequest(Request.Method.POST, "getProduct", params.toString());
        } else {
            showMessage(getString(R.string.intenet_unavailable));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while cartMenuItem is null; otherwise the badge shows the cartItems value from
        // customerPrefs, "0" when unset.
        if (cartMenuItem != null) {
            CartBadgeHelper.setBadgeCount(this, (LayerDrawable) cartMenuItem.getIcon(), customerPrefs.getString("cartItems", "0"));
        }
    }

    /**
     * Replaces the progress view with a single text, used both for no network and for error
     * replies.
     */
    private void showMessage(String message) {
        findViewById(R.id.productProgress).setVisibility(View.GONE);
        TextView messageView = (TextView) findViewById(R.id.productMessage);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void getProductResponse(String response) {
        try {
            JSONObject reply = new JSONObject(response);
            // Anything but an error of exactly "0" counts as failure, including a reply with no
            // error key, whose optString is empty.
            if (!"0".equals(reply.optString("error"))) {
                showMessage(reply.optString("message"));
                return;
            }
            // Kept so addToCart can walk the same options array that showOptions built its views
            // from.
            productJson = reply;
            productDetails = new ProductDetails(reply.getString("name"), reply.optString("description"), "",
                    reply.getString("price"), reply.getString("price"), reply.optString("thumb"), reply.optString("thumb"),
                    reply.optString("model"), reply.optString("sku"), reply.optString("manufacturer"), reply.optString("stock"),
                    reply.optString("minimum", "1"), reply.optString("weight"), reply.optString("review_total"),
                    reply.getString("product_id"), reply.optString("special", "false"), "");

            ((TextView) findViewById(R.id.productName)).setText(Html.fromHtml(productDetails.productName));
            TextView price = (TextView) findViewById(R.id.productPrice);
            price.setText(productDetails.formattedPrice);
            TextView special = (TextView) findViewById(R.id.specialPrice);
            // A special of "false", the default when the key is absent, hides the special view;
            // any other value is shown and the regular price is struck through.
            if ("false".equalsIgnoreCase(productDetails.specialPrice)) {
                special.setVisibility(View.GONE);
            } else {
                special.setText(productDetails.specialPrice);
                price.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            ((TextView) findViewById(R.id.productStock)).setText(getString(R.string.availability_, productDetails.stockStatus));
            ((TextView) findViewById(R.id.productModel)).setText(getString(R.string.product_code_, productDetails.model));
            TextView brand = (TextView) findViewById(R.id.productManufacturer);
            // An empty manufacturer hides the brand line instead of showing a bare label.
            if (productDetails.manufacturer.isEmpty()) {
                brand.setVisibility(View.GONE);
            } else {
                brand.setText(getString(R.string.brand_, productDetails.manufacturer));
            }

            showImages(reply.getJSONArray("images"));
            showOptions(reply.getJSONArray("options"));

            ArrayList<String> quantities = new ArrayList<>();
            // minimum defaults to "1", and a non-numeric value throws NumberFormatException,
            // caught below; the spinner offers ten quantities from the minimum, so minimum 2 gives
            // 2 to 11.
            int minimum = Integer.parseInt(productDetails.minimumQuantity);
            for (int i = minimum; i < minimum + 10; i++) {
                quantities.add("" + i);
            }
            quantitySpinner = (Spinner) findViewById(R.id.quantitySpinner);
            quantitySpinner.setAdapter(new StringSpinnerAdapter(this, R.layout.spinner_item, quantities));

            JSONArray reviews = reply.getJSONArray("reviews");
            // Three tabs; the reviews title carries the number of reviews in the reply.
            CharSequence[] titles = {getString(R.string.tab_description), getString(R.string.tab_specification),
                    getString(R.string.tab_reviews_count, reviews.length())};
            ViewPager tabPager = (ViewPager) findViewById(R.id.tabPager);
            // The tab adapter gets the reviews both as JSON text and as the array, plus the whole
            // reply.
            tabPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), this, titles, titles.length,
                    productDetails.description, reply.getJSONArray("attribute_groups"), reviews.toString(), productJson, reviews));
            ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(tabPager);

            // Called before the content is revealed, so anything it adds is in place when the page
            // appears.
            addSellerInfo();
            findViewById(R.id.productProgress).setVisibility(View.GONE);
            findViewById(R.id.productContent).setVisibility(View.VISIBLE);
        } catch (JSONException | NumberFormatException e) {
            // A missing required key or a bad minimum leaves the content hidden and reports
            // through showError.
            Log.d("getProduct", "" + e);
            showError(e, this);
        }
    }

    /**
     * Each page is a plain ImageView that Picasso fills from the URL at that position of the
     * images array.
     */
    private void showImages(final JSONArray images) {
        ExtendedViewPager pager = (ExtendedViewPager) findViewById(R.id.productImages);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.length();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so identity is the
                // match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(ViewProductSimple.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Picasso.with(ViewProductSimple.this).load(images.optString(position)).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same view instantiateItem added, so the container holds only live
                // pages.
                container.removeView((View) object);
            }
        });
    }

    /** A label and an input per option, by its type: select, radio, checkbox, file, or a text field. */
    private void showOptions(JSONArray given) throws JSONException {
        LinearLayout optionLayout = (LinearLayout) findViewById(R.id.optionLayout);
        for (int i = 0; i < given.length(); i++) {
            JSONObject option = given.getJSONObject(i);
            // Final so the file button's listener can hand this exact triple to fileOption.
            final TextTriple triple = new TextTriple();
            triple.key = option.getString("product_option_id");
            triple.label = option.getString("name");
            // The reply's preset value: text fields start with it, and a file option keeps it
            // unless a file is picked.
            triple.value = option.optString("value");
            TextView label = new TextView(this);
            // A required flag of "1" adds " *" to the name; addToCart enforces the same flag.
            label.setText("1".equals(option.optString("required")) ? triple.label + " *" : triple.label);
            optionLayout.addView(label);

            JSONArray values = option.getJSONArray("product_option_value");
            String type = option.getString("type");
            View input;
            if ("select".equals(type)) {
                ArrayList<ProductItem> items = new ArrayList<>();
                // The placeholder has an empty id, so leaving it selected yields an empty value
                // that addToCart treats as no choice.
                items.add(new ProductItem("", getString(R.string.option_please_select)));
                for (int j = 0; j < values.length(); j++) {
                    items.add(new ProductItem(values.getJSONObject(j).getString("product_option_value_id"), valueTitle(values.getJSONObject(j))));
                }
                Spinner spinner = new Spinner(this);
                spinner.setAdapter(new ObjectSpinnerAdapter(this, R.layout.spinner_item, items));
                input = spinner;
            } else if ("radio".equals(type)) {
                RadioGroup group = new RadioGroup(this);
                for (int j = 0; j < values.length(); j++) {
                    RadioButton button = new RadioButton(this);
                    button.setText(valueTitle(values.getJSONObject(j)));
                    // The tag holds the product_option_value_id, which addToCart reads back from
                    // the checked button.
                    button.setTag(values.getJSONObject(j).getString("product_option_value_id"));
                    group.addView(button);
                }
                input = group;
            } else if ("checkbox".equals(type)) {
                LinearLayout boxes = new LinearLayout(this);
                boxes.setOrientation(LinearLayout.VERTICAL);
                for (int j = 0; j < values.length(); j++) {
                    CheckBox box = new CheckBox(this);
                    box.setText(valueTitle(values.getJSONObject(j)));
                    box.setTag(values.getJSONObject(j).getString("product_option_value_id"));
                    boxes.addView(box);
                }
                input = boxes;
            } else if ("file".equals(type)) {
                LinearLayout row = new LinearLayout(this);
                Button choose = new Button(this);
                choose.setText(R.string.choose_file);
                choose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remembers which option the file is for, since onActivityResult only gets
                        // the request code.
                        fileOption = triple;
                        Intent intent = new Intent(ViewProductSimple.this, FileExplorer.class);
                        intent.setAction("com.lorvilia.mobikul.fileselector.single");
                        startActivityForResult(intent, FILE_REQUEST);
                    }
                });
                TextView fileName = new TextView(this);
                // Tagged so onActivityResult can find this label inside the row and show the
                // chosen file name.
                fileName.setTag("fileName");
                fileName.setText(R.string.no_file_chosen);
                row.addView(choose);
                row.addView(fileName);
                input = row;
            } else {
                EditText field = new EditText(this);
                field.setText(triple.value);
                // Each type other than select, radio, checkbox and file gets a text field;
                // textarea only makes it multi-line with at least three lines.
                if ("textarea".equals(type)) {
                    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    field.setMinLines(3);
                }
                input = field;
            }
            // Added to both lists together, keeping options and optionViews index-aligned with the
            // reply's options array.
            optionLayout.addView(input);
            options.add(triple);
            optionViews.add(input);
        }
    }

    private String valueTitle(JSONObject value) throws JSONException {
        // A price of "false", also used when the key is missing, shows only the name; otherwise
        // name "Red" with price "+$2.00" gives "Red (+$2.00)".
        String price = value.optString("price", "false");
        return "false".equals(price) ? value.getString("name") : value.getString("name") + " (" + price + ")";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignored unless one of this page's file buttons started the picker and it returned OK.
        if (requestCode == FILE_REQUEST && resultCode == RESULT_OK && fileOption != null) {
            Uri file = data.getParcelableExtra("file");
            // The option value becomes the URI string, which addToCart sends as is; the label
            // shows only its last path segment.
            fileOption.value = file.toString();
            ((TextView) optionViews.get(options.indexOf(fileOption)).findViewWithTag("fileName")).setText(file.getLastPathSegment());
        }
    }

    /** Layout onClick: checks the required options and sends the product with its options and quantity. */
    public void addToCart(View v) {
        try {
            JSONObject option = new JSONObject();
            JSONArray given = productJson.getJSONArray("options");
            // Index i matches options and optionViews because showOptions added one of each per
            // entry of this same array.
            for (int i = 0; i < given.length(); i++) {
                String type = given.getJSONObject(i).getString("type");
                TextTriple triple = options.get(i);
                View input = optionViews.get(i);
                Object chosen;
                if ("select".equals(type)) {
                    triple.value = ((ProductItem) ((Spinner) input).getSelectedItem()).getId();
                    chosen = triple.value;
                } else if ("radio".equals(type)) {
                    RadioGroup group = (RadioGroup) input;
                    // With nothing checked the id is -1, the lookup finds no view, and the value
                    // becomes empty.
                    View checked = group.findViewById(group.getCheckedRadioButtonId());
                    triple.value = checked == null ? "" : (String) checked.getTag();
                    chosen = triple.value;
                } else if ("checkbox".equals(type)) {
                    JSONArray ids = new JSONArray();
                    LinearLayout boxes = (LinearLayout) input;
                    for (int j = 0; j < boxes.getChildCount(); j++) {
                        if (((CheckBox) boxes.getChildAt(j)).isChecked()) {
                            ids.put(boxes.getChildAt(j).getTag());
                        }
                    }
                    // Empty when no box is ticked; otherwise the value is the array text, e.g.
                    // ["12","15"], while the array itself is what gets sent.
                    triple.value = ids.length() == 0 ? "" : ids.toString();
                    chosen = ids;
                } else {
                    // A file option keeps the value onActivityResult set, or the reply's initial
                    // value if no file was chosen.
                    if (!"file".equals(type)) {
                        triple.value = ((EditText) input).getText().toString().trim();
                    }
                    chosen = triple.value;
                }
                // Empty values are never sent; an empty required option stops the whole request
                // with a toast naming it, before the dialog opens.
                if (triple.value.isEmpty()) {
                    if ("1".equals(given.getJSONObject(i).optString("required"))) {
                        Toast.makeText(this, getString(R.string.option_required, triple.label), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    // Adds e.g. "227": "17" for a select, or "227": ["12","15"] for checkboxes.
                    option.put(triple.key, chosen);
                }
            }
            JSONObject params = new JSONObject();
            params.put("product_id", productId);
            // The selected spinner entry, one of the quantity strings built in getProductResponse.
            params.put("quantity", quantitySpinner.getSelectedItem());
            params.put("option", option);
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true);
            new ApiRequest(this).sendRequest(Request.Method.POST, "addToCart", params.toString());
        } catch (JSONException e) {
            showError(e, this);
        }
    }

    public void addToCartResponse(String response) {
        // Dismissed first so the dialog closes whatever the reply holds.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        try {
            JSONObject reply = new JSONObject(response);
            // The message shows for success and failure alike; the cart count changes only when
            // error is "0".
            Toast.makeText(this, reply.optString("message"), Toast.LENGTH_LONG).show();
            if ("0".equals(reply.optString("error"))) {
                updateCartCount(reply.getString("total"));
            }
        } catch (JSONException e) {
            showError(e, this);
        }
    }

    /** Layout onClick: a logged-in customer's wishlist gets the product; others are asked to log in. */
    public void addToWishlist(View v) {
        // Login state comes from the isLoggedIn flag in customerPrefs, false when unset.
        if (!customerPrefs.getBoolean("isLoggedIn", false)) {
            new AlertDialog.Builder(this)
                    .setMessage(Html.fromHtml(getString(R.string.wishlist_msg)))
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The dialog's one button always goes on to LoginActivity.
                            startActivity(new Intent(ViewProductSimple.this, LoginActivity.class));
                        }
                    }).show();
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("product_id", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest(this).sendRequest(Request.Method.POST, "addToWishlist", params.toString());
    }

    public void addToWishlistResponse(String response) {
        try {
            // Only the reply's message is shown; success and failure are not told apart here.
            Toast.makeText(this, new JSONObject(response).optString("message"), Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            showError(e, this);
        }
    }

    /** The review tab's request answers here; its fragment shows the reply. */
    public void writeProductReviewResponse(String response) {
        // The first ProductReviewFragment found handles the reply and the method returns; the
        // dialog is dismissed here only when no such fragment is attached.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProductReviewFragment) {
                ((ProductReviewFragment) fragment).writeProductReviewResponse(response);
                return;
            }
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /** The seller block of the marketplace page; the plain shop has none. */
    public void addSellerInfo() {
    }
}
