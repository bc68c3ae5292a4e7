/*
 * Builds an OrderListFactory for each list intent from the host, passing the application context,
 * the intent and its "widgetData" list.
 */
package lorvilia.opencart.mobikul.Widget;

import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new OrderListFactory(getApplicationContext(),intent,intent.getStringArrayListExtra("widgetData"));
    }
}
