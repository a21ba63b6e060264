/*
 * A ViewGroup that hands every child the parent's own measure specs and sends layout to an
 * overridable doLayout(width, height) hook, which does nothing here. The static create helpers
 * build one in the parent's context, add it to the parent, and optionally set a background color
 * or click listener.
 */
package com.cynetor.stadium.ui.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class BaseView extends ViewGroup
{
    public BaseView(Context ctx)
    {
        super(ctx);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Only the size reaches doLayout; a subclass must place its children itself, or they stay
        // unpositioned.
        int width = right - left;
        int height = bottom - top;
        doLayout(width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The view sizes itself first, then each child is measured with the same specs, last child
        // first.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        for (int j = getChildCount() - 1; j >= 0; j--)
        {
            View child = getChildAt(j);
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Uses the current size, which is 0 by 0 before the first layout pass.
     */
    public void doLayout()
    {
        doLayout(getWidth(), getHeight());
    }

    protected void doLayout(int width, int height)
    {

    }

    public static BaseView create(ViewGroup parent)
    {
        BaseView frameContainer = new BaseView(parent.getContext());
        parent.addView(frameContainer);
        return frameContainer;
    }

    public static BaseView create(ViewGroup parent, int backColor)
    {
        BaseView frameContainer = create(parent);
        frameContainer.setBackgroundColor(backColor);
        return frameContainer;
    }

    public static BaseView create(ViewGroup parent, View.OnClickListener listener)
    {
        BaseView frameContainer = create(parent);
        frameContainer.setOnClickListener(listener);
        return frameContainer;
    }

    public static BaseView create(ViewGroup parent, int backColor, View.OnClickListener listener)
    {
        BaseView action = create(parent);
        action.setBackgroundColor(backColor);
        action.setOnClickListener(listener);
        return action;
    }
}
