/*
 * Lays out a list row and, when the row is marked disabled, paints a translucent rectangle over
 * the whole row after its children are drawn, which dims it. Both constructors build the paint
 * once from the translucent colour resource.
 */
package com.jalrevik.android.app.client.ui.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalrevik.android.app.R;

/**
 * A bespoke linear layout used within rows of a {@link android.widget.ListView}.
 */
public final class ListRowLinearLayout extends LinearLayout {
	private boolean isRowEnabled = true;
	private Paint paint;
	
	public ListRowLinearLayout(Context context) {
		super(context);
		init(context);
	}

	public ListRowLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public void setRowEnabled (boolean isRowEnabled) {
		// Only stores the flag; the overlay appears or disappears on the next draw.
		this.isRowEnabled = isRowEnabled;
	}
	
	@Override
	protected void dispatchDraw (Canvas canvas) {
		// Children are drawn first so that the overlay lands on top of them.
		super.dispatchDraw(canvas);
		
		if (!isRowEnabled) {
			final Rect rect = new Rect (0, 0, getWidth(), getHeight());
			canvas.drawRect(rect, paint);
		}
	}
	
	private void init (Context context) {
		final int translucentColor = context.getResources().getColor(R.color.translucent);
		
		paint = new Paint ();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(translucentColor);
	}
}
