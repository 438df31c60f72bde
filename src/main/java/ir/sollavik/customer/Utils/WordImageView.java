package ir.sollavik.customer.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * The image of an icon-only button, which writes its content description as a word along its
 * bottom edge (in android:textColor, white if none), so the button says what it does and hides
 * with it. The layout leaves the room for the word in the bottom padding.
 */
public class WordImageView extends AppCompatImageView {

    private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
        wordPaint.setColor(a.getColor(0, Color.WHITE));
        a.recycle();
        wordPaint.setTextAlign(Paint.Align.CENTER);
        wordPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f, getHeight() - wordPaint.descent(), wordPaint);
        }
    }
}
