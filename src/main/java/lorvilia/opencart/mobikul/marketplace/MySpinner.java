package lorvilia.opencart.mobikul.marketplace;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.AdapterView;

public class MySpinner extends AppCompatSpinner {

    AdapterView.OnItemSelectedListener itemSelectedListener;

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
    {
        itemSelectedListener = listener;
    }

    /**
     * Calls the listener on every setSelection, even for the current position, passing null parent
     * and view. A user's pick reaches it too, as the spinner's popup calls setSelection; the base
     * spinner is never given the listener, so laying out the first item does not call it.
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if(position == getSelectedItemPosition() && itemSelectedListener != null)
        {
            itemSelectedListener.onItemSelected(null, null, position, 0);
        }
    }
}
