/*
 * Shows a product's reviews and lets the user post a new one. onCreateView parses the reviews JSON
 * and either builds review blocks through showReviews or shows a prompt to write the first review;
 * both paths lead to openReview. openReview builds the review dialog in the static
 * ViewProductSimple.reviewDialog, and its rating bar fills the rating field. submitReview reads
 * that dialog, shows ViewProductSimple.progressDialog and posts the review;
 * writeProductReviewResponse then closes that progress dialog, so it must run after submitReview.
 */
package lorvilia.opencart.mobikul;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

/**
 * The lint check is suppressed because the fragment has a constructor with arguments; its values
 * live only in fields, so an instance made with the no-argument constructor has none of them.
 */
@SuppressLint("ValidFragment")
public class ProductReviewFragment extends android.support.v4.app.Fragment {
    /**
     * Parsed from reviewsJson in onCreateView and read by index in showReviews.
     */
    private JSONArray reviews;
    /**
     * Star count as text, such as "4.0", set by the dialog's rating bar; while it is null,
     * JSONObject.put leaves "rating" out of the request.
     */
    private String rating;
    private LinearLayout reviewContainer;
    private JSONObject response;
    String reviewsJson;
    JSONObject productData;
    JSONArray reviewArray;
    /**
     * Builds a full-width grey rule 2 pixels high with 20-pixel margins, added after every review
     * block.
     */
    public View createDivider(){
        View v = new View(getActivity());
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
        linearLayoutParams.setMargins(20,20,20,20);
        v.setLayoutParams(linearLayoutParams);
        v.setBackgroundColor(Color.parseColor("#9b9b9b"));
        v.setPadding(10, 5, 10, 5);
        return v;
    }
    public ProductReviewFragment() {

    }

    @SuppressLint("ValidFragment")
    public ProductReviewFragment(String reviewsJson, JSONObject productData, JSONArray reviewArray) {
        this.reviewsJson = reviewsJson;
        this.productData = productData;
        this.reviewArray = reviewArray;
    }


