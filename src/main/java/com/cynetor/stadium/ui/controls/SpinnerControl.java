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

    /**
     * Like setSelection, but a list reloaded at the same position is reported as well: the
     * spinner itself reports only a changed position.
     */
    public void setSelectionReported(int position)
    {
        boolean samePosition = (getSelectedItemPosition() == position);
        setSelection(position);
        if (samePosition && getCount() > 0 && getOnItemSelectedListener() != null)
            getOnItemSelectedListener().onItemSelected(this, null, position, getItemIdAtPosition(position));
    }
}
