/*
 * Shows a product description twice: as plain text in a TextView and as HTML in a WebView that is
 * built in code and appended to the descLayout container. The text arrives through the
 * constructor; the empty constructor leaves it unset.
 */
package lorvilia.opencart.mobikul;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("ValidFragment")
public class DescriptionFragment extends Fragment{

    String description;

    public DescriptionFragment()
    {

    }

    @SuppressLint("ValidFragment")
    public DescriptionFragment(String description) {
        this.description = description;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.activity_description_tab,container,false);
        TextView descriptionText = (TextView) view.findViewById(R.id.tv_description);
        descriptionText.setText(description);

        // WebView created in code and added to the description layout to render the HTML description
        WebView browser = new WebView(getActivity());
        try
        {
            // A null base URL and history URL load the string as an in-memory page; an exception
            // here skips adding the view and is only logged.
            browser.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
            ((RelativeLayout) view.findViewById(R.id.descLayout)).addView(browser);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }


        // These settings are applied after loading is requested; the second plugin call replaces
        // the first, leaving ON_DEMAND, and JavaScript stays off.
        browser.setWebChromeClient(new WebChromeClient());
        browser.getSettings().setPluginState(WebSettings.PluginState.ON);
        browser.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        browser.setWebViewClient(new WebViewClient());
        browser.getSettings().setJavaScriptEnabled(false);

        return view;
    }
}
