/*
 * Linear layout that, when marked disabled, paints a translucent rectangle over itself after its
 * children are drawn, giving list rows a greyed look.
 */
package com.jalrevik.android.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalrevik.android.app.R;

public final class ListRowLinearLayout extends LinearLayout {

    private boolean isRowEnabled;
    private Paint paint;

    public ListRowLinearLayout(Context context) {
        super(context);
        isRowEnabled = true;
        init(context);
    }

    public ListRowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        isRowEnabled = true;
        init(context);
    }

    /**
     * Only stores the flag; the overlay changes on the row's next draw.
     */
    public void setRowEnabled(boolean isRowEnabled) {
        this.isRowEnabled = isRowEnabled;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first so the fill lands on top of them; drawing it earlier would hide it
        // behind the row's content.
        super.dispatchDraw(canvas);
        if (!this.isRowEnabled) {
            Rect rect = new Rect(0, 0, this.getWidth(), this.getHeight());
            canvas.drawRect(rect, this.paint);
        }
    }

    private void init(Context context) {
    	int translucentColor = context.getResources().getColor(R.color.translucent);

        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(translucentColor);
    }

}
