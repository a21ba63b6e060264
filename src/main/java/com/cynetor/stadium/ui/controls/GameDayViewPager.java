package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * The card pager. It is narrower than its wrapper in portrait, and its pages (the neighbouring
 * cards) draw outside its bounds, so it does not clip them.
 */
public class GameDayViewPager extends ViewPager
{
    public GameDayViewPager(Context context)
    {
        super(context);
        setClipChildren(false);
    }
}
