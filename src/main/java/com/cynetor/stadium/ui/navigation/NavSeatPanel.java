/*
 * Routes the user from their current location to the aisle of their saved seat, or explains why it
 * cannot. Activation registers a stadium listener and calls updateContent, which picks one
 * outcome. It shows a status message when there is no location or the aisle lookup fails, and
 * opens a seat-entry popup when no seat is saved. Otherwise it hands the location and aisle POI to
 * the inherited routing as source and destination. Seat changes and a saved popup both re-run
 * updateContent, and deactivation unregisters the listener.
 */
package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valrorio.meridian.location.MeridianLocation;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.stadium.POI;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.explore.ExploreStadiumNavigatePanel;
import com.cynetor.stadium.ui.profile.ProfileSeatPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * Navigate to my seat panel.
 *
 */
public class NavSeatPanel extends ExploreStadiumNavigatePanel
{
    /**
     * Centered status text; null whenever no message is shown, which both doLayout and
     * showStatusMessage test before touching it.
     */
    private TextView m_InfoLabel;

     /**
      * Constructor.
      */
    public NavSeatPanel(Context context)
    {
        super(context, null, null, 0);
        ((ContentPanel.WidgetHeaderBar)m_HeaderBar).getTitleView().setText("");
    }

    @Override
    protected void doLayout(int width, int height)
    {
        // Lays out the inherited content first, then centers the status label over it. The label
        // is measured with the panel width as an upper bound and an unspecified height; for a
        // 400-wide panel and a 180-wide label, x = 200 - 90 = 110.
        super.doLayout(width, height);
        if (m_InfoLabel != null)
        {
            m_InfoLabel.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), 0);
            int w = m_InfoLabel.getMeasuredWidth();
            int h = m_InfoLabel.getMeasuredHeight();
            int x = width / 2 - w / 2;
            int y = height / 2 - h / 2;

            m_InfoLabel.layout(x, y, x + w, y + h);
        }
    }

    @Override
    public void activate()
    {
        super.activate();
        // Registered here and removed in deactivate, so seat changes refresh the panel only while
        // it is active.
        Stadium.getInstance().addListener(m_StadiumListener);
        updateContent();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        Stadium.getInstance().removeListener(m_StadiumListener);
    }

    @Override
    public void onPanelDidPush()
    {
    }

    /**
     * Updates panel content by current context.
     */
    private void updateContent()
    {
        // Checks run in order: location, then saved seat, then the seat's aisle POI; a route is
        // built only when all three exist.
        MeridianLocation meridianLocation = Meridian.getInstance().getLocation();
        if (meridianLocation == null)
        {
            showStatusMessage("We are unable to determine your current location.", true); // No location!
        }
        else
        {
            Seat seat = Stadium.getInstance().getSeat();
            if (seat == null)
            {
                addSeatInformation();
            }
            else
            {
                POI poiSeat = Stadium.getInstance().getAislePOI(seat.getAisleUuid());
                if (poiSeat == null)
                {
                    showStatusMessage("Error occured with the seat information.", true); // No seat information!
                }
                else
                {
                    // Clears any earlier failure message before routing, so a later success does
                    // not leave stale text over the route.
                    showStatusMessage("", false);

                    // Source and destination must both be set before buildRoute runs.
                    m_Source = meridianLocation;
                    m_Destination = poiSeat;
                    buildRoute();
                }
            }
        }
    }

    /**
     * Shows or drops the status message label.
     *
     * @param message Status message.
     * @param show If {@code true} status is shown.
     */
    private void showStatusMessage(String message, boolean show)
    {
        if (show)
        {
            // The label is created on first show and reused for later messages.
            if (m_InfoLabel == null)
            {
                m_InfoLabel = Utils.Label.create(this, "", 24, 0xFF191919, 6, Gravity.CENTER, true);
                m_InfoLabel.setPadding(Screen.ddpX(10), 0, Screen.ddpX(10), 0);
            }

            m_InfoLabel.setText(message);
        }
        else
        {
            if (m_InfoLabel != null)
            {
                // Hiding removes the view and nulls the field, so the next show builds a fresh
                // label.
                removeView(m_InfoLabel);
                m_InfoLabel = null;
            }
        }
    }

    /**
     * Shows seat information panel
     */
    private void addSeatInformation()
    {
        String headingText = "Please enter a section or suite";

        // The popup's listener decides what follows: saving closes it and retries updateContent
        // with the new seat, while completing closes it and also pops this panel.
        MainActivity.getInstance().getMainFrame().showPopupPanel(new ProfileSeatPanel(getContext(), headingText, "navigation",
            new ProfileSeatPanel.Listener()
            {
                @Override
                protected void onSave(ProfileSeatPanel panel)
                {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                    updateContent();
                }

                @Override
                protected void onComplete(ProfileSeatPanel panel)
                {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                    popContentPanel();
                }
            }));
    }

    /**
     * Stadium listener.
     */
    protected DataActivity.Listener m_StadiumListener = new Stadium.Listener()
    {
        @Override
        public void onSeatChanged()
        {
            // A seat change made anywhere re-evaluates the route, even when the panel already
            // shows one.
            updateContent();
        }
    };
}
