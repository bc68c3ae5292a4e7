package lorvilia.opencart.mobikul;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {

	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Children that can scroll on their own decide whether the pager may take the swipe.
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof Scrollable) {
			return ((Scrollable) v).canScrollInDirection(-dx);
		}
		else {
			return super.canScroll(v, checkV, dx, x, y);
		}
	}
}
