package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A drop-down spinner that reports selections to the given listener (may be null).
 */
public class SpinnerControl extends Spinner
{
    public SpinnerControl(Context context, AdapterView.OnItemSelectedListener listener)
    {
        super(context, Spinner.MODE_DROPDOWN);

        if (listener != null)
            setOnItemSelectedListener(listener);
    }
}
