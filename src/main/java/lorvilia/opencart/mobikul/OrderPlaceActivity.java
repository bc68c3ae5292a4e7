package lorvilia.opencart.mobikul;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * The order-placed page Checkout opens (extras heading and message, the shop's texts for the new
 * order). Continue leads back to the shop's home.
 */
public class OrderPlaceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_place);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String heading = getIntent().getStringExtra("heading");
        String message = getIntent().getStringExtra("message");
        ((TextView) findViewById(R.id.orderPlacedHeading)).setText(heading);
        // The message is HTML, as the shop writes it.
        ((TextView) findViewById(R.id.orderPlacedMessage)).setText(Html.fromHtml(message == null ? "" : message));
    }

    public void onClickContinueShopping(View view) {
        Intent intent = new Intent(this, application.getHomeActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
