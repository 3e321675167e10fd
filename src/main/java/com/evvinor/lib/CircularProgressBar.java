/*
 * Draws a grey full ring as the track and a green arc on top of it. The arc's length comes from
 * the value and max set through the setters, and each setter triggers a redraw.
 */
package com.evvinor.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose coloured part shows value / max, starting at the top and going clockwise.
 */
public class CircularProgressBar extends View {
	private final Paint m_paintTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint m_paintProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF m_rect = new RectF();

	private boolean m_bIndeterminate = false;
	private int m_nMax = 100;
	private int m_nValue = 0;

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_paintTrack.setStyle(Paint.Style.STROKE);
		m_paintTrack.setColor(Color.DKGRAY);
		m_paintProgress.setStyle(Paint.Style.STROKE);
		m_paintProgress.setColor(Color.rgb(0, 200, 120));
	}

	public void setIndeterminate(boolean p_bIndeterminate) {
		m_bIndeterminate = p_bIndeterminate;
		invalidate();
	}

	public void setMax(int p_nMax) {
		m_nMax = p_nMax;
		invalidate();
	}

	public int getMax() {
		return m_nMax;
	}

	public void setValue(int p_nValue) {
		m_nValue = p_nValue;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is a twelfth of the shorter side and the rect is inset by one stroke, so a
		// 240 x 240 view gets a stroke of 20 and an arc path from 20 to 220.
		float stroke = Math.min(getWidth(), getHeight()) / 12.0f;
		m_paintTrack.setStrokeWidth(stroke);
		m_paintProgress.setStrokeWidth(stroke);
		m_rect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);

		canvas.drawArc(m_rect, 0, 360, false, m_paintTrack);
		// Indeterminate shows a fixed quarter arc, having no value to show.
		float sweep = m_bIndeterminate ? 90 : (m_nMax > 0 ? 360.0f * m_nValue / m_nMax : 0);
		// An angle of -90 starts at the top because 0 degrees points right. A value of 25 against
		// a max of 100 sweeps 90 degrees, and a max of 0 or less draws no arc.
		canvas.drawArc(m_rect, -90, sweep, false, m_paintProgress);
	}
}
