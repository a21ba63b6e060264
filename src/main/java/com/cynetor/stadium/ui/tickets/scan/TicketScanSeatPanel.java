/*
 * Reuses ProfileSeatPanel's seat picker to confirm the seat of a scanned ticket. The constructor
 * stores the scan data and routes the header's back button to m_CancelClickListener. It also turns
 * the save button into Continue, which pushes a TicketScanConfirmationPanel with the chosen seat
 * and no lot.
 */
package com.cynetor.stadium.ui.tickets.scan;

import android.content.Context;
import android.view.View;

import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.profile.ProfileSeatPanel;

public class TicketScanSeatPanel extends ProfileSeatPanel
{
	protected String m_Barcode;
	protected GameEvents.GameEvent m_GameEvent;
	protected int m_TicketType;
	
	protected CancelListener m_CancelClickListener = new CancelListener()
	{
		@Override
		public void onClick(View arg0) 
		{
			// In SECTION_SUITE mode, back leaves this panel. In other modes the tap goes to
			// CancelListener's own onClick, reached through super because this is an anonymous
			// subclass of it.
			if (m_Mode == Mode.SECTION_SUITE)
			{
				popContentPanel();
			}
			else
			{
				// Pass it up...
				super.onClick(arg0);				
			}
		}
	};
	
	protected View.OnClickListener m_ContinueToConfirmClickListener = new View.OnClickListener() 
	{
		public void onClick(View arg0) 
		{
			// Continue does nothing until a seat has been chosen.
			if (m_Seat != null)
			{
				TicketScanConfirmationPanel confPanel = new TicketScanConfirmationPanel(getContext(), m_Barcode, m_GameEvent, m_Seat, null, m_TicketType);
				pushContentPanel(confPanel);
			}
		}
	};
	
	public TicketScanSeatPanel(Context context, GameEvents.GameEvent gameEvent, int ticketType, String barcode) 
	{
		super(context);
		
		m_Barcode = barcode;
		m_GameEvent = gameEvent;
		m_TicketType = ticketType;
		
		((ContentPanel.WidgetHeaderBar)m_HeaderBar).backBtnListener = m_CancelClickListener;
        
        m_HeadingText.setText("Please confirm the ticket seat location.");
        
        m_SaveButtonView.setTitle("Continue");
        m_SaveButtonView.setOnClickListener(m_ContinueToConfirmClickListener);
	}
}
