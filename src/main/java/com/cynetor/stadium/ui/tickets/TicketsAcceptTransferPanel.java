/*
 * Panel where the user picks an account before a ticket transfer, purchase or scan. It builds a
 * scrolling column of labels, buttons and underlined links, and each clickable row is tagged with
 * a Result code. The four-argument constructor stores the ticket and panel types before calling
 * create, so the rows depend on them and on whether Tickets reports a signed-in email. Taps go
 * through m_ClickListener, which stores the tag in m_Result and then calls the listener's onCancel
 * or closes the popup; callers read getResult afterward. A back press with a listener calls
 * onComplete and leaves m_Result unchanged.
 */
package com.cynetor.stadium.ui.tickets;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.ui.core.ListItem.LinkTopListItemView;
import com.cynetor.stadium.ui.core.ListItem.Spacing;
import com.cynetor.stadium.ui.core.ListItem.Splitter;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.Utils.Label;

public class TicketsAcceptTransferPanel extends ContentPanel {

  /**
   * Values stored in m_Result. Cancel is the starting value and also what any untagged view
   * yields.
   */
  public static class Result {
    public static final int Cancel   = -1;
    public static final int Existing =  0;
    public static final int SignIn   =  1;
    public static final int Create   =  2;
  }

  public static class PanelType {
    public static final int Transfer =  0;
    public static final int Purchase =  1;
    public static final int Scan     =  2;
  }

  /**
   * By default onDone and onCancel both fall through to onComplete, which pops this panel;
   * subclasses can override any step.
   */
  public static class Listener {

    protected void onDone(TicketsAcceptTransferPanel panel) {
      onComplete(panel);
    }

    protected void onCancel(TicketsAcceptTransferPanel panel) {
      onComplete(panel);
    }

    protected void onComplete(TicketsAcceptTransferPanel panel) {
      panel.popContentPanel();
    }
  }

  /**
   * Gutter sizes are passed to Screen.ddpX or Spacing.create, not used as raw pixels.
   */
  protected static final int OuterGutterX = 20;
  protected static final int OuterGutterY = 20;
  protected static final int InnerGutterY = 10;


  protected Listener m_Listener = null;

  protected ListItem.LinkTopListItemView m_LinkTopListItemView;

  protected ScrollView m_ContentScrollView;
  protected LinearLayout m_ContentLayoutView;

  protected Http.JsonRequest m_AuthRequest = null;

  /**
   * Per the titles, 1 means tickets and 2 means parking; any other value leaves the header title
   * null.
   */
  protected int m_TicketType = 0;
  protected int m_PanelType  = PanelType.Transfer;

  protected int m_Result = Result.Cancel;

  public TicketsAcceptTransferPanel(Context context) {
    super(context);
    create();
  }

  /**
   * The listener and types must be set before create, because create branches on m_PanelType.
   */
  public TicketsAcceptTransferPanel(Context context, int ticketType, int panelType, Listener listener) {
    super(context);
    this.setListener(listener);
    m_TicketType = ticketType;
    m_PanelType  = panelType;
    create();

    String headingBarTitle = null;

    // For Transfer and Purchase, the title depends on ticket type 1 or 2, and Scan uses a fixed
    // title.
    switch (m_PanelType) {

      case PanelType.Purchase: {
        switch (m_TicketType) {
          case 1: headingBarTitle = "Ticket Purchase"; break;
          case 2: headingBarTitle = "Parking Pass Purchase"; break;
        }
        break;
      }

      case PanelType.Transfer: {
        switch (m_TicketType) {
          case 1: headingBarTitle = "Ticket Transfer"; break;
          case 2: headingBarTitle = "Parking Transfer"; break;
        }
        break;
      }

      case PanelType.Scan: {
        headingBarTitle = "Stadium Account";
        break;
      }
    }

    m_HeaderBar.getTitleView().setText(headingBarTitle);

    // Only Transfer gets this text; other types pass null here, and Scan then overwrites both
    // detail lines.
    String topItemText = null;
    if (m_PanelType == PanelType.Transfer) {
      String tmAuthEmail = Tickets.getInstance().getTMUserEmail();
      if (tmAuthEmail != null) {
        topItemText = "Place a ticket in your account";
      } else {
        topItemText = "Place a ticket into an account";
      }
    }

    m_LinkTopListItemView.setDetail2Text(topItemText);

    if (m_PanelType == PanelType.Scan) {
      String scanText1 = "Northpoint® Arena Ticket Account";
      String scanText2 = "Access your Riverhawks season tickets by signing into you account. Or create an account to add tickets for other events at the stadium";

      m_LinkTopListItemView.setDetail1Text(scanText1);
      m_LinkTopListItemView.setDetail2Text(scanText2);
    }

  }