    /**
     * Appends a block for each of the first totalReview entries of reviews to reviewContainer,
     * which onCreateView sets first. Each entry needs "author", "date_added", "text", "rating" and
     * "review_id"; a missing key throws, the catch logs it and the loop stops, keeping the blocks
     * already added.
     */
    public void showReviews(int totalReview) {

        try {
            for (int i = 0; i < totalReview; i++) {
                RatingBar ratingBar;
                JSONObject reviewsObj = reviews.getJSONObject(i);
                TextView comment = new TextView(getActivity());
                TextView postedBy = new TextView(getActivity());
                TextView date = new TextView(getActivity());
                ratingBar = new RatingBar(getActivity(), null, android.R.attr.ratingBarStyleSmall);

                // Layer 2 of a rating bar's LayerDrawable is the filled-star layer, so only filled
                // stars take the selected color.
                LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.filter_color_selected), PorterDuff.Mode.SRC_ATOP);
                LinearLayout authorDate = new LinearLayout(getActivity());
                authorDate.setOrientation(LinearLayout.HORIZONTAL);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                authorDate.setLayoutParams(lp);
                authorDate.setPadding(2,2,2,2);
                postedBy.setText(reviewsObj.getString("author"));
                // Author and date both carry weight 1, so they split the row equally, the date
                // aligned to the end.
                postedBy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1));
                postedBy.setTextSize(14f);
                postedBy.setTypeface(null, Typeface.BOLD);
                postedBy.setBackgroundResource(R.drawable.rect_shape);
                postedBy.setPadding(20, 5, 5, 10);
                date.setText(reviewsObj.getString("date_added"));
                date.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1));
                date.setTypeface(null, Typeface.ITALIC);
                date.setGravity(Gravity.END);
                date.setBackgroundResource(R.drawable.rect_shape);
                date.setPadding(5, 5, 20, 10);
                authorDate.addView(postedBy);
                authorDate.addView(date);
                // Review text may hold HTML markup, which is rendered rather than shown as tags.
                comment.setText(Html.fromHtml(reviewsObj.getString("text")));
                ratingBar.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The rating arrives as text, such as "4", and is parsed to 4.0 stars.
                ratingBar.setRating(Float.parseFloat(reviewsObj.getString("rating")));


                // A tap on the author/date row or the comment opens the review's details.
                final String reviewId = reviewsObj.getString("review_id");
                // Each block's listener keeps its own review id, passed as the "id" extra.
                View.OnClickListener openDetails = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), ReviewDetails.class).putExtra("id", reviewId));
                    }
                };
                authorDate.setOnClickListener(openDetails);
                comment.setOnClickListener(openDetails);

                reviewContainer.addView(authorDate);
                reviewContainer.addView(comment);
                reviewContainer.addView(ratingBar);
                reviewContainer.addView(createDivider());


            }
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
    }


    /**
     * Reads the name and comment from ViewProductSimple.reviewDialog, not from the dialog
     * argument, so openReview must have run first. Both checks run before deciding, so both field
     * errors can show at once; only when both are filled does it show the progress dialog and
     * post.
     */
    public void submitReview(Dialog dialog) {
        EditText userName=(EditText)ViewProductSimple.reviewDialog.findViewById(R.id.user_name);
        String userNameString=userName.getText().toString().trim();
        EditText comment=(EditText)ViewProductSimple.reviewDialog.findViewById(R.id.cmt);
        String userComment=comment.getText().toString().trim();

        boolean valid = true;
        // After trim, matches("") is true only for an empty string, so a name of only spaces
        // counts as missing.
        if(userNameString.matches(""))
        {
            userName.setError("Your Name "+getResources().getString(R.string.is_require_text));
            valid=false;
        }

        if(userComment.matches(""))
        {
            comment.setError("Your Comment "+getResources().getString(R.string.is_require_text));
            valid=false;
        }

        if (valid) {
            ViewProductSimple.progressDialog = ProgressDialog.show(getActivity(),null, getResources().getString(R.string.loading),true);
            ViewProductSimple.progressDialog.setCanceledOnTouchOutside(false);
            JSONObject writeProductReviewData=new JSONObject();
            try {
                writeProductReviewData.put("name",userNameString);
                writeProductReviewData.put("text",userComment);
                writeProductReviewData.put("rating",rating);
                writeProductReviewData.put("product_id",ViewProductSimple.productId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sends the JSON body as text to "writeProductReview"; the progress dialog cannot be
            // closed by an outside touch and waits for writeProductReviewResponse.
            new ApiRequest(getActivity()).sendRequest(Request.Method.POST, "writeProductReview", writeProductReviewData.toString());
        }
    }


    /**
     * The progress dialog is dismissed first so it closes even if the reply fails to parse. A
     * "message" key counts as success and closes the review dialog; otherwise the "error" text is
     * shown and the dialog stays open. With neither key, getString throws and only a stack trace
     * is printed.
     */
    public  void writeProductReviewResponse(String responseData){
        try {
            ViewProductSimple.progressDialog.dismiss();
            response = new JSONObject(responseData);
            if (response.has("message")) {
                Toast.makeText(getActivity(), "" + response.getString("message"), Toast.LENGTH_LONG).show();
                ViewProductSimple.reviewDialog.dismiss();

            } else {
                Toast.makeText(getActivity(), "" + response.getString("error"), Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Exactly "[]" gives a single centred prompt to write the first review; any other text
     * inflates the reviews tab. Text that parses to an empty array but differs, such as "[ ]",
     * takes the tab path, where the list and total are hidden and the firstReview prompt shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        TextView addReview, totalReviews = null;
        View v = null;
        try {
            try {
                reviews = new JSONArray(reviewsJson);
            } catch (JSONException e) {
                Log.d("Exception", "Review product ELV");
                e.printStackTrace();
            }

            if (!reviewsJson.equals("[]")) {
                v = inflater.inflate(R.layout.activity_reviews_tab, null);
                v.setTag("review_in_product_desc_elv");
                reviewContainer = (LinearLayout) v.findViewById(R.id.reviewLayout);
                TextView firstReview = (TextView) v.findViewById(R.id.firstReview);
                if (reviews.length() != 0) {
                    showReviews(reviews.length());
                } else {
                    reviewContainer.setVisibility(View.GONE);
                    firstReview.setVisibility(View.VISIBLE);
                    totalReviews = (TextView) v.findViewById(R.id.totalReviews);
                    totalReviews.setVisibility(View.GONE);
                    addReview = (TextView) v.findViewById(R.id.ownReview);
                    addReview.setTextSize(13);
                    firstReview.setTextColor(Color.parseColor("#3399cc"));
                }

                TextView totalReview = (TextView) v.findViewById(R.id.totalReviews);
                if (reviews.length() > 0) {
                    // Example: three reviews give the total string, then "3", then the customer
                    // reviews string.
                    totalReview.setText(getActivity().getResources().getString(R.string.total) + reviews.length() + getResources().getString(R.string._customer_reviews));
                }
                v.findViewById(R.id.ownReview).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openReview(view);
                    }
                });
            } else {
                v = inflater.inflate(R.layout.item_category_drawer_list, null);
                TextView firstReview = (TextView) v.findViewById(R.id.category_item_list);
                firstReview.setTag("first_review");
                firstReview.setGravity(Gravity.CENTER);
                firstReview.setText(R.string.be_the_first_to_review_this_product);
                firstReview.setClickable(true);
                firstReview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openReview(v);
                    }
                });
                firstReview.setTextColor(Color.parseColor("#3399cc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }
    /**
     * Creates a new dialog on every call and replaces ViewProductSimple.reviewDialog, which
     * submitReview and writeProductReviewResponse then use.
     */
    public void openReview(View v) {

        ViewProductSimple.reviewDialog = new Dialog(getActivity());
        ViewProductSimple.reviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewProductSimple.reviewDialog.setContentView(R.layout.custom_review_dialog);
        ViewProductSimple.reviewDialog.show();

        RatingBar ratingBar = (RatingBar) ViewProductSimple.reviewDialog.findViewById(R.id.review_rating_bar);
        // Step size 1 allows only whole stars; picking the fourth star sets rating to "4.0".
        // fromUser is not checked, so any change updates the field.
        ratingBar.setStepSize(1f);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float stars, boolean fromUser) {
                rating = "" + stars;
            }
        });

        TextView cancelButton = (TextView) ViewProductSimple.reviewDialog.findViewById(R.id.btn_cancel);
        ViewProductSimple.reviewDialog.setTitle(null);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProductSimple.reviewDialog.dismiss();
            }
        });

        TextView applyButton = (TextView) ViewProductSimple.reviewDialog.findViewById(R.id.btn_apply);
        // On invalid input submitReview leaves the dialog open with field errors.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReview(ViewProductSimple.reviewDialog);
            }
        });

    }

}
