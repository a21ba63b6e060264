/*
 * Declares a single factory, creatBackView, that builds a TicketHolderWidgetCard from a context
 * and a ticket list.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.data.Tickets;

//=================================================================================================
//
//ITicketBackView
//
//=================================================================================================

public interface ITicketBackView {

	public TicketHolderWidgetCard creatBackView(Context context, Tickets.List tickets);
	
}
