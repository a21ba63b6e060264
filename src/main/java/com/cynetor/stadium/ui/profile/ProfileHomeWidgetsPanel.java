/*
 * Builds the profile screen's widget list from the "profile" content panel of the app config,
 * adding a profile picture header, a seat row and a credit card row next to the generic widgets.
 * buildContent turns each typed JSON item into a list data item, and each item later supplies its
 * view through create while the view fills itself in update. While active, the panel listens to
 * the config, user and stadium singletons: a config change reloads the panel data, and a seat or
 * credit card change rewrites the text held on the matching items and refreshes the adapter. The
 * picture widget decodes the stored image file downsampled toward 800 pixels and refuses images
 * whose estimated decoded size exceeds 5 MB.
 */
package com.cynetor.stadium.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.shared.WidgetsListPanel;
import com.cynetor.stadium.ui.shared.WidgetsPanel;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileHomeWidgetsPanel extends WidgetsListPanel {

    /**********************************************************************************************
     * Types
     **********************************************************************************************/

    public enum ProfileWidgetItem {

        /**
         * View type numbers start just after the common widget types, so these three never reuse a
         * number the shared panel already assigns, e.g. with 5 common types they are 6, 7 and 8.
         */
        PROFILE_PICTURE(WidgetsListPanel.CommonWidgetItem.getCount() +1),
        SEAT(WidgetsListPanel.CommonWidgetItem.getCount() + 2),
        CREDIT_CARD(WidgetsListPanel.CommonWidgetItem.getCount() + 3);

        private final int number;

        private ProfileWidgetItem(int item) {
            this.number = item;
        }

        public int getNumber() {
            return number;
        }

        public static int getCount() {
            // Returns one more than the number of constants; the constructor adds this to the
            // common count to size the adapter's set of view types.
            return values().length + 1;
        }
    }

    /**********************************************************************************************
     * Listeners
     **********************************************************************************************/

    ////////////////////////// Configs.Listener
    private Configs.Listener configsListener = new Configs.Listener() {
        @Override
        public void onConfigsUpdated() {
            // Re-reads the "profile" panel from the newest config; a missing config leaves
            // contentData null before the content is rebuilt.
            Configs.Config config = Configs.getInstance().getConfig();
            contentData = ((config != null) ? config.getContentPanel("profile") : null);
            initContent();
        }
    };

    ////////////////////////// User.Listener
    private User.Listener userListener = new User.Listener() {
        @Override
        public void onCreditCardChanged() {
            updateCreditCard();
        }
    };

    ////////////////////////// Stadium.Listener
    protected DataActivity.Listener stadiumListener = new Stadium.Listener() {
        @Override
        public void onSeatChanged() {
            updateSeat();
        }
    };

    /**********************************************************************************************
     * Static Methods
     **********************************************************************************************/

    public static ProfileHomeWidgetsPanel create(Context context, WidgetsPanel.WidgetsPanelListener widgetListener) {
        // Uses the same "profile" panel lookup as the config listener, so a panel made here starts
        // with the same data a later config update would give it.
        Configs.Config config = Configs.getInstance().getConfig();
        JSONObject object = ((config != null) ? config.getContentPanel("profile") : null);
        return new ProfileHomeWidgetsPanel(context, object, widgetListener);
    }

    /**********************************************************************************************
     * Constructor
     **********************************************************************************************/

    public ProfileHomeWidgetsPanel(Context context, JSONObject contentData, WidgetsPanel.WidgetsPanelListener widgetListener) {
        // The view type count passed up is the common count plus ProfileWidgetItem.getCount(),
        // which must cover every number returned by the items' getType.
        super(context, contentData, widgetListener, WidgetsListPanel.CommonWidgetItem.getCount() + ProfileWidgetItem.getCount());
    }

    /**********************************************************************************************
     * Overridden Methods
     **********************************************************************************************/

    @Override
    public void activate() {
        // Each singleton may not exist yet, so each listener is added only when its instance is
        // non-null; deactivate removes the same three objects so an inactive panel stops receiving
        // updates.
        super.activate();

        if (Configs.getInstance() != null){
            Configs.getInstance().addListener(configsListener);
        }

        if (User.getInstance() != null) {
            User.getInstance().addListener(userListener);
        }

        if (Stadium.getInstance() != null) {
            Stadium.getInstance().addListener(stadiumListener);
        }

    }

    @Override
    public void deactivate() {
        super.deactivate();

        if (Configs.getInstance() != null){
            Configs.getInstance().removeListener(configsListener);
        }

        if (User.getInstance() != null) {
            User.getInstance().removeListener(userListener);
        }

        if (Stadium.getInstance() != null) {
            Stadium.getInstance().removeListener(stadiumListener);
        }
    }

    /**********************************************************************************************
     * Overridden Methods
     **********************************************************************************************/

    @Override
    protected void buildContent(JSONArray data, String envUrl){
        // A profile_picture type and a matching action name can both apply to one item; the action
        // check runs second, so a seat or credit card command replaces the picture item. Anything
        // not matched falls back to WidgetHelper.create, and a null result is dropped.
        for (int index = 0; index < data.length(); index++) {

            JSONObject obj = data.optJSONObject(index);
            // Only items that declare a type are rendered.
            if (obj != null && (obj.has("type") == true)) {

                try {
                    // getString throws JSONException if "type" is not a string, which skips only
                    // this item because the catch sits inside the loop.
                    String type = obj.getString("type");
                    ListViewAdapter.BaseDataType bdt = null;

                    if (type.equals("profile_picture")) {
                        // The stored picture path is captured now; a later change reaches the
                        // widget only through a rebuild of the content.
                        String imagePath = Settings.getInstance().getProfilePic();
                        bdt = new ProfilePictureItem(obj, envUrl, widgetListener,imagePath);
                    }

                    JSONObject action = obj.optJSONObject("action");
                    if (action != null ) {
                        String actionName = action.optString("name", "");

                        if (actionName.equals("profile_seat")) {
                            bdt = new SeatCommandItem(obj, envUrl, widgetListener,getSeatInfo());
                        }
                        else if (actionName.equals("profile_credit_card")){
                            bdt = new CreditCardCommandItem(obj, envUrl, widgetListener,getCreditCardInfo());
                        }
                    }

                    if (bdt == null) {
                        // See if we could work with the widget helper.
                        bdt = WidgetHelper.create(obj, envUrl, widgetListener);
                    }

                    if (bdt != null) {
                        contentList.add(bdt);
                    }

                } catch (JSONException e) {
                    // This exception is caught, doesn't do anything, and moves on to the next iteration.
                }
            }
        }

        // Update the list.
        listAdaptor.Update(contentList);
        doLayout();
    }

    /**********************************************************************************************
     * Private Methods
     **********************************************************************************************/
    private void updateSeat(){
        // Only the text held on existing SeatCommandItem objects changes; the adapter update
        // afterwards is what lets the views show the new value.
        for (ListViewAdapter.BaseDataType dataItem : contentList) {
            if (dataItem instanceof SeatCommandItem) {
                SeatCommandItem seatItem = (SeatCommandItem)dataItem;
                seatItem.seatInfo = getSeatInfo();
            }
        }
        listAdaptor.Update(contentList);
    }

    /**
     * Falls back to the literal "Not Set" when the stadium has no seat, so the detail text is
     * never null.
     */
    private String getSeatInfo(){
        return Stadium.getInstance().getSeat() != null ? Stadium.getInstance().getSeat().toMultiLineString() : "Not Set";
    }

    /**
     * Mirrors updateSeat for credit card items, called from the user listener whenever the card
     * changes.
     */
    private void updateCreditCard(){
        for (ListViewAdapter.BaseDataType dataItem : contentList) {
            if (dataItem instanceof CreditCardCommandItem) {
                CreditCardCommandItem ccItem = (CreditCardCommandItem)dataItem;
                ccItem.creditCardInfo = getCreditCardInfo();
            }
        }
        listAdaptor.Update(contentList);
    }

    private String getCreditCardInfo(){
        // Uses the card's toString for display, or "Not Set" when the user has no card.
        return User.getInstance().getCreditCard() != null ? User.getInstance().getCreditCard().toString() : "Not Set";
    }

    /**********************************************************************************************
     * Inner Class Definitions
     **********************************************************************************************/

    private class ProfilePictureItem extends WidgetHelper.Item {
        private String imagePath;
        /**
         * Keeps the picture path alongside the JSON data; the 320 by 568 base size matches the
         * other two item types.
         */
        public ProfilePictureItem(JSONObject data, String envUrl, Widget.ActionListener listener, String imagePath) {
            super(data, envUrl, 320, 568, listener);
            this.imagePath = imagePath;
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return new ProfilePictureWidget(context);
        }

        @Override
        public int getType() {
            return ProfileWidgetItem.PROFILE_PICTURE.getNumber();
        }
    }

    /**
     * Carries the seat text that ProfileCommandExWidget shows in its detail line; getType keeps it
     * in its own view type slot.
     */
    private class SeatCommandItem extends WidgetHelper.CommandItem {
        private String seatInfo;

        public SeatCommandItem(JSONObject data, String envUrl, Widget.ActionListener widgetListener, String seatInfo) {
            super(data, envUrl, 320, 568, widgetListener);
            this.seatInfo = seatInfo;
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return new ProfileCommandExWidget(context);
        }

        @Override
        public int getType() {
            return ProfileWidgetItem.SEAT.getNumber();
        }
    }

    /**
     * Same shape as SeatCommandItem, but its text comes from the user's credit card and it reports
     * the CREDIT_CARD view type.
     */
    private class CreditCardCommandItem extends WidgetHelper.CommandItem {
        private String creditCardInfo;

        public CreditCardCommandItem(JSONObject data, String envUrl, Widget.ActionListener widgetListener, String ccInfo) {
            super(data, envUrl, 320, 568, widgetListener);
            this.creditCardInfo = ccInfo;
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            return new ProfileCommandExWidget(context);
        }

        @Override
        public int getType() {
            return ProfileWidgetItem.CREDIT_CARD.getNumber();
        }
    }

    /**
     * Extends the command row with a blue "Change" label under the detail text; seat and credit
     * card items share this view and differ only in the text update puts in the detail view.
     */
    private class ProfileCommandExWidget extends Widget.CommandWidget {

        private static final int FONT_SIZE_EX_SMALL = 18;

        protected TextView m_ExtraBlueText = Utils.Label.create(this, "Change", FONT_SIZE_EX_SMALL, Color.rgb(1, 128, 179), 6);

        public ProfileCommandExWidget(Context context) {
            super(context);
        }

        @Override
        protected void layoutInFrame(int frameX, int frameY, int frameW, int frameH) {

            // Call Base.
            super.layoutInFrame(frameX, frameY, frameW, frameH);

            // Extra Blue Text.
            m_ExtraBlueText.measure(0, 0);
            // measure(0, 0) asks for the label's natural size with no constraint before it is
            // placed.
            int blueExtraW = m_ExtraBlueText.getMeasuredWidth();
            int blueExtraH = m_ExtraBlueText.getMeasuredHeight();
            // The label is offset from the left by three times frameX plus the icon width and sits
            // 10 pixels above the frame bottom; e.g. frameX 10, icon width 40, frameH 100, label
            // height 24 gives x 70 and y 66. The vertical position uses frameH alone, not frameY.
            int blueExtraX = frameX*3 + leftIconView.getWidth();
            int blueExtraY = frameH - blueExtraH - 10;
            m_ExtraBlueText.layout(blueExtraX, blueExtraY, blueExtraX + blueExtraW, blueExtraY + blueExtraH);

        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {

            // Call to base for the instant stuff.
            super.update(data);

            // Any other item type leaves the detail empty but still visible; a null item leaves
            // the detail view as it was.
            String detailInfo = "";

            if (data != null) {
                if (data instanceof SeatCommandItem) {
                    detailInfo = ((SeatCommandItem)data).seatInfo;
                }else if (data instanceof CreditCardCommandItem) {
                    detailInfo = ((CreditCardCommandItem)data).creditCardInfo;
                }
                detailView.setText(detailInfo);
                detailView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Full-frame profile picture with a button icon centered over the clickable area of the
     * "profile_picture" action; it remembers the last path so update can skip decoding the same
     * file again.
     */
    private class ProfilePictureWidget extends Widget implements ListViewAdapter.ListItemInterface{

        private final int MAX_IMAGE_SIZE_IN_MB = 5;
        private ImageView backImageView;
        private ImageView iconView;
        private String picturePath;

        public ProfilePictureWidget (Context context) {
            super(context);

            backImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
            iconView = Utils.Icon.create(this, R.drawable.profile_picture_button);

        }

        @Override
        protected void layoutInFrame(int frameX, int frameY, int frameW, int frameH) {
            // The background is measured to exactly the frame size so CENTER_CROP fills the whole
            // widget.
            backImageView.measure(MeasureSpec.makeMeasureSpec(frameW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frameH, MeasureSpec.EXACTLY));
            backImageView.layout(frameX, frameY, frameX + frameW, frameY + frameH);

            Widget.WidgetAction profilePicAction = getAction("profile_picture");

            if (profilePicAction != null) {
                View clickableAreaView = profilePicAction.getClickableAreaView();

                if (clickableAreaView != null){

                    iconView.measure(0,0);

                    int iconH = iconView.getMeasuredHeight();
                    int iconW = iconView.getMeasuredWidth();

                    // Centers the icon on the clickable area; e.g. an area from left 100 to right
                    // 300 and an icon 40 wide gives iconX 200 - 20 = 180, and the same midpoint
                    // rule sets iconY.
                    int iconX = (clickableAreaView.getLeft() + ((clickableAreaView.getRight() - clickableAreaView.getLeft())/2)) - (iconW / 2);
                    int iconY = clickableAreaView.getBottom() - ((clickableAreaView.getBottom() - clickableAreaView.getTop()) / 2) - (iconH / 2);

                    iconView.layout(iconX, iconY, iconX + iconW, iconY + iconH);
                }
            }

        }

        @Override
        public View getView() {
            return this;
        }

        public void update(ListViewAdapter.BaseDataType data) {
            // The cast assumes the adapter only binds ProfilePictureItem data to this view type.
            ProfilePictureItem item  = (ProfilePictureItem)data;
            setData(item.data, item.envUrl, item.baseWidth, item.baseHeight, item.listener);

            String picturePath = item.imagePath;
            // With no picture path the background is painted black and any image already set
            // stays.
            if (picturePath == null) {
                backImageView.setBackgroundColor(Color.BLACK);
            } else {
                Bitmap currentBitmap = null;
                if ((BitmapDrawable)backImageView.getDrawable() != null) {
                    currentBitmap = ((BitmapDrawable)backImageView.getDrawable()).getBitmap();
                }
                // A file is decoded only when nothing is shown yet or picturePath is not the same
                // reference as the one remembered from the last update; a null bitmap from
                // loadProfilePic clears the image.
                if (currentBitmap == null) {
                    Bitmap profilePicBitmap = loadProfilePic(picturePath);
                    backImageView.setImageBitmap(profilePicBitmap);
                } else if (currentBitmap != null && picturePath != this.picturePath) {
                    Bitmap profilePicBitmap = loadProfilePic(picturePath);
                    backImageView.setImageBitmap(profilePicBitmap);
                }
            }
            // Stored even when no decode happened, so the next update compares against this path.
            this.picturePath = picturePath;
        }

        private Bitmap loadProfilePic(String picturePath) {
            // A null result covers both a refused oversized image and a file that could not be
            // decoded; in either case the stored path is cleared so later builds pass null and
            // show the black background.
            Bitmap profilePicBitmap = getScaledBitmap(picturePath, 800, 800);
            if (profilePicBitmap == null) {
                Settings.getInstance().setProfilePic(null);
                AlertDialog messageAlert = new AlertDialog.Builder(this.getContext()).create();
                messageAlert.setTitle(getResources().getString(R.string.app_name));
                messageAlert.setMessage("Max upload image size is " +  MAX_IMAGE_SIZE_IN_MB + " MB");
                // The button only dismisses the dialog; the user has to pick another picture.
                messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                });
                messageAlert.show();
            }
            return profilePicBitmap;
        }

        private Bitmap getScaledBitmap(String picturePath, int width, int height) {
            // The first decode with inJustDecodeBounds only fills outWidth and outHeight without
            // allocating pixels; the same options object is then reused for the real decode.
            BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
            sizeOptions.inJustDecodeBounds = true;
            BitmapFactoryInstrumentation.decodeFile(picturePath, sizeOptions);

            int inSampleSize = calculateInSampleSize(sizeOptions, width, height);
            int loadedWidth = sizeOptions.outWidth / inSampleSize;
            int loadedHeight = sizeOptions.outHeight / inSampleSize;

            // Check the size of the image
            // Image size in memory =  width x height x 4 bytes per ARGB_8888 pixel
            long sizeInMB =  loadedWidth * loadedHeight * 4 / 1048576;
            Bitmap scaledBitmap;
            if (sizeInMB > MAX_IMAGE_SIZE_IN_MB) {
                // Maximum allowed
                scaledBitmap = null;
            } else {
                // When the estimate does not fit in three quarters of the free heap, the shared
                // image cache is emptied and a collection is requested before decoding, but the
                // decode is attempted either way.
                if (!isSizeFitsInMemory(sizeInMB)) {
                    // Flush the cache to free some RAM
                    Requests.getInstance().getImageCache().evictAll();
                    System.gc();
                }
                sizeOptions.inJustDecodeBounds = false;
                sizeOptions.inSampleSize = inSampleSize;
                scaledBitmap = BitmapFactoryInstrumentation.decodeFile(picturePath, sizeOptions);
            }

            return scaledBitmap;
        }

        /**
         * Determines if the specified number of megabytes can be allocated within three quarters of the remaining JVM heap
         *
         * @param imageSize The image size in MB
         * @return true when the image will fit in the free JVM memory, false otherwise
         */
        private boolean isSizeFitsInMemory(long imageSize) {
            // Example: a 256 MB maximum heap with 100 MB in use leaves (256 - 100) * 3 / 4 = 117
            // MB, so a 2 MB image fits; the check is strict, so an equal size fails.
            Runtime runtime = Runtime.getRuntime();
            long usedMemInMB=(runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
            long maxHeapSizeInMB=runtime.maxMemory() / 1048576L;
            long availableMemory = (maxHeapSizeInMB - usedMemInMB) * 3 / 4;
            return (availableMemory > imageSize);
        }

        /**
         * Only images larger than the requested box are sampled; each ratio is rounded to the
         * nearest integer and the smaller one is used, so the result may stay above the box. For
         * 3000 by 2000 against 800 by 800, widthRatio is round(3.75) = 4 and heightRatio is
         * round(2.5) = 3, giving 3.
         */
        private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {
                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);
                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            }
            // A narrow image can round one ratio down to zero; never sample below 1.
            if (inSampleSize < 1) {
                // For example, 100 wide by 900 high against 800 by 800 gives widthRatio
                // round(0.125) = 0, which would otherwise make the smaller ratio 0 and divide by
                // zero in getScaledBitmap.
                inSampleSize = 1;
            }
            return inSampleSize;
        }

    }
}
