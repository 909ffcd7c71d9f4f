package com.pridaria.pirates;

import android.content.Context;
import android.widget.DatePicker;

public class MyDatePicker extends DatePicker
{
	public MyDatePicker(Context context)
    {
		super(context);
		offsetX = 0;
		offsetY = 0;
		viewW = 0;
		viewH = 0;
		w = 0;
		h = 0;
	}

	// data required for the translation
	public int viewW;
	public int viewH;
	public int offsetX;
	public int offsetY;
	public int w;
	public int h;

	/**
	 * Centres the view on (x, y) using the last known size. Before the first layout w and h are 0,
	 * so onSizeChanged applies the same offset again.
	 */
	public void setTranslationCentre(int x, int y)
	{
		offsetX = x;
		offsetY = y;

		super.setTranslationX(offsetX - (w/2));
		super.setTranslationY(offsetY - (h/2));
	}

	public void setViewDimensions(int vW, int vH)
	{
		viewW = vW;
		viewH = vH;
	}

	@Override
	public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener onDateChangedListener)
	{
		super.init(year, monthOfYear, dayOfMonth, onDateChangedListener);		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		this.w = super.getWidth();		// once the view has become visible, this value will be valid ...
		this.h = super.getHeight();		// once the view has become visible, this value will be valid ...

		// Scales the view so its height is a third of viewH; for example, viewH 1080 and h 400
		// give s 0.891.
		float s = (viewH * 0.33f) / this.h;

		super.setScaleX(s);									// ... so we can use that here to get where we want
		super.setScaleY(s);									// ... so we can use that here to get where we want

		// Uses the unscaled size because scaling is about the view's centre by default.
		super.setTranslationX(offsetX - (this.w/2));
		super.setTranslationY(offsetY - (this.h/2));
	}
}
