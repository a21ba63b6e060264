/*
 * Lets the user type another person's code and opens the maps panel to track them. Once the
 * Tracker holds a last-located user with a map id, the panel shows a row for showing that user
 * again. While active it listens to the Tracker, so each movement report refreshes that row.
 * activate adds the listener and deactivate removes the same instance, so the two calls must stay
 * paired. Layout stacks the header, info label, code field and Locate button, then the tracked
 * label and Show button, but only when they are visible.
 */
package com.cynetor.stadium.ui.explore;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynetor.stadium.data.Tracker;
import com.cynetor.stadium.ui.controls.RoundedTextButtonControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Locate another user in the stadium: the user's code (the id their QR code carries) opens the map
 * tracking that user. The user last located can be shown on the map again.
 */
public class ExploreUsersPanel extends ContentPanel
{
    /**
     * Gutters in design pixels; doLayout converts them with Screen.ddpX and Screen.ddpY.
     */
    protected static final int m_OuterGutterX = 20;
    protected static final int m_OuterGutterY = 20;

    protected TextView m_InfoLabel;
    protected EditText m_CodeEdit;
    protected RoundedTextButtonControl m_LocateButton;
    protected TextView m_TrackedLabel;
    protected RoundedTextButtonControl m_ShowButton;

    public ExploreUsersPanel(Context context)
    {
        super(context);

        m_HeaderBar = HeaderBar.create(this, "Locate a User");

        m_InfoLabel = Utils.Label.create(this, "Enter the code of the person you want to locate. They must have Track Me turned on.", 20, 0xFF595959, 6, true);
        m_CodeEdit = Utils.Edit.create(this, "", 24, 0xFF191919, 6, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        m_CodeEdit.setSingleLine(true);
        m_CodeEdit.setBackgroundColor(0xFFFFFFFF);
        // Only horizontal padding is set; the vertical position of the text comes from the
        // CENTER_VERTICAL gravity given at creation.
        m_CodeEdit.setPadding(Screen.ddpX(10), 0, Screen.ddpX(10), 0);
        m_CodeEdit.setHint("User code");

        m_LocateButton = new RoundedTextButtonControl(context, "Locate", 24, 0xFFFFFFFF, 0xFF0180B3, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                locate();
            }
        });
        // The button is constructed without a parent, so it has to be added here to appear in the
        // panel.
        addView(m_LocateButton);

        m_TrackedLabel = Utils.Label.create(this, "", 20, 0xFF191919, 6, Gravity.CENTER, true);
        m_ShowButton = new RoundedTextButtonControl(context, "Show on Map", 24, 0xFFFFFFFF, 0xFF0180B3, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the tracker when the button is clicked, not the value shown. If the
                // tracker no longer holds a user, the click does nothing.
                Tracker.UserLocationInfo info = Tracker.getInstance().getCurrentTrackUserData();
                if (info != null)
                    pushContentPanel(new ExploreMapsPanel(getContext(), info));
            }
        });
        addView(m_ShowButton);
    }

    @Override
    public void activate()
    {
        super.activate();

        // Registering and then reading the current data makes the row correct on entry, even if no
        // movement report follows.
        Tracker.getInstance().addListener(m_TrackerListener);
        updateTracked();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        Tracker.getInstance().removeListener(m_TrackerListener);
    }

    protected void locate()
    {
        // The keyboard is hidden before the empty check, so tapping Locate with an empty field
        // still dismisses it.
        Utils.Keyboard.hide(m_CodeEdit);

        // Trimmed, so a code of only spaces is treated as empty and nothing is pushed.
        String code = m_CodeEdit.getText().toString().trim();
        if (code.length() == 0)
            return;

        // The maps panel starts tracking the user and shows them as their location arrives.
        JSONObject param = new JSONObject();
        try
        {
            // JSONObject.put throws only for a null key or a non-finite number, and neither can
            // occur with a String value here.
            param.put("user_uuid", code);
        }
        catch (JSONException e)
        {
        }
        // The Object cast picks the ExploreMapsPanel constructor that takes an Object parameter
        // over the UserLocationInfo overload used by the Show button.
        pushContentPanel(new ExploreMapsPanel(getContext(), (Object) param));
    }

    protected void updateTracked()
    {
        Tracker.UserLocationInfo info = Tracker.getInstance().getCurrentTrackUserData();
        // A user counts as located only with a non-empty map id. For example, info whose map id is
        // "" gives length 0, which hides both the label and the button.
        boolean located = info != null && Utils.Str.Lenght(info.getMapId()) > 0;

        // A missing display name falls back to "", so the label reads "Last located: " with no
        // name.
        String name = (info != null && info.getDisplayName() != null) ? info.getDisplayName() : "";
        m_TrackedLabel.setText("Last located: " + name);
        m_TrackedLabel.setVisibility(located ? View.VISIBLE : View.GONE);
        m_ShowButton.setVisibility(located ? View.VISIBLE : View.GONE);

        // Visibility may have changed, and doLayout places the tracked row only when it is
        // visible, so the layout is redone.
        doLayout();
    }

    /**
     * Kept in a field so that activate and deactivate add and remove the same listener instance.
     */
    protected Tracker.Listener m_TrackerListener = new Tracker.Listener()
    {
        @Override
        public void onUserIsMoved(Tracker.UserLocationInfo userLocationInfo)
        {
            updateTracked();
        }
    };

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int w = contentWidth;
        int headerH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(0, 0, w, headerH);

        int gx = Screen.ddpX(m_OuterGutterX), gy = Screen.ddpY(m_OuterGutterY);
        int x = gx, y = headerH + gy;
        // Clamped so a very narrow panel never builds a negative measure spec. For example, w = 30
        // px with gx = 20 px gives 30 - 40 = -10, so 0 is used.
        int cw = Math.max(w - gx * 2, 0);

        // A height spec of 0 has mode UNSPECIFIED, so the label reports its natural wrapped height
        // for width cw.
        m_InfoLabel.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), 0);
        m_InfoLabel.layout(x, y, x + cw, y + m_InfoLabel.getMeasuredHeight());
        y += m_InfoLabel.getMeasuredHeight() + gy;

        // The code field has a fixed height of 70 design pixels, scaled with Screen.ddpY.
        int editH = Screen.ddpY(70);
        m_CodeEdit.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(editH, MeasureSpec.EXACTLY));
        m_CodeEdit.layout(x, y, x + cw, y + editH);
        y += editH + gy;

        m_LocateButton.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), 0);
        int bh = m_LocateButton.getMeasuredHeight();
        m_LocateButton.layout(x, y, x + cw, y + bh);
        // A double gutter separates the locate controls from the tracked-user section.
        y += bh + gy * 2;

        // Only the label's visibility is tested, because updateTracked always sets the label and
        // the Show button to the same visibility.
        if (m_TrackedLabel.getVisibility() == View.VISIBLE)
        {
            m_TrackedLabel.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), 0);
            m_TrackedLabel.layout(x, y, x + cw, y + m_TrackedLabel.getMeasuredHeight());
            y += m_TrackedLabel.getMeasuredHeight() + gy;

            m_ShowButton.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), 0);
            m_ShowButton.layout(x, y, x + cw, y + m_ShowButton.getMeasuredHeight());
        }
    }
}
