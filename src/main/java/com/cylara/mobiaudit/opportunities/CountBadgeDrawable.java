/*
 * Draws a text label, such as a cluster's member count, centered horizontally over a given
 * rectangle so it can be layered on top of a map pin image.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.NEWmobiAudit.R;

public class CountBadgeDrawable extends Drawable
{
	/**
	 * Static, so one Paint is shared by every badge, and each constructor call rewrites its
	 * settings.
	 */
	private static final Paint textPaint = new Paint();
	private final String label;
	private int textX;
	private int textY;

	public CountBadgeDrawable(Context context, String label, Rect bounds)
	{
		this.label = label;
		textPaint.setColor(context.getResources().getColor(R.color.white));
		textPaint.setTextSize(22f);
		textPaint.setAntiAlias(true);
		textPaint.setFakeBoldText(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
		Rect textBounds = new Rect();

		textPaint.getTextBounds(label, 0, label.length(), textBounds);
		// Centers the measured label: for a 58-wide area and a 20-wide label, textX = 29 - 10 =
		// 19. textY puts the text baseline at mid-height, so the glyphs sit above the center line.
		textX = bounds.width()/2 - textBounds.width()/2;
		textY = bounds.height()/2;
	}

	@Override
	public void draw(Canvas canvas)
	{
		canvas.drawText(label, textX, textY, textPaint);
	}

	@Override
	public void setAlpha(int alpha)
	{
		textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		textPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
