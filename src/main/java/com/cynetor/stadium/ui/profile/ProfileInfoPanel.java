/*
 * Shows a scrollable "My Information" form with a personal section and a location section of
 * editable fields, fills it from the profile the User singleton already holds or from a GET
 * request, and sends the edits back as a JSON PUT. activate loads the data, the Save button runs
 * setUserInfo, which checks the input and calls doUpdateUser, and didUpdateUser handles the server
 * reply. m_UserInfoRequest and m_UserUpdateRequest hold the request in flight, or null when none
 * is pending, so an earlier request can be cancelled before a new one is queued. On a 200 reply
 * the panel updates settings and the cached profile, then closes through its Listener or
 * popContentPanel; deactivate cancels any pending load.
 */
package com.cynetor.stadium.ui.profile;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.OAuthJsonRequest;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.flavors.FlavorServiceImpl;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInfoPanel extends ContentPanel {

    /**
     * GET request with no body, signed by the given OAuth provider, whose JSON reply is parsed
     * into a User.ProfileInfo for the listener.
     */
    public static class ProfileInfoRequest extends OAuthJsonRequest<User.ProfileInfo> {
        public ProfileInfoRequest(String url, OAuth userAuthProvider, Response.Listener<User.ProfileInfo> listener) {
            super(Request.Method.GET, url, null, userAuthProvider, listener, null);
        }
        @Override
        protected Response<User.ProfileInfo> parseNetworkResponse(NetworkResponse response) {
            // Encoding or JSON failures come back as a ParseError response, which Volley routes to
            // deliverError below rather than to the listener directly.
            Response responseRetval = null;
            try {
                responseRetval = Response.success(new User.ProfileInfo(parseResponseJsonObject(response)), HttpHeaderParser.parseCacheHeaders(response));
            }
            catch (UnsupportedEncodingException e) {
                responseRetval = Response.error(new ParseError(e));
            }
            catch (JSONException je) {
                responseRetval = Response.error(new ParseError(je));
            }
            return responseRetval;
        }
        /**
         * Every Volley error, whether network, timeout or the ParseError above, reaches the
         * success listener as null, so the listener must treat null as failure; didLoadUserInfo
         * then blanks the fields and shows the connection error.
         */
        @Override
        public void deliverError(VolleyError error){
            deliverResponse(null);
        }
    }

    /**
     * Default callbacks: onDone and onCancel both funnel into onComplete, which pops this panel; a
     * subclass overrides them to close differently. onBackPressed and didUpdateUser call
     * onComplete directly.
     */
    public static class Listener {
        protected void onDone(ProfileInfoPanel profile) {
            onComplete(profile);
        }
        protected void onCancel(ProfileInfoPanel profile) {
            onComplete(profile);
        }
        protected void onComplete(ProfileInfoPanel profile) {
            profile.popContentPanel();
        }
    }

    /**
     * Integer ids that choose each field's hint and keyboard type in
     * ProfileInfoListItemView.create; a value outside these cases gets an empty hint and the
     * EditText's default input type, and m_TagListner ignores 0.
     */
    public static class Tag {
        public static final int Unknwon     = 0;
        public static final int First       = 1;
        public static final int Last        = 2;
        public static final int DOB         = 3;
        public static final int Phone       = 4;
        public static final int Gender      = 5;
        public static final int State       = 6;
        public static final int Street      = 7;
        public static final int City        = 8;
        public static final int Zip         = 9;
        public static final int Email       = 10;
        public static final int Street2     = 11;
    }

    /**
     * Section heading row: a background layer with rounded top corners behind a label centered
     * vertically and inset by the outer gutter.
     */
    public static class ProfileInfoHeadingListItemView extends BaseView {
        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 60;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        protected TextView m_TextView;
        protected View m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, -14868703);
        public ProfileInfoHeadingListItemView(Context context, String title) {
            super(context);
            m_BackPanel = Utils.Layer.create(this);
            Drawables.setRounded(m_BackPanel, -14868703, m_BackPanelRadius, Drawables.Rounding.TOP);
            // Rebuilt in the constructor as a plain layer and given the top-rounded drawable, so
            // the heading joins the square-cornered field rows below it.
            m_TextView = Utils.Label.create(this, title, 24, -1, 6);
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            setMeasuredDimension(contentWidth, contentHeight);
        }
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0, y = 0;
            int w = contentWidth, h = contentHeight;
            m_BackPanel.layout(x, y, x + w, y + h);
            x += Screen.ddpX(m_OuterGutterX);
            w = Math.max(w - (Screen.ddpX(m_OuterGutterX) * 2), 0);
            // A height spec of 0 is UNSPECIFIED, so the label measures to its natural height
            // within the AT_MOST width.
            m_TextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int titleH = m_TextView.getMeasuredHeight();
            int titleY = (h - titleH) / 2;
            m_TextView.layout(x, titleY, x + w, titleY + titleH);
        }
    }

    /**
     * One editable field row; the tag picks its hint and keyboard type, and isRounded gives the
     * background rounded bottom corners of radius 5, used on the last row of each section.
     */
    public static class ProfileInfoListItemView extends BaseView {
        protected int m_ContentH = 60;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        protected View m_BackPanel;
        protected EditText m_EditText;
        protected int m_Tag;
        protected boolean m_IsRounded = false;

        public ProfileInfoListItemView(Context context, int typeTag) {
            super(context);
            create(typeTag);
        }

        /**
         * m_IsRounded must be set before create runs, because create reads it when it builds the
         * background drawable.
         */
        public ProfileInfoListItemView(Context context, int typeTag, boolean isRounded) {
            super(context);
            m_IsRounded = isRounded;
            create(typeTag);
        }

        /**
         * Builds the background, then the EditText; the hint is filled in by the first switch and
         * applied only after the second switch has set the input type.
         */
        private void create(int typeTag) {
            m_BackPanel = Utils.Layer.create(this);
            Drawables.setRounded(m_BackPanel, -1, (m_IsRounded ? 5 : 0), Drawables.Rounding.BOTTOM);
            m_Tag = typeTag;
            String hint = "";
            switch (m_Tag) {
                case Tag.First:
                    hint = "First Name";
                    break;
                case Tag.Last:
                    hint = "Last Name";
                    break;
                case Tag.DOB:
                    hint = "Date of Birth (eg: 12/17/1989)";
                    break;
                case Tag.Phone:
                    hint = "Phone Number";
                    break;
                case Tag.Gender:
                    hint = "Gender (M/F)";
                    break;
                case Tag.State:
                    hint = "State";
                    break;
                case Tag.Street:
                    hint = "Street";
                    break;
                case Tag.City:
                    hint = "City";
                    break;
                case Tag.Zip:
                    hint = "Zip Code";
                    break;
                case Tag.Email:
                    hint = "Email Address";
                    break;
                case Tag.Street2:
                    hint = "Street 2";
                    break;
            }
            m_EditText = Utils.Edit.create(this, "", 24, -15132391, 6);
            // Names, gender and address parts capitalize each word, Phone opens the phone keypad,
            // Email uses the email-address variation, and DOB and Zip take plain text.
            switch (m_Tag) {
                case Tag.First:
                    m_EditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
                    break;
                case Tag.Last:
                    m_EditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
                    break;
                case Tag.DOB:
                    m_EditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case Tag.Phone:
                    m_EditText.setInputType(InputType.TYPE_CLASS_PHONE);
                    break;
                case Tag.Gender:
                    m_EditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
                    break;
                case Tag.State:
                    m_EditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
                    break;
                case Tag.Street:
                    m_EditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
                    break;
                case Tag.City:
                    m_EditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
                    break;
                case Tag.Zip:
                    m_EditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case Tag.Email:
                    m_EditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case Tag.Street2:
                    m_EditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
                    break;
            }
            m_EditText.setHint(hint);
            m_EditText.setHintTextColor(-4210753);
            m_EditText.addTextChangedListener(m_TextWatcher);
        }
        /**
         * Returns the current text of the field; setValue passes the string to EditText.setText,
         * which shows a null value as an empty field.
         */
        public String getValue() { return m_EditText.getText().toString(); }
        public void setValue(String value) { m_EditText.setText(value); }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            setMeasuredDimension(contentWidth, contentHeight);
        }
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0, y = 0;
            int w = contentWidth, h = contentHeight;
            m_BackPanel.layout(x, y, x + w, y + h);
            x += Screen.ddpX(m_OuterGutterX);
            w = Math.max(w - (Screen.ddpX(m_OuterGutterX) * 2), 0);
            m_EditText.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int titleH = m_EditText.getMeasuredHeight();
            int titleY = (h - titleH) / 2;
            m_EditText.layout(x, titleY, x + w, titleY + titleH);
        }
        /**
         * Attached to every field in create; all three callbacks are empty, so editing a field
         * triggers nothing until Save is tapped.
         */
        protected TextWatcher m_TextWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {}
        };
    }

    /**
     * Sizes in unscaled units; they are turned into pixels through Screen.ddpX and Screen.ddpY
     * when used.
     */
    protected static final int m_OuterGutterX = 10;
    protected static final int m_OuterGutterY = 10;
    protected static final int m_MenuButtonSize = 50;
    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    protected TextView m_LabelStatus;
    /**
     * Profile most recently given to didLoadUserInfo; null after a failed load.
     */
    protected User.ProfileInfo m_UserInfo;
    /**
     * Handles of the in-flight update and load requests, or null when none is pending, so they can
     * be cancelled.
     */
    protected Http.JsonRequest m_UserUpdateRequest;
    protected ProfileInfoRequest m_UserInfoRequest;
    protected Listener m_Listener = null;
    public static final int SELECT_PICTURE = 1;

    protected ProfileInfoListItemView m_First;
    protected ProfileInfoListItemView m_Last;
    protected ProfileInfoListItemView m_DOB;
    protected ProfileInfoListItemView m_Phone;
    protected ProfileInfoListItemView m_Gender;
    protected ProfileInfoListItemView m_State;
    protected ProfileInfoListItemView m_Street;
    protected ProfileInfoListItemView m_City;
    protected ProfileInfoListItemView m_Zip;
    protected ProfileInfoListItemView m_Email;
    protected ProfileInfoListItemView m_Street2;

    protected ButtonControl m_ButtonDone;
    protected ProgressBar m_ProgressSave;
    protected OnClickListener m_CloseClickListener;
    /**
     * Save only starts validation; the request itself is sent from doUpdateUser.
     */
    protected OnClickListener m_SaveClickListener = new OnClickListener() {
        public void onClick(View v) {
            setUserInfo();
        }
    };
    /**
     * Reads the clicked view's tag; a missing or non-Integer tag counts as 0 and is ignored, any
     * other value goes to onTag.
     */
    View.OnClickListener m_TagListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int tag = 0;
            Object viewTag = view.getTag();
            if (viewTag != null && viewTag instanceof Integer) {
                tag = (Integer)viewTag;
            }
            if (tag != 0) {
                ProfileInfoPanel.this.onTag(tag);
            }
        }
    };
    /**
     * Empty here; a subclass can override it to react to m_TagListner clicks.
     */
    protected void onTag(int tag) {
    }

    /**
     * The listener is optional: with none, onBackPressed falls back to the superclass and a
     * successful save pops the panel itself.
     */
    public ProfileInfoPanel(Context context, Listener listener) {
        super(context);
        create();
        setListener(listener);
    }
    public ProfileInfoPanel(Context context) {
        super(context);
        create();
    }
    /**
     * Builds the header, then a scroll view holding a padded vertical layout and an inner layout;
     * the order of addView calls is the order on screen: First, Last, Phone, Email, Gender under
     * the first heading, then Street, Street2, City, State, Zip, then the status label and the
     * Save button.
     */
    public void create() {
        m_HeaderBar = HeaderBar.create(this, "My Information");
        m_ContentScrollView = new ScrollView(getContext());
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        LinearLayout contentLayoutView = new LinearLayout(getContext());
        contentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentLayoutView.setOrientation(LinearLayout.VERTICAL);
        contentLayoutView.setBackgroundColor(m_BackgroundColor);
        contentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), 0, Screen.ddpX(m_OuterGutterX), 0);
        m_ContentLayoutView.addView(contentLayoutView);
        contentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
        contentLayoutView.addView(new ProfileInfoHeadingListItemView(getContext(),"Personal Information"));

        // Gender and Zip are created with rounded bottoms because each closes a section whose
        // heading has rounded top corners.
        m_First = new ProfileInfoListItemView(getContext(), Tag.First);
        m_Last = new ProfileInfoListItemView(getContext(), Tag.Last);
        m_Phone = new ProfileInfoListItemView(getContext(), Tag.Phone);
        m_Gender = new ProfileInfoListItemView(getContext(), Tag.Gender, true);
        m_State = new ProfileInfoListItemView(getContext(), Tag.State);
        m_Street = new ProfileInfoListItemView(getContext(), Tag.Street);
        m_Street2 = new ProfileInfoListItemView(getContext(), Tag.Street2);
        m_City = new ProfileInfoListItemView(getContext(), Tag.City);
        m_Zip = new ProfileInfoListItemView(getContext(), Tag.Zip, true);
        m_Email = new ProfileInfoListItemView(getContext(), Tag.Email);

        contentLayoutView.addView(m_First);
        contentLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        contentLayoutView.addView(m_Last);
        contentLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        contentLayoutView.addView(m_Phone);
        contentLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        contentLayoutView.addView(m_Email);
        contentLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        contentLayoutView.addView(m_Gender);

        contentLayoutView.addView(new ListItem.Spacing(getContext(), 15));
        contentLayoutView.addView(new ProfileInfoHeadingListItemView(getContext(),"Location Information"));
        contentLayoutView.addView(m_Street);
        contentLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        contentLayoutView.addView(m_Street2);
        contentLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        contentLayoutView.addView(m_City);
        contentLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        contentLayoutView.addView(m_State);
        contentLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        contentLayoutView.addView(m_Zip);

        contentLayoutView.addView(new ListItem.Spacing(getContext(), 5));
        // Status line between the fields and the button; every setStatus overload writes to this
        // label.
        m_LabelStatus = Utils.Label.create(contentLayoutView, "", 18, -4210753, 16);

        contentLayoutView.addView(new ListItem.Spacing(getContext(), 20));
        m_ButtonDone = new ButtonControl(getContext(), "Save", m_SaveClickListener);
        contentLayoutView.addView(m_ButtonDone);
        // Progress bar placed inside the Save button, starting hidden.
        m_ProgressSave = Utils.Progress.create(m_ButtonDone, View.GONE);

        contentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
    }

    @Override
    public void activate() {
        super.activate();
        User.ProfileInfo responseProfileInfo = User.getInstance().getProfileInfo();
        if (responseProfileInfo == null) {
            loadUserInfo();
        } else {
            didLoadUserInfo(responseProfileInfo);
        }
    }

    @Override
    public void deactivate() {
        if (m_ButtonDone != null) Utils.Keyboard.hide(m_ButtonDone);
        super.deactivate();
        cancelUserInfo();
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0, y = 0;
        int w = contentWidth, h = contentHeight;
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        h = Math.max(h - headerBarHeight, 0);
        m_ContentScrollView.layout(x, y, x + w, y + h);
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }

    public Listener getListener() {
        return m_Listener;
    }

    public void setListener(Listener listener) {
        m_Listener = listener;
    }

    @Override
    public boolean onBackPressed() {
        boolean retval = false;
        if (m_Listener != null) {
            m_Listener.onComplete(this);
            retval = true;
        } else {
            retval = super.onBackPressed();
        }
        return retval;
    }

    /**
     * Without an argument the status text is cleared; the single-argument form uses the default
     * status color.
     */
    protected void setStatus() {
        setStatus(null);
    }
    protected void setStatus(String status) {
        setStatus(status, -4210753);
    }
    protected void setStatus(String status, int color) {
        m_LabelStatus.setText(status);
        m_LabelStatus.setTextColor(color);
    }

    /**
     * Cancels any earlier load first, so only the latest reply reaches didLoadUserInfo; with no
     * User instance nothing is sent.
     */
    protected void loadUserInfo() {
        cancelUserInfo();
        User user = User.getInstance();
        if (user != null) {
            Requests.getInstance().getQueue().add(m_UserInfoRequest = new ProfileInfoRequest(user.getRetrieveUrl(), user.getUserAuthProvider(), new Response.Listener<User.ProfileInfo>() {
                @Override
                public void onResponse(User.ProfileInfo response) {
                    didLoadUserInfo(response);
                }
            }));
        }
    }

    /**
     * Handles both success and failure: clears the request handle, then writes every field, using
     * empty strings when the profile is null, and sets a blank or error status to match.
     */
    protected void didLoadUserInfo(User.ProfileInfo responseProfileInfo) {
        m_UserInfoRequest = null;
        m_UserInfo = responseProfileInfo;
        // Adds the info to the UI
        m_First.setValue(m_UserInfo != null ? m_UserInfo.getFirst() : "");
        m_Last.setValue(m_UserInfo != null ? m_UserInfo.getLast() : "");
        m_Phone.setValue(m_UserInfo != null ? m_UserInfo.getPhone() : "");
        m_Email.setValue(m_UserInfo != null ? m_UserInfo.getEmail() : "");
        m_Gender.setValue(m_UserInfo != null ? m_UserInfo.getGender() : "");
        m_Street2.setValue(m_UserInfo != null ? m_UserInfo.getStreet2() : "");
        m_Street.setValue(m_UserInfo != null ? m_UserInfo.getStreet(): "");
        m_City.setValue(m_UserInfo != null ? m_UserInfo.getCity(): "");
        m_State.setValue(m_UserInfo != null ? m_UserInfo.getState(): "");
        m_Zip.setValue(m_UserInfo != null ? m_UserInfo.getZip(): "");
        if (m_UserInfo != null) {
            setStatus();
        } else {
            setStatus("Sorry, unable to connect to the server. Please check your connection. (users)", -65536);
        }
    }

    protected void cancelUserInfo() {
        // A cancelled Volley request does not deliver its reply, and clearing the handle lets the
        // next load start cleanly.
        if (m_UserInfoRequest != null) {
            m_UserInfoRequest.cancel();
            m_UserInfoRequest = null;
        }
    }

    /**
     * Shows "Updating..." first, which the error messages overwrite. Rejects a form where all ten
     * fields are empty, since their concatenation is then empty. Gender may be blank, but if
     * filled it must be M or F in either case: "m" passes, "Male" fails.
     */
    protected void setUserInfo() {
        setStatus("Updating...", -4210753);
        String first = m_First.getValue();
        String last = m_Last.getValue();
        String phone = m_Phone.getValue();
        String email = m_Email.getValue();
        String gender = m_Gender.getValue();
        String street = m_Street.getValue();
        String street2 = m_Street2.getValue();
        String city = m_City.getValue();
        String state = m_State.getValue();
        String zip = m_Zip.getValue();
        String alltext = first + last + phone + email + gender + street + street2 + city + state + zip;
        if (alltext.length() == 0) {
            setStatus("Error: Please fill in some fields", -65536);
        } else if (gender.length() > 0) {
            if (gender.compareToIgnoreCase("M") == 0 || gender.compareToIgnoreCase("F") == 0) {
                doUpdateUser();
            } else {
                setStatus("Error: Gender must be M or F", -65536);
            }
        } else {
            doUpdateUser();
        }
    }
    /**
     * Reads the fields again and cancels any earlier update, so a second tap on Save leaves only
     * one PUT pending.
     */
    protected void doUpdateUser(){
        String first = m_First.getValue();
        String last = m_Last.getValue();
        String phone = m_Phone.getValue();
        String email = m_Email.getValue();
        String gender = m_Gender.getValue();
        String street = m_Street.getValue();
        String street2 = m_Street2.getValue();
        String city = m_City.getValue();
        String state = m_State.getValue();
        String zip = m_Zip.getValue();

        cancelUserUpdateRequest();

        // Values are quoted and escaped as JSON strings
        String addressString = String.format("{" +
                        "\"street\":%s," +
                        "\"street2\":%s," +
                        "\"city\":%s," +
                        "\"state\":%s," +
                        "\"zip_code\":%s" +
                        "}",
                JSONObject.quote(street), JSONObject.quote(street2), JSONObject.quote(city),
                JSONObject.quote(state), JSONObject.quote(zip)
        );

        // The address JSON is inserted without quotes, so it becomes a nested object; the keys
        // follow the server's names (first_name, phone_number, zip_code). A street typed as 12 "A"
        // St is sent as "12 \"A\" St".
        String requestString = String.format("{" +
                        "\"first_name\":%s," +
                        "\"last_name\":%s," +
                        "\"email\":%s," +
                        "\"phone_number\":%s," +
                        "\"gender\":%s," +
                        "\"address\":%s" +
                        "}",
                JSONObject.quote(first), JSONObject.quote(last), JSONObject.quote(email),
                JSONObject.quote(phone), JSONObject.quote(gender), addressString
        );

        User user = User.getInstance();
        // With no User instance no request is sent and the status stays "Updating..."; the
        // keyboard is hidden either way.
        if (user != null) {
            // PUT to the user's update URL with the same OAuth provider used for loading; the
            // reply goes to didUpdateUser.
            m_UserUpdateRequest = new Http.JsonRequest(Request.Method.PUT, user.getUpdateUrl(), requestString, user.getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
                @Override
                public void onResponse(Http.ObjectQueryResponse response) {
                    didUpdateUser(response);
                }
            });
            Requests.getInstance().getQueue().add(m_UserUpdateRequest);
        }
        Utils.Keyboard.hide(m_ButtonDone);
    }
    /**
     * Only HTTP 200 counts as success; any other code shows an error and leaves the panel open
     * with the edits in place.
     */
    protected void didUpdateUser(Http.ObjectQueryResponse response) {
        m_UserUpdateRequest = null;
        if (response.getResponseCode() == 200) {
            Analytics.getInstance().send(Analytics.Categories.PROFILE, Analytics.Actions.PROFILE_UPDATED);
            // Settings receives the email as typed in the field and a flag saying whether every
            // required field is filled.
            Settings.getInstance().setUserEmail(m_Email.getValue());

            boolean allFieldsFilled = isAllFieldsFilledOut();
            Settings.getInstance().setMyInfoFilled(allFieldsFilled);

            setStatus("User Profile updated sucessfully", -4210753);
            // The cached profile is replaced with the one built from the server reply, so the next
            // activate shows it without another fetch.
            User.ProfileInfo newProfileInfo =  User.ProfileInfo.create(response.getObject());
            User.getInstance().setProfileInfo(newProfileInfo);


            FlavorServiceImpl.getInstance()
                    .updateAppetizeUser(getContext());

            // Closes the panel through the listener when one is set, otherwise pops it directly.
            if (m_Listener != null) {
                m_Listener.onComplete(this);
            } else {
                popContentPanel();
            }
        } else {
            setStatus("Sorry, unable to update your profile. Please check your connection.", -65536);
        }
    }
    protected void cancelUserUpdateRequest() {
        if (m_UserUpdateRequest != null) {
            m_UserUpdateRequest.cancel();
            m_UserUpdateRequest = null;
        }
    }

    /**
     * Checks nine fields; Street2 is left out, so it never makes the profile incomplete. Only
     * exact empty strings count as missing, so a field holding just a space counts as filled.
     */
    private boolean isAllFieldsFilledOut() {
        String first = m_First.getValue();
        String last = m_Last.getValue();
        String phone = m_Phone.getValue();
        String email = m_Email.getValue();
        String gender = m_Gender.getValue();
        String street = m_Street.getValue();
        String city = m_City.getValue();
        String state = m_State.getValue();
        String zip = m_Zip.getValue();

        if (first.equals("") || last.equals("") || phone.equals("") || email.equals("") || gender.equals("") || street.equals("") ||
                city.equals("") || state.equals("") || zip.equals(""))
            return false;
        else
            return true;
    }

}