  protected void create() {

    // The cast requires HeaderBar.create to return a WidgetHeaderBar. The back button uses the
    // same click handler, so unless it has an Integer tag it records Cancel.
    m_HeaderBar = HeaderBar.create(this, "");
    ((WidgetHeaderBar)m_HeaderBar).backBtnListener = m_ClickListener;

    m_ContentScrollView = new ScrollView(getContext());

    m_ContentLayoutView = new LinearLayout(getContext());
    m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));

    m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
    m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);

    m_ContentScrollView.addView(m_ContentLayoutView);
    this.addView(m_ContentScrollView);

    // Requires a loaded config, because both getInstance and getConfig are dereferenced here.
    Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("venue_tout");

    // The Scan variant uses larger text and is added by hand; other types go through the factory,
    // which receives the parent.
    if (m_PanelType == PanelType.Scan) {
      m_LinkTopListItemView = new ScanTopListItemView(getContext(), "", "", imageSpec);
      m_ContentLayoutView.addView(m_LinkTopListItemView);
    } else {
      m_LinkTopListItemView = LinkTopListItemView.create(m_ContentLayoutView, "", "", imageSpec);
    }

    // Outer gutter
    LinearLayout extraLayoutView = new LinearLayout(getContext());
    extraLayoutView.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    extraLayoutView.setOrientation(LinearLayout.VERTICAL);
    extraLayoutView.setBackgroundColor(m_BackgroundColor);
    // Horizontal padding forms the side gutters, and Spacing rows provide the vertical gaps.
    extraLayoutView.setPadding(Screen.ddpX(OuterGutterX), 0, Screen.ddpX(OuterGutterX), 0);
    m_ContentLayoutView.addView(extraLayoutView);

    Spacing.create(extraLayoutView, OuterGutterY);

    // Read once; a null email means no signed-in account and removes the Place row and the extra
    // Create link.
    String tmAuthEmail = Tickets.getInstance().getTMUserEmail();

    // With a signed-in account, a Place button tagged Existing is shown, and its wording depends
    // on the panel type.
    if (tmAuthEmail != null) {
      if (m_PanelType == PanelType.Transfer) {
        Utils.Label.create(extraLayoutView, "Place the ticket into account: " + tmAuthEmail, 20, 0xff191919, 6, Gravity.CENTER, true);
      } else if (m_PanelType == PanelType.Purchase) {
        Utils.Label.create(extraLayoutView, "Use this account for this purchase: " + tmAuthEmail, 20, 0xff191919, 6, Gravity.CENTER, true);
      } else {
        Utils.Label.create(extraLayoutView, "Use this account for the scan: " + tmAuthEmail, 20, 0xff191919, 6, Gravity.CENTER, true);
      }
      Spacing.create(extraLayoutView, InnerGutterY);

      ButtonControl btnPlace = ButtonControl.create(extraLayoutView, "Place", m_ClickListener);
      btnPlace.setTag(Result.Existing);

      Spacing.create(extraLayoutView, OuterGutterY);
    }

    // Transfer offers Create only when nobody is signed in, while Purchase and Scan always show a
    // Create button.
    if (m_PanelType == PanelType.Transfer) {
      if (tmAuthEmail == null) {
        Utils.Label.create(extraLayoutView, "Create your own Northpoint® Arena Account", 20, 0xff191919, 6, Gravity.CENTER, true);
        Spacing.create(extraLayoutView, InnerGutterY);

        ButtonControl btnCreate = ButtonControl.create(extraLayoutView, "Create & Add Ticket", m_ClickListener);
        btnCreate.setTag(Result.Create);
      }
    } else {
      if (m_PanelType == PanelType.Purchase) {
        Utils.Label.create(extraLayoutView, "Create a new Riverhawks Ticket Account for this purchase", 20, 0xff191919, 6, Gravity.CENTER, true);
      } else {
        Utils.Label.create(extraLayoutView, "Create a new Riverhawks Ticket Account for this scan", 20, 0xff191919, 6, Gravity.CENTER, true);
      }
      Spacing.create(extraLayoutView, InnerGutterY);

      ButtonControl btnCreate = ButtonControl.create(extraLayoutView, "Create a new account", m_ClickListener);
      btnCreate.setTag(Result.Create);
    }


    Spacing.create(extraLayoutView, OuterGutterY);
    extraLayoutView.addView(new Splitter(getContext(), 0xffa5acaf, 1));
    Spacing.create(extraLayoutView, InnerGutterY);

    // Transfer offers sign-in as an underlined link label, while the other types use a button;
    // both are tagged SignIn.
    if (m_PanelType == PanelType.Transfer) {

      Spacing.create(extraLayoutView, InnerGutterY);

      Spanned signInTxt;
      if (tmAuthEmail != null) {
        signInTxt = Html.fromHtml("<u>Sign in to a different Northpoint® Arena Ticket account</u>");
      } else {
        signInTxt = Html.fromHtml("<u>I already have a Northpoint® Arena Ticket account</u>");
      }

      TextView signInLabel = Utils.Label.create(extraLayoutView, signInTxt, 20, 0xff0180b3, 6, Gravity.CENTER, true);
      signInLabel.setTag(Result.SignIn);
      signInLabel.setOnClickListener(m_ClickListener);

      Spacing.create(extraLayoutView, OuterGutterY);

    } else {

      if (m_PanelType == PanelType.Purchase) {
        Utils.Label.create(extraLayoutView, "Sign in to a Riverhawk Ticket Account to continue this purchase", 20, 0xff191919, 6, Gravity.CENTER, true);
      } else {
        Utils.Label.create(extraLayoutView, "Sign in to a Riverhawk Ticket Account to continue this scan", 20, 0xff191919, 6, Gravity.CENTER, true);
      }
      Spacing.create(extraLayoutView, InnerGutterY);

      ButtonControl btnSignIn = ButtonControl.create(extraLayoutView, "Sign into your account", m_ClickListener);
      btnSignIn.setTag(Result.SignIn);

      Spacing.create(extraLayoutView, OuterGutterY);
    }

    // For a signed-in Transfer or Purchase, this adds an underlined Create link, so a signed-in
    // Purchase shows both a Create button and a Create link.
    if (m_PanelType != PanelType.Scan) {

      Spacing.create(extraLayoutView, OuterGutterY);
      extraLayoutView.addView(new Splitter(getContext(), 0xffa5acaf, 1));
      Spacing.create(extraLayoutView, InnerGutterY);


      if (tmAuthEmail != null) {
        Spacing.create(extraLayoutView, InnerGutterY);

        Spanned createTxt = Html.fromHtml("<u>Create a new Northpoint® Arena Ticket account</u>");

        TextView createLabel = Utils.Label.create(extraLayoutView, createTxt, 20, 0xff0180b3, 6, Gravity.CENTER, true);
        createLabel.setTag(Result.Create);
        createLabel.setOnClickListener(m_ClickListener);

        Spacing.create(extraLayoutView, OuterGutterY);
      }
    }
  }

  @Override
  public void activate() {
    super.activate();
  }

  @Override
  public void deactivate () {
    super.deactivate();
  }

  /**
   * With a listener, it goes straight to onComplete, skipping onCancel, and returns true; without
   * one, the base class decides.
   */
  @Override
  public boolean onBackPressed() {
    boolean handled = true;

    if (m_Listener != null) {
      m_Listener.onComplete(this);
    } else {
      handled = super.onBackPressed();
    }
    return handled;
  }

  @Override
  protected void doLayout(int contentWidth, int contentHeight) {

    int x = 0;
    int y = 0;
    int w = contentWidth;
    int h = contentHeight;

    int headerBarH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
    m_HeaderBar.layout(x, y, x + w, y + headerBarH);

    y += headerBarH;
    h = Math.max(h - headerBarH, 0);

    // The column is measured at exact width and unspecified height so it keeps its full natural
    // height, and it sits at 0,0 inside the scroll view so any overflow scrolls.
    m_ContentScrollView.layout(x, y, x + w, y + h);
    m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
    m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
  }

  /**
   * Maps the tapped view's tag to a result; a null or non-Integer tag gives Cancel. For example,
   * the Create button's tag 2 sets m_Result to Create. Every tap, including Place, then calls
   * onCancel, so callers tell the choices apart with getResult.
   */
  protected View.OnClickListener m_ClickListener = new OnClickListener() {
    @Override
    public void onClick(View view) {
      Object oTag = view.getTag();
      m_Result = (oTag != null && oTag instanceof Integer ? (int) oTag : Result.Cancel);

      if (m_Listener != null) {
        m_Listener.onCancel(TicketsAcceptTransferPanel.this);
      } else {
        closePopupPanel();
      }

    }
  };

  public Listener getListener() {
    return m_Listener;
  }

  public void setListener(Listener listener) {
    m_Listener = listener;
  }

  /**
   * Meaningful after a listener callback; it stays Cancel until a tagged view is tapped.
   */
  public int getResult() {
    return m_Result;
  }

  /**
   * Restyles both detail labels with larger text sizes and the given font style codes.
   */
  private class ScanTopListItemView extends LinkTopListItemView {

    protected ScanTopListItemView(Context context, CharSequence detail1, CharSequence detail2, Configs.ConfigImageSpec imageSpec) {
      super(context, detail1, detail2, imageSpec);
      Label.setTextSize(m_LabelDescr1, 24);
      Label.setFontStyle(m_LabelDescr1, 18);

      Label.setTextSize(m_LabelDescr2, 20);
      Label.setFontStyle(m_LabelDescr2, 6);

    }
  }

}
