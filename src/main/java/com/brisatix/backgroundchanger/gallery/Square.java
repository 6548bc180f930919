package com.brisatix.backgroundchanger.gallery;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that is always as tall as it is wide.
 */
public class Square extends AppCompatImageView {

    public Square(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure must run first, because getMeasuredWidth is only valid after it; the
        // height it measured is then overridden by the width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured width decides both sides.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
