package lorvilia.opencart.mobikul;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Drawable for cart badge.
 */
public class BadgeDrawable extends Drawable
{
    private final Context context;

    private float textSize;

    private Rect textBounds = new Rect();

    private String count = "";
    /**
     * Hidden until setCount receives something other than "0".
     */
    private boolean visible = false;

    private Paint badgePaint;
    private Paint backgroundPaint;
    private Paint textPaint;

    public BadgeDrawable(Context context)
    {
        this.context = context;
        textSize = context.getResources().getDimension(R.dimen.badge_text_size);

        badgePaint = new Paint();
        badgePaint.setColor(Color.RED);
        badgePaint.setAntiAlias(true);
        badgePaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#EEEEEE"));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // If we have nothing to draw we can return immediately
        if (!visible) return;

        // We need to have the width, height and center position of the button we are placing the icon over
        Rect bounds = this.getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Position the badge in the top-right quadrant of the icon.
        float radius = ((Math.max(width, height) / 2) / 2);
        // Worked example: a 48x48 icon gives radius 12, centerX 48 - 12 - 1 + 10 = 45 and centerY
        // 7, so the badge reaches past the icon's right and top edges.
        float centerX = (width - radius - 1) + 10;
        float centerY = radius - 5;

        // Below 200 dpi horizontally, the smaller low-density text size and a bold face are used,
        // and the centre moves 2 px up and left. The size and face stay on the paint for later
        // draws.
        if (metrics.xdpi < 200)
        {
            textSize = context.getResources().getDimension(R.dimen.badge_text_size_low);
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            centerX = centerX - 2;
            centerY = centerY - 2;

            if (count.length() <= 2) // Assuming largest character count for cart count is 2.
            {
                // Draw badge circle.
                canvas.drawCircle(centerX, centerY, radius + 5, backgroundPaint);
                // Drawn after the light circle and smaller than it, so a light ring shows around
                // the red fill.
                canvas.drawCircle(centerX, centerY, radius + 3, badgePaint);

            }
            else
            {
                canvas.drawCircle(centerX, centerY, radius + 5, backgroundPaint);
                canvas.drawCircle(centerX, centerY, radius + 4, badgePaint);
            }
        }
        else
        {
            if (count.length() <= 2) // Assuming largest character count for cart count is 2.
            {
                // Draw badge circle.
                canvas.drawCircle(centerX, centerY, radius + 9, backgroundPaint);
                canvas.drawCircle(centerX, centerY, radius + 7, badgePaint);

            }
            else
            {
                canvas.drawCircle(centerX, centerY, radius + 10, backgroundPaint);
                canvas.drawCircle(centerX, centerY, radius + 8, badgePaint);
            }
        }


        /*we need to know how the text will lie within the circle so we have to calculate the bounds and then we can
          draw it*/
        textPaint.getTextBounds(count, 0, count.length(), textBounds);
        float textHeight = textBounds.bottom - textBounds.top;
        // Setting the baseline half the text height below the centre centres the digits
        // vertically; Align.CENTER handles the horizontal centring.
        float textY = centerY + (textHeight / 2f);
        // Counts longer than two characters are drawn as "99+", e.g. "120" shows "99+".
        if (count.length() > 2)
            canvas.drawText("99+", centerX, textY, textPaint);
        else
            canvas.drawText(count, centerX, textY, textPaint);
    }

    /*
    This method sets the count on the icon we will need this to update the notification number,
    we also need to make it visible as by default it will be hidden
    */
    public void setCount(String count)
    {
        // count must not be null. Only "0" hides the badge; any other string, including an empty
        // one, shows it.
        this.count = count;
        // Only draw a badge if there are notifications.
        visible = !count.equalsIgnoreCase("0");
        invalidateSelf();
    }


    /**
     * Alpha and colour filters are ignored, so the paints keep their fixed colours.
     */
    @Override
    public void setAlpha(int alpha)
    {
        // do nothing
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        // do nothing
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.UNKNOWN;
    }
}
