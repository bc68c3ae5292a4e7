/*
 * Supplies rows for the widget's order list from three parallel string lists: the row text, the
 * totals and the click ids. WidgetService passes in the "widgetData" list, and the "price" and
 * "id" lists come from the same intent. The rows are fixed when the factory is built, because
 * onDataSetChanged reloads nothing.
 */
package lorvilia.opencart.mobikul.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import lorvilia.opencart.mobikul.R;

public class OrderListFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Its size is the row count, so prices and orderIds must hold at least as many entries or
     * getViewAt fails on the index.
     */
    private ArrayList<String> widgetData;
    private ArrayList<String> prices;
    private Context context;
    private ArrayList<String> orderIds;
    private int appWidgetId;

    public OrderListFactory(Context applicationContext, Intent intent, ArrayList<String> widgetData) {
        context=applicationContext;
        appWidgetId=intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        this.widgetData=widgetData;
        prices=intent.getStringArrayListExtra("price");
        orderIds=intent.getStringArrayListExtra("id");
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {

    }

    @Override
    public void onDestroy() {
        // Empties the row list, so getCount reports zero afterwards.
        widgetData.clear();
    }

    @Override
    public int getCount() {
        return widgetData.size();
    }

    @Override
    public RemoteViews getViewAt(final int position) {
       RemoteViews listRemoteViews =new RemoteViews(context.getPackageName(),R.layout.wiget_listview_single_layout);
        // The text is R.string.order_id, a colon, two spaces, then the id rendered through
        // Html.fromHtml, so markup in the id shows as plain text.
        listRemoteViews.setTextViewText(R.id.productName,context.getString(R.string.order_id)+":  " +Html.fromHtml(widgetData.get(position)));
        Intent fillIntent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("ID", orderIds.get(position));
        fillIntent.putExtras(extras);
        listRemoteViews.setTextViewText(R.id.productPrice,prices.get(position));
        // Only the name view takes clicks; its "ID" extra is merged into the broadcast template
        // set by OpenCartWidget.
        listRemoteViews.setOnClickFillInIntent(R.id.productName, fillIntent);
        return listRemoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, so it matches hasStableIds only while the list keeps its
        // order.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
