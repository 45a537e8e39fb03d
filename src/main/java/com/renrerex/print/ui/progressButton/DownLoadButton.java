/*
 * Holds the download state and progress that callers push in through setState and setProgress.
 * Each setter only stores the value and requests a redraw with postInvalidate, which may be called
 * from any thread. onDraw reads both fields to choose the background and the label. The attached
 * ButtonClickListener reports the state as it stands when the button is clicked.
 */
package com.renrerex.print.ui.progressButton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.renrerex.print.R;
import com.renrerex.print.ui.main.DownloadCityHolder;

/**
 * Button that draws its own label and progress fill according to state: 0 idle, 1 in progress, 2
 * done, 3 failed.
 */
public class DownLoadButton extends AppCompatButton {
    private int progress = 0;
    private final Drawable idleDrawable = getResources().getDrawable(R.drawable.d5);
    private final Drawable progressDrawable = getResources().getDrawable(R.drawable.d3);
    private final Drawable failedDrawable = getResources().getDrawable(R.drawable.d6);
    private final Drawable doneDrawable = getResources().getDrawable(R.drawable.d5);
    private final Paint paint = new Paint();

    DownloadCityHolder clickHandler;
    int state;

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = "";
        switch (state) {
            case 0:
                text = getResources().getString(R.string.aq);
                // Returning to idle clears progress, so a later state 1 shows 0% until setProgress
                // is called.
                progress = 0;
                setBackgroundDrawable(idleDrawable);
                // The paint colour is set only in states 0 and 3; states 1 and 2 keep whichever
                // colour was set last.
                paint.setColor(getResources().getColor(R.color.a9));
                break;
            case 1:
                text = progress + "%";
                // The fill width scales with progress: a 300 px wide button at 40 gives 300 * 0.4
                // = 120 px.
                int width = (int) (getMeasuredWidth() * (progress / 100.0));
                Rect bounds = new Rect(0, 0, width, getMeasuredHeight());
                progressDrawable.setBounds(bounds);
                progressDrawable.draw(canvas);
                break;
            case 2:
                text = getResources().getString(R.string.ar);
                setBackgroundDrawable(doneDrawable);
                break;
            case 3:
                text = getResources().getString(R.string.as);
                setBackgroundDrawable(failedDrawable);
                paint.setColor(getResources().getColor(R.color.am));
                break;
        }
        // Centres the label by halving the spare width with a right shift, e.g. (300 - 60) >> 1 =
        // 120.
        int x = (getMeasuredWidth() - (int) paint.measureText(text)) >> 1;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so subtracting half of it raises the offset. With height 100, ascent
        // -28 and descent 7: 7 + 14 = 21, and (100 + 21) >> 1 = 60 for the baseline.
        int y = (getMeasuredHeight() + (int) (metrics.descent - metrics.ascent / 2)) >> 1;
        canvas.drawText(text, x, y, paint);
    }

    public int getState() {
        return state;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    public void setClickHandler(DownloadCityHolder clickHandler) {
        this.clickHandler = clickHandler;
    }

    public void setState(int state) {
        this.state = state;
        postInvalidate();
    }

    public DownLoadButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // The text size is copied once from the button, so later size changes do not reach the
        // custom paint.
        paint.setTextSize(getTextSize());
        state = 0;
        setOnClickListener(new ButtonClickListener(this));
    }
}
