package cz.calnora;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that takes the measured width and sets its height by the given ratio
 * (height / width), so a bitmap fills the width without being distorted. A ratio of 0 measures
 * as a plain ImageView.
 */
public class BitmapImageView extends ImageView {
    private double ratio;

    public BitmapImageView(Context context) {
        super(context);
    }

    public BitmapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BitmapImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (ratio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) Math.round(width * ratio));
        }
    }
}
