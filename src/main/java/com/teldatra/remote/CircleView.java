package com.teldatra.remote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent view over the main screen that turns a drag around the volume ring into knob
 * positions. Touches that do not start on the ring are left to the views below.
 */
public class CircleView extends View {

	/** Knob position units for one full turn: 4 units make one volume step of half a dB. */
	private static final float UNITS_PER_TURN = 512f;

	private float centerX;
	private float centerY;
	private float innerRadius;
	private float outerRadius;
	private UIupdater mUIupdater;

	private boolean tracking;
	private double lastAngle;
	// Turned angle in radians, kept across touches so the knob never jumps.
	private double turned;

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCenterX(float x) {
		centerX = x;
	}

	public void setCenterY(float y) {
		centerY = y;
	}

	public void setInnerRadius(float radius) {
		innerRadius = radius;
	}

	public void setOuterRadius(float radius) {
		outerRadius = radius;
	}

	public void setUIupdater(UIupdater updater) {
		mUIupdater = updater;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - centerX;
		float dy = event.getY() - centerY;
		// With y growing downwards, atan2 grows clockwise.
		double angle = Math.atan2(dy, dx);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			double distance = Math.hypot(dx, dy);
			tracking = distance >= innerRadius && distance <= outerRadius;
			lastAngle = angle;
			return tracking;
		case MotionEvent.ACTION_MOVE:
			if (tracking) {
				double delta = angle - lastAngle;
				// Unwrap across the -pi/pi seam so the position moves smoothly.
				if (delta > Math.PI) delta -= 2 * Math.PI;
				if (delta < -Math.PI) delta += 2 * Math.PI;
				lastAngle = angle;
				turned += delta;
				mUIupdater.rotateKnob((float) turned);
				mUIupdater.updateVolume((float) (turned / (2 * Math.PI) * UNITS_PER_TURN), UIupdater.CIRCLE_VIEW, 0);
			}
			return tracking;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean wasTracking = tracking;
			tracking = false;
			return wasTracking;
		default:
			return tracking;
		}
	}
}
