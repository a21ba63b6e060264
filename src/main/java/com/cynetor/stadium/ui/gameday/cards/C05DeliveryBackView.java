/*
 * Back view for the delivery card; both constructors pass card type 5 to OrderBackView, one of
 * them with an order to display.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.ui.gameday.OrderBackView;

public class C05DeliveryBackView extends OrderBackView
{
    public C05DeliveryBackView(Context context)
    {
        super(context, 5);
    }

    public C05DeliveryBackView(Context context, Order order)
    {
        super(context, order, 5);
    }
}
