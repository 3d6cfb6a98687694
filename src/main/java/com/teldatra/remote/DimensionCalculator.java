package com.teldatra.remote;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.widget.ImageView;

public class DimensionCalculator {
	private Activity act;
	private DisplayMetrics metrics = new DisplayMetrics();
	
	public DimensionCalculator(final Activity act){
		// These metrics are captured once. Only getScreenWidth re-reads them, so it follows later
		// rotation.
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.act = act;
	}
	
	public int getScreenHeight(){
		// Measured height is 0 until the background view has been laid out.
		ImageView background =(ImageView) act.findViewById(R.id.background);
		return background.getMeasuredHeight();
	}
	
	public int getScreenWidth() {
		DisplayMetrics metric = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric.widthPixels;
	}
	
	/**
	 * Display have a square pixel shape
	 * @return true if rectangle false if square
	 */
	public boolean hasRectanlgePixels(){
		// Exact float comparison: any difference between xdpi and ydpi counts as non-square.
		return	metrics.xdpi != metrics.ydpi;
	}
	
	public float getScreenDensityFactor() {
		return metrics.density;
	}

	/**
	 * Return the DPI of the device
	 * @return Array of float which contains:
	 * [0],[1]=DPI per axis (taken from xdpi/ydpi depending on rotation when the density factor is 1)
	 * [2]=DPI [3]=Density_Factor
	 */
	public float[] getScreenDPI() {
		float [] dpis = new float[] {metrics.densityDpi,metrics.densityDpi,metrics.densityDpi,metrics.density};
		// Per-axis DPI is used only at density 1.0. Otherwise all three entries are densityDpi.
		if (metrics.density == 1.0f){
			Display display = act.getWindow().getWindowManager().getDefaultDisplay();
			
			int rotation = display.getRotation();
			
			switch (rotation) {
				// At rotation 0 and 180 the axes are swapped relative to 90 and 270.
				case Surface.ROTATION_0:
				case Surface.ROTATION_180:
					dpis[0] = metrics.ydpi;
					dpis[1] =  metrics.xdpi;
					break;
				
				case Surface.ROTATION_90:
				case Surface.ROTATION_270:
					dpis[0] = metrics.xdpi;
					dpis[1] =  metrics.ydpi;
					break;
				
				default:
					break;
			}
		}
		return dpis;
	}
	
	public static float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline density. For example, 480 px at 320 dpi gives 240 dp.
		return px / (metrics.densityDpi / 160f);
	}
	
}
