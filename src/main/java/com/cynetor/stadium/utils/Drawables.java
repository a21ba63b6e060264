/*
 * Sets a view's background to a two-colour GradientDrawable or a solid PaintDrawable, with
 * optional rounded corners. The setHorizontalGradient, setVerticalGradient and shorter setGradient
 * overloads fill in LEFT_RIGHT or TOP_BOTTOM orientation, a zero radius or Rounding.ALL, and then
 * end in the six-argument setGradient. setRounded does the same for solid colours. Radii are given
 * in design units and scaled through Screen, and the corners argument is a Rounding bit mask that
 * createRoundings turns into per-corner radii.
 */
package com.cynetor.stadium.utils;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.View;

public class Drawables 
{
	// Methods...
	public static void setHorizontalGradient(View view, int startColor, int endColor)
	{
		setGradient(view, startColor, endColor, GradientDrawable.Orientation.LEFT_RIGHT, 0);
	}

	public static void setHorizontalGradient(View view, int startColor, int endColor, int rounding)
	{
		setGradient(view, startColor, endColor, GradientDrawable.Orientation.LEFT_RIGHT, rounding);
	}

	public static void setHorizontalGradient(View view, int startColor, int endColor, int rounding, int corners)
	{
		setGradient(view, startColor, endColor, GradientDrawable.Orientation.LEFT_RIGHT, rounding, corners);
	}

	public static void setVerticalGradient(View view, int startColor, int endColor)
	{
		setGradient(view, startColor, endColor, GradientDrawable.Orientation.TOP_BOTTOM, 0);
	}

	public static void setVerticalGradient(View view, int startColor, int endColor, int rounding)
	{
		setGradient(view, startColor, endColor, GradientDrawable.Orientation.TOP_BOTTOM, rounding);
	}

	public static void setVerticalGradient(View view, int startColor, int endColor, int rounding, int corners)
	{
		setGradient(view, startColor, endColor, GradientDrawable.Orientation.TOP_BOTTOM, rounding, corners);
	}

	public static void setGradient(View view, int startColor, int endColor, GradientDrawable.Orientation orientation)
	{
		setGradient(view, startColor, endColor, orientation, 0);
	}
	
	public static void setGradient(View view, int startColor, int endColor, GradientDrawable.Orientation orientation, int rounding)
	{
		setGradient(view, startColor, endColor, orientation, rounding, Rounding.ALL);
	}
	
	public static void setGradient(View view, int startColor, int endColor, GradientDrawable.Orientation orientation, int rounding, int corners)
	{
		// A zero radius or Rounding.NONE leaves square corners. Rounding.ALL uses one radius
		// scaled by ddpX for both axes, while any other mask gets per-corner radii with separate x
		// and y scaling from createRoundings.
		int[] colors = {startColor, endColor};
		GradientDrawable drawable = new GradientDrawable(orientation, colors);

		// Set the rounding...
		if (rounding != 0 && corners != Rounding.NONE)
		{
			if (corners != Rounding.ALL)
			{
				drawable.setCornerRadii(createRoundings(rounding, corners));
			}
			else
			{
				drawable.setCornerRadius(Screen.ddpX(rounding));
			}
		}

		view.setBackgroundDrawable(drawable);
	}

	public static void setRounded(View view, int color, int rounding)
	{
		setRounded(view, color, rounding, Rounding.ALL);
	}
	
	public static void setRounded(View view, int color, int rounding, int corners)
	{
		// Same corner logic as setGradient, with a solid fill instead of a gradient.
		PaintDrawable drawable = new PaintDrawable(color);

		// Set the rounding...
		if (rounding != 0 && corners != Rounding.NONE)
		{
			if (corners != Rounding.ALL)
			{
				drawable.setCornerRadii(createRoundings(rounding, corners));
			}
			else
			{
				drawable.setCornerRadius(Screen.ddpX(rounding));
			}
		}

		view.setBackgroundDrawable(drawable);
	}
	
	public static float[] createRoundings(int rounding, int corners)
	{
		// The radius is converted separately for each axis, so the x and y values differ when ddpX
		// and ddpY scale differently.
		int yRadius = Screen.ddpY(rounding);
		int xRadius = Screen.ddpX(rounding);

		//the outer roundRect
		float[] list = new float[8];
		// The eight entries follow the setCornerRadii order: an x and y pair for top-left,
		// top-right, bottom-right and bottom-left, with unselected corners left at 0. For example,
		// Rounding.TOP (3) fills entries 0 to 3 only.
		if ((Rounding.TOP_LEFT & corners) != 0)
		{
			list[0] = xRadius;
			list[1] = yRadius;
		}

		if ((Rounding.TOP_RIGHT & corners) != 0)
		{
			list[2] = xRadius;
			list[3] = yRadius;
		}

		if ((Rounding.BOTTOM_RIGHT & corners) != 0)
		{
			list[4] = xRadius;
			list[5] = yRadius;
		}

		if ((Rounding.BOTTOM_LEFT & corners) != 0)
		{
			list[6] = xRadius;
			list[7] = yRadius;
		}

		return(list);
	}

	///////////////////////////////////////////////////////////////////////////////////
	public static class Rounding
	{
		/**
		 * Bit flags combined with |, so LEFT is 9, RIGHT 6, TOP 3, BOTTOM 12 and ALL 15.
		 */
		public static int NONE = 0;
		public static int TOP_LEFT = 1;
		public static int TOP_RIGHT = 2;
		public static int BOTTOM_RIGHT = 4;
		public static int BOTTOM_LEFT = 8;
		public static int LEFT = TOP_LEFT | BOTTOM_LEFT; 
		public static int RIGHT = TOP_RIGHT | BOTTOM_RIGHT;
		public static int TOP = TOP_LEFT | TOP_RIGHT; 
		public static int BOTTOM = BOTTOM_LEFT | BOTTOM_RIGHT;
		public static int ALL = TOP_LEFT | TOP_RIGHT | BOTTOM_RIGHT | BOTTOM_LEFT;
	}
}
