/*
 * Shows the customer's wallet: a stored balance, then the balance and terms fetched from the
 * server, plus credit and debit history in two tabs. It also posts top-up amounts. onCreate sends
 * getWalletBalance and getWalletHistory requests under one loading dialog.
 * getWalletBalanceResponse, getWalletHistoryResponse and addMoneyResponse each parse a JSON reply
 * string and dismiss that shared dialog. A customer not marked as logged in is sent to
 * LoginActivity and this activity finishes.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.network.ApiRequest;

public class Wallet extends BaseActivity
{

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private TextView balanceText;
    private Button addBalanceButton;
    private EditText amountInput;
    private TextView termsText;

    /**
     * Its length fixes the pager's page count, and its order matches getItem: 0 is credit, 1 is
     * debit.
     */
    private String[] tabTitles =
    {
        "Credit History",
        "Debit History"
    };

    /**
     * Expects LoadingDialogHelper.loadingDialog to be set, as the add button's click does before
     * it posts addMoney.
     */
    public void addMoneyResponse(String response)
    {
        LoadingDialogHelper.loadingDialog.dismiss();
        Log.d("Wallet History", "addMoneyResponse:--------> " + response);
        try
        {
            JSONObject json = new JSONObject(response);

            // "success" and "error" are checked independently, so a reply carrying both shows two
            // toasts.
            if (json.has("success"))
            {
                Toast.makeText(this, json.getString("success"), Toast.LENGTH_LONG).show();
                if (json.has("cart_count"))
                {
                    // The count is stored as text, for example 3 becomes "3". The badge reads it
                    // back as a string, with "0" as the default.
                    String cartCount = String.valueOf(json.getInt("cart_count"));
                    SharedPreferences.Editor editor = getSharedPreferences("customerData", Context.MODE_PRIVATE).edit();
                    editor.putString("cartItems", cartCount);
                    editor.apply();
                    SharedPreferences prefs = getSharedPreferences("customerData", Context.MODE_PRIVATE);
                    // cartMenuItem's icon must be a LayerDrawable for this cast to succeed.
                    CartBadgeHelper.setBadgeCount(this, (LayerDrawable) cartMenuItem.getIcon(), prefs.getString("cartItems", "0"));
                    // Scales the toolbar from 0 to full size around its centre over 700 ms; the
                    // overshoot interpolator lets it briefly pass full size before settling.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(700);
                    scaleAnimation.setInterpolator(new OvershootInterpolator());
                    toolbar.startAnimation(scaleAnimation);

                }
            }
            if (json.has("error"))
            {
                Toast.makeText(this, json.getString("error"), Toast.LENGTH_LONG).show();

            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    public void getWalletBalanceResponse(String response)
    {
        if (LoadingDialogHelper.loadingDialog != null)
            LoadingDialogHelper.loadingDialog.dismiss();
        Log.d("WalletBalance", "getWalletBalanceResponse:-----------> " + response);

        try
        {
            final JSONObject json = new JSONObject(response);
            // Only keys that are present take effect. Without wallet_balance, the text keeps the
            // stored value set in onCreate.
            if (json.has("wallet_balance"))
                balanceText.setText(json.getString("wallet_balance"));
            if (json.has("terms"))
            {
                // Create UI for terms.
                //set underline.
                termsText.setPaintFlags(termsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                // json is final and captured, so each tap reads the terms from the reply that set
                // this listener; a later reply replaces the listener.
                termsText.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // The terms are HTML, rendered as the dialog's message under the terms
                            // label as its title.
                            final String terms = json.getString("terms");
                            new AlertDialog.Builder(Wallet.this).setTitle(termsText.getText())
                            .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            }).setMessage(Html.fromHtml(terms)).show();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    public void getWalletHistoryResponse(String response)
    {
        if (LoadingDialogHelper.loadingDialog != null)
            LoadingDialogHelper.loadingDialog.dismiss();
        Log.d("Wallet History", "getWalletHistoryResponse:--------> " + response);
        try
        {
            JSONObject json = new JSONObject(response);

            // A new adapter is built for each history reply, and both tab fragments receive the
            // same JSONObject.
            viewPager.setAdapter(new WalletPagerAdapter(getSupportFragmentManager(), json));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private class WalletPagerAdapter extends android.support.v4.app.FragmentPagerAdapter
    {
        JSONObject history;

        public WalletPagerAdapter(android.support.v4.app.FragmentManager fm, JSONObject json)
        {
            super(fm);
            this.history = json;
        }

        /**
         * Only positions 0 and 1 produce a page and any other returns null, so the count from getCount()
         * has to stay at 2.
         */
        @Override
        public android.support.v4.app.Fragment getItem(int position)
        {
            android.support.v4.app.Fragment fragment = null;
            switch (position)
            {
                case 0:
                    fragment = new CreditHistoryFragment(history);
                    break;
                case 1:
                    fragment = new DebitHistoryFragment(history);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // position must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
            return tabTitles[position];
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        amountInput = (EditText) findViewById(R.id.editxt_amt);

        viewPager = (ViewPager) findViewById(R.id.pager);
        balanceText = (TextView) findViewById(R.id.wallet_balance);

        tabLayout = (TabLayout) findViewById(R.id.tablayout);

        // The tabs are linked to the pager here, but the pager gets its adapter only when the
        // history reply arrives.
        tabLayout.setupWithViewPager(viewPager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        addBalanceButton = (Button) findViewById(R.id.add_balance);
        termsText = (TextView) findViewById(R.id.terms_conditons);
        setSupportActionBar(toolbar);
        // customerData holds the login flag and the last known balance; the stored balance is
        // shown first, or "0" if there is none.
        final SharedPreferences preferences = getApplicationContext().getSharedPreferences("customerData", Context.MODE_PRIVATE);
        Log.d("Wallet", "Balance:------> " + preferences.getString("wallet_balance", "0"));
        balanceText.setText(preferences.getString("wallet_balance", "0"));

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.my_wallet));

        if (preferences.getBoolean("isLoggedIn", false))
        {
            // Get balance and history.
            JSONObject jsonObject = new JSONObject();
            Log.d("WalletHistory", "onCreate:------> " + jsonObject);
            new LoadingDialogHelper().showLoadingDialog(this, "Loading", "Title");

            new ApiRequest(this).sendRequest(Request.Method.POST, "getWalletBalance", jsonObject.toString());
            new ApiRequest(this).sendRequest(Request.Method.POST, "getWalletHistory", jsonObject.toString());

        }
        else
        {
            // When the customer is not logged in, LoginActivity starts and this activity finishes.
            // The button listener below is still attached before onCreate returns.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        addBalanceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Login is checked again at click time, from the same preferences.
                if (preferences.getBoolean("isLoggedIn", false))
                {
                    JSONObject jsonObject = new JSONObject();
                    int amt = 0;
                    try
                    {
                        // Empty, non-numeric or decimal input such as "10.5" throws, which leaves
                        // amt at 0 and sends nothing. For example, "25" sends {"amount":25}.
                        amt = Integer.parseInt(amountInput.getText().toString());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Zero and negative amounts are dropped without any message.
                    if (amt > 0)
                    {
                        try
                        {
                            jsonObject.put("amount", amt);

                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        Log.d("amt", "onClick:------> " + jsonObject);
                        new LoadingDialogHelper().showLoadingDialog(Wallet.this, "Loading", "Title");

                        new ApiRequest(Wallet.this).sendRequest(Request.Method.POST, "addMoney", jsonObject.toString());
                    }

                }
            }
        });

    }
}
