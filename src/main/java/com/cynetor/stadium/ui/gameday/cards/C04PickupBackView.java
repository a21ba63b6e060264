/*
 * Back view for the pickup card; each constructor passes card type 4 to OrderBackView, one of them
 * with the order to show.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.ui.gameday.OrderBackView;

public class C04PickupBackView extends OrderBackView
{
    public C04PickupBackView(Context context)
    {
        super(context, 4);
    }

    public C04PickupBackView(Context context, Order order)
    {
        super(context, order, 4);
    }
}
