package com.beldania.bassbooster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The level knob. Progress runs 0..999 over a 270 degree sweep, from the lower left through the
 * top to the lower right; dragging around the centre turns it while it is enabled.
 */
public class PotentiometerView extends View {

	private static final int MAX = 999;
	private static final float SWEEP = 270;

	public interface PotentiometerListener {
		void onPotentiometerChanged(int progress);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PotentiometerListener listener = null;
	private int progress = 0;

	public PotentiometerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	public void setPotentiometerListener(PotentiometerListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!isEnabled()) {
			return false;
		}
		// 0 degrees is the top, clockwise positive; the gap at the bottom clamps to either end.
		double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
		int value = (int)Math.round((angle + SWEEP / 2) / SWEEP * MAX);
		value = Math.max(0, Math.min(MAX, value));
		if(value != progress) {
			setProgress(value);
			if(null != listener) listener.onPotentiometerChanged(value);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = Math.min(cx, cy);
		paint.setColor(isEnabled() ? Color.DKGRAY : Color.BLACK);
		canvas.drawCircle(cx, cy, r, paint);
		double angle = Math.toRadians(progress * SWEEP / MAX - SWEEP / 2);
		paint.setColor(isEnabled() ? Color.rgb(255, 136, 0) : Color.GRAY);
		paint.setStrokeWidth(r / 8);
		canvas.drawLine(cx, cy, cx + (float)(Math.sin(angle) * r * 0.9), cy - (float)(Math.cos(angle) * r * 0.9), paint);
	}
}
