package com.cynetor.stadium.ui.shared;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel built from a JSON content panel like WidgetsPanel ("heading" for the header bar, "content"
 * with "back" and "data"), but whose content is a column of support fragments: each run of widget
 * entries becomes one fragment (getWidgetsFragment), and an entry {"type": "fragment", "name": ...}
 * becomes the fragment getFragment(name) returns. The content is rebuilt on every activation.
 *
 * The fragments are added through the activity's support FragmentManager, so the panel must live in
 * a FragmentActivity. The panel travels in the fragments' arguments, so it is Serializable; its own
 * fields are transient.
 */
public abstract class FragmentsPanel extends ContentPanel implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface FragmentsPanelListener {
        void onFragmentsPanelAction(FragmentsPanel fragmentsPanel, Widget widget, String actionName, Object params);
    }

    protected transient FragmentsPanelListener fragmentsPanelListener;
    protected transient JSONObject contentData;

    protected transient ScrollView scrollView;
    protected transient LinearLayout contentView;
    protected transient ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * Widget actions with a name go to the panel's listener.
     */
    protected transient Widget.ActionListener widgetListener = new Widget.ActionListener() {
        @Override
        public void onAction(Widget widget, Widget.WidgetAction action) {
            if (fragmentsPanelListener != null && action.m_Name != null) {
                fragmentsPanelListener.onFragmentsPanelAction(FragmentsPanel.this, widget, action.m_Name, action.m_Params);
            }
        }
    };

    /**
     * While active, a config update rebuilds the content from the new config.
     */
    protected transient Configs.Listener m_ConfigsListener = new Configs.Listener() {
        @Override
        public void onConfigsUpdated() {
            initContent();
        }
    };

    public FragmentsPanel(Context context, JSONObject contentData, FragmentsPanelListener fragmentsPanelListener) {
        super(context);

        this.contentData = contentData;
        this.fragmentsPanelListener = fragmentsPanelListener;
        m_HeaderBar = HeaderBar.create(this, "");

        scrollView = new ScrollView(getContext());
        contentView = new LinearLayout(getContext());
        contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentView.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentView);
        addView(scrollView);
    }

    /**
     * Builds the widgets of one widgets fragment from their JSON texts.
     */
    protected abstract ArrayList<Widget> getWidgets(String[] widgets);

    /**
     * The current content panel JSON; null keeps the one the panel was made with.
     */
    protected abstract JSONObject getContent();

    protected abstract Fragment getWidgetsFragment(ArrayList<String> widgets);

    /**
     * The named fragment, or null when there is none.
     */
    protected abstract Fragment getFragment(String name);

    @Override
    protected void doLayout(int width, int height) {
        super.doLayout(width, height);

        int hdrHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(0, 0, width, hdrHeight);

        int h = Math.max(height - hdrHeight, 0);
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contentView.layout(0, 0, width, contentView.getMeasuredHeight());
        scrollView.layout(0, hdrHeight, width, hdrHeight + h);
    }

    @Override
    public void activate() {
        super.activate();
        initContent();
        if (Configs.getInstance() != null)
            Configs.getInstance().addListener(m_ConfigsListener);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (Configs.getInstance() != null)
            Configs.getInstance().removeListener(m_ConfigsListener);
        clearContent();
    }

    protected FragmentManager getFragmentManager() {
        return ((FragmentActivity) getContext()).getSupportFragmentManager();
    }

    protected void initContent() {
        clearContent();

        JSONObject content = getContent();
        if (content != null) {
            contentData = content;
        }
        if (contentData == null) {
            return;
        }

        String baseUrl = contentData.optString("content_base_url", null);
        if (baseUrl == null) {
            baseUrl = Configs.getInstance() != null && Configs.getInstance().getConfig() != null ? Configs.getInstance().getConfig().getContentBaseUrl() : null;
        }

        WidgetsPanel.initHeaderBar(m_HeaderBar, contentData.optJSONObject("heading"), baseUrl);

        JSONObject jdata = contentData.optJSONObject("content");
        if (jdata != null) {
            int backColor = m_BackgroundColor;
            JSONObject attr = jdata.optJSONObject("back");
            if (attr != null) {
                backColor = Utils.Colors.getColor(attr.optString("color"));
            }
            setBackgroundColor(backColor);
            contentView.setBackgroundColor(backColor);

            JSONArray dataList = jdata.optJSONArray("data");
            if (dataList != null) {
                buildContent(dataList);
            }
        }
        doLayout();
    }

    protected void buildContent(JSONArray dataList) {
        ArrayList<String> widgets = new ArrayList<>();

        for (int i = 0; i < dataList.length(); i++) {
            JSONObject data = dataList.optJSONObject(i);
            String type = (data != null ? Utils.JSON.optString(data, "type", null) : null);
            if (type == null) {
                continue;
            }

            if (type.equals("fragment")) {
                addWidgetsFragment(widgets);
                widgets = new ArrayList<>();
                addFragment(getFragment(data.optString("name")));
            }
            else {
                widgets.add(data.toString());
            }
        }
        addWidgetsFragment(widgets);
    }

    protected void addWidgetsFragment(ArrayList<String> widgets) {
        if (widgets.size() > 0) {
            addFragment(getWidgetsFragment(widgets));
        }
    }

    /**
     * Gives the fragment its own container at the end of the column.
     */
    protected void addFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        FrameLayout container = new FrameLayout(getContext());
        container.setId(View.generateViewId());
        contentView.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        getFragmentManager().beginTransaction().add(container.getId(), fragment).commitAllowingStateLoss();
        fragments.add(fragment);
    }

    protected void clearContent() {
        if (fragments.size() > 0) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment fragment : fragments) {
                transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
            // Runs the pending adds too, while their containers are still in place.
            fm.executePendingTransactions();
            fragments.clear();
        }
        contentView.removeAllViews();
    }

    /**
     * A column of widgets. Arguments: "fragments_panel" (the FragmentsPanel that builds the
     * widgets) and "widgets" (their JSON texts). The widgets are active while the fragment is
     * started.
     */
    public static class WidgetsFragment extends Fragment {
        protected ArrayList<Widget> m_Widgets = new ArrayList<>();

        public WidgetsFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);

            Bundle args = getArguments();
            FragmentsPanel panel = (args != null ? (FragmentsPanel) args.getSerializable("fragments_panel") : null);
            String[] widgets = (args != null ? args.getStringArray("widgets") : null);

            m_Widgets.clear();
            if (panel != null && widgets != null) {
                m_Widgets.addAll(panel.getWidgets(widgets));
            }
            for (Widget widget : m_Widgets) {
                layout.addView(widget);
            }
            return layout;
        }

        @Override
        public void onStart() {
            super.onStart();
            for (Widget widget : m_Widgets) {
                widget.activate();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            for (Widget widget : m_Widgets) {
                widget.deactivate();
            }
        }
    }
}
