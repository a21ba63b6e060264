/*
 * Builds the profile screen: a header bar above a ListView whose rows come from data items that
 * buildList adds once and the nested row view classes draw. Each row view's update reads its item
 * and stores a Tag constant as the view tag. Taps come back through onClick and onTag, which open
 * a popup, push a panel, launch a picture chooser or show the sign-out dialog. activate registers
 * listeners on the User and Stadium singletons so card or seat changes re-run updateList, and
 * deactivate removes them and recycles the profile bitmap, which activate reloads when it finds it
 * recycled. The profile picture is read from a stored path, downsampled, and rejected when its
 * estimated decoded size is over a fixed limit.
 */
package com.cynetor.stadium.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.EventActivity;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.explore.ExploreMapsPanel;
import com.cynetor.stadium.ui.food.FoodOrdersPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.regex.Pattern;

/**
 * Besides holding the list, the panel is itself a View.OnClickListener, and its onClick turns a
 * tapped view's Integer tag into an action through onTag.
 */
public class ProfileHomePanel extends ContentPanel implements View.OnClickListener {

    /**
     * Horizontal inset in unscaled units, passed through Screen.ddpX by ProfileDetailListItemView
     * on both sides of its text.
     */
    protected static int m_OuterGutterX = 20;

    /**
     * The same item list is kept for the panel's lifetime; updateList hands it to the adapter
     * again so row views re-read live User and Stadium data instead of the items being rebuilt.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList( this );
    /**
     * Created in the constructor but registered only between activate and deactivate.
     */
    protected DataActivity.Listener m_UserListner;
    protected DataActivity.Listener m_StadiumListner;

    /**
     * Integer ids stored as view tags on the rows and the header icon; onClick treats 0 (Unknwon)
     * as no action, and onTag maps the rest to handlers.
     */
    public static class Tag {

        public static final int Unknwon = 0;
        public static final int Picture = 1;
        public static final int Accounts = 2;
        public static final int CreditCard = 3;
        public static final int Info = 4;
        public static final int Orders = 5;
        public static final int Settings = 6;
        public static final int Seat = 7;
        public static final int Crowdedness = 8;
        public static final int SignOut = 9;

    }


    protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;
    /**
     * Decoded picture shared with m_HeaderItem; deactivate recycles it but keeps the reference, so
     * activate must check isRecycled before the header draws it again.
     */
    private Bitmap m_ProfilePicBitmap;
    private ProfileHeaderListItemView.Item m_HeaderItem;
    /**
     * Limit in megabytes that getScaledBitmap compares with its estimated decoded size.
     */
    private final int MAX_IMAGE_SIZE_IN_MB = 5 ;

    public ProfileHomePanel( Context context )
    {
        super( context );

        // A credit card change only needs the rows re-bound, because the credit card row reads
        // User data each time it updates.
        m_UserListner = new User.Listener() {
            @Override
            public void onCreditCardChanged() 
            {
                updateList();
            }
        };

        // Same for the seat row, which reads the seat from Stadium on each update.
        m_StadiumListner = new Stadium.Listener() {
            @Override
            public void onSeatChanged() 
            {
                updateList();
            }
        };

        m_HeaderBar = ContentPanel.HeaderBar.create( this, "Profile" );

        m_ListAdaptor = new ListViewAdapter( getContext(), 9 );

        m_ListView = new ListView( getContext() );
        m_ListView.setBackgroundColor( m_BackgroundColor );
        m_ListView.setAdapter( m_ListAdaptor );
        // No divider, since spacing items between rows provide the gaps.
        m_ListView.setDividerHeight( 0 );

        addView( m_ListView );

        // buildList is called only here, so the set and order of rows are fixed from construction;
        // later changes go through updateList.
        buildList();
    }

    @Override
    public void activate()
    {
        super.activate();

        // Each activation adds both listeners, and deactivate removes the same two objects.
        User.getInstance().addListener( m_UserListner );
        Stadium.getInstance().addListener( m_StadiumListner );

        // A bitmap recycled by the previous deactivate can no longer be drawn; reloading it from
        // Settings and handing it to the header item restores it. If the stored path is gone, both
        // end up null and the header shows a black background.
        if( m_ProfilePicBitmap != null && m_ProfilePicBitmap.isRecycled() )
        {
            m_ProfilePicBitmap = null;
            ensureProfilPic();
            m_HeaderItem.m_ProfilePic = m_ProfilePicBitmap;
        }

        updateList();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        // recycle frees the pixel memory right away rather than waiting for the bitmap to be
        // collected; the field still points at it, which is what the isRecycled check in activate
        // relies on.
        if( m_ProfilePicBitmap != null )
        {
            m_ProfilePicBitmap.recycle();
        }

        User.getInstance().removeListener( m_UserListner );
        Stadium.getInstance().removeListener( m_StadiumListner );
    }

    /**
     * Stacks the header bar at the top and gives the list the rest. For example, with height 1000
     * and a scaled header of 120, the list is laid out at y 120 with height 880, clamped to 0 if
     * the header is taller than the panel.
     */
    @Override
    protected void doLayout( int width, int height )
    {
        int x                   = 0;
        int y                   = 0;
        int w                   = width;
        int h                   = height;

        /* ---- Header Bar ----- */

        x                       = 0;
        y                       = 0;
        w                       = width;
        h                       = Screen.ddpY( m_HeaderBar.m_ContentHeight );

        m_HeaderBar.layout( x, y, x + w, y + h );

        x                       = 0;
        y                       = y + h;
        w                       = width;
        h                       = Math.max( height - h, 0 );

        /* ---- ListView ------ */

        w                       =       width;

        // The width is exact, while the height is only an upper bound, so the list may measure
        // shorter than the space left.
        m_ListView.measure( View.MeasureSpec.makeMeasureSpec( width, View.MeasureSpec.EXACTLY ),
                            View.MeasureSpec.makeMeasureSpec( h,     View.MeasureSpec.AT_MOST  ) );

        m_ListView.layout( x, y, x + w, y + h );
    }

    /**
     * Row order is the order of the add calls; spacing items separate the groups. Rows that show
     * live data carry only a Tag, so their text is filled in at update time rather than here.
     */
    private void buildList()
    {
        ListViewAdapter.DisplayDataList list = m_ContentList;

        ensureProfilPic();

        // Kept in a field so activate can swap in a reloaded bitmap without rebuilding the list.
        m_HeaderItem = new ProfileHeaderListItemView.Item( m_ProfilePicBitmap );
        list.add( m_HeaderItem );
        list.add( new ListViewAdapter.SpacingListItemView.Item( 15 ) );
        // The empty title is not shown: ProfileMenuSingleListItemView.update sets a fixed title
        // for the Picture tag.
        list.add( new ProfileMenuSingleListItemView.Item( Tag.Picture,    "",               R.drawable.camera_45x45          ) );
        list.add( new ListViewAdapter.SpacingListItemView.Item( 5 ) );
        list.add( new ProfileMenuSingleListItemView.Item( Tag.Info,       "My Information", R.drawable.myprofile_profile_information_45x45 ) );
        list.add( new ListViewAdapter.SpacingListItemView.Item( 5 ) );
        list.add( new ProfileMenuSingleListItemView.Item( Tag.Orders,     "My Orders",      R.drawable.myprofile_my_orders_45x45     ) );
        list.add( new ListViewAdapter.SpacingListItemView.Item( 5 ) );
        list.add( new ProfileMenuSingleListItemView.Item( Tag.Accounts,   "Accounts",       R.drawable.myprofile_accounts_45x45      ) );
        list.add( new ListViewAdapter.SpacingListItemView.Item( 25 ) );
        // No title is passed for the credit card and seat rows, because
        // ProfileMenuListItemView.update chooses title and detail text from the Tag and reads the
        // current card and seat then.
        list.add( new ProfileMenuListItemView.Item( Tag.CreditCard, R.drawable.myprofile_credit_card_45x45 ) );
        list.add( new ListViewAdapter.SpacingListItemView.Item( 25 ) );
        list.add( new ProfileMenuListItemView.Item( Tag.Seat,   R.drawable.push_pin_45x45             ) );
        list.add( new ListViewAdapter.SpacingListItemView.Item( 25 ) );
        // Markup that ProfileDetailListItemView turns into spans with Html.fromHtml; the font tag
        // colours only the second link's text.
        String privacyString = "Read more about our <a href='http://venue.example/tos-android'>Terms of Service</a> and " +
                "<a href='http://venue.example/privacy'><font color='#AA0000'>Privacy Policy</font></a>";
        list.add( new ProfileDetailListItemView.Item(privacyString) );
        list.add( new ListViewAdapter.SpacingListItemView.Item( 25 ) );


        String environmentName;

        // Only in debug builds: the environment name is upper-cased, and a missing environment or
        // name makes String.format print "null".
        if( Utils.Package.isDebugBuild( getContext() ) )
        {
            Environments.Environment environment = Environments.getInstance().getEnvironment();
            environmentName = (environment == null || environment.getName() == null) ? null : environment.getName().toUpperCase();

            String environmentLabel = String.format( "Using %s environment.", environmentName );
            list.add( new ProfileDetailListItemView.Item( environmentLabel ) );
            list.add( new ListViewAdapter.SpacingListItemView.Item( 25 ) );
        }

        // Statuses 1 to 15 map to labels in groups of three per phase (unknown, parking, stadium);
        // for example status 5 gives "preevent_parking". Any other value leaves homeName null.
        int activityStatus = EventActivity.getInstance().getStatus();
        String homeName = null;

        switch( activityStatus )
        {
            case 1:
                homeName = "beforeevent_unknown";
                break;

            case 2:
                homeName = "beforeevent_parking";
                break;

            case 3:
                homeName = "beforeevent_stadium";
                break;

            case 4:
                homeName = "preevent_unknown";
                break;

            case 5:
                homeName = "preevent_parking";
                break;

            case 6:
                homeName = "preevent_stadium";
                break;

            case 7:
                homeName = "event_unknown";
                break;

            case 8:
                homeName = "event_parking";
                break;

            case 9:
                homeName = "event_stadium";
                break;

            case 10:
                homeName = "intermission_unknown";
                break;

            case 11:
                homeName = "intermission_parking";
                break;

            case 12:
                homeName = "intermission_stadium";
                break;

            case 13:
                homeName = "postevent_unknown";
                break;

            case 14:
                homeName = "postevent_parking";
                break;

            case 15:
                homeName = "postevent_stadium";
                break;
        }

        // String.valueOf turns a null homeName into "null"; the label row is debug-only, but the
        // spacing after it is added in every build.
        if( Utils.Package.isDebugBuild( getContext() ) )
        {
            String activityStatusLabel = String.valueOf( homeName );
            list.add( new ProfileDetailListItemView.Item( activityStatusLabel ) );
        }
        list.add( new ListViewAdapter.SpacingListItemView.Item( 25 ) );

        // Hands the filled list to the adapter once; later refreshes go through updateList.
        m_ListAdaptor.Update( list );
    }

    /**
     * Reached from onTag for Tag.SignOut.
     */
    protected void signOutAlert()
    {
        signOutAlertMessage( "Sign out from all accounts and Restart Example Arena?",
                "Yes",
                "No" );
    }

    /**
     * Builds a two-button dialog titled with the app name. Positive runs signOut and then cancels
     * the dialog; negative only cancels it.
     */
    protected void signOutAlertMessage( String message, String buttonPositiveTitle, String buttonNegativeTitle )
    {
        AlertDialog alertDialog = new AlertDialog.Builder( getContext() ).create();

        alertDialog.setTitle( getResources().getString( R.string.app_name ) );
        alertDialog.setMessage( message );

        alertDialog.setButton( DialogInterface.BUTTON_POSITIVE,
                buttonPositiveTitle,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton ) {
                        signOut();
                        dialog.cancel();
                    }
                } );

        alertDialog.setButton( DialogInterface.BUTTON_NEGATIVE,
                buttonNegativeTitle,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton ) {
                        dialog.cancel();
                    }
                } );

        alertDialog.show();

    }

    /**
     * The order matters: both emails are read and sent to analytics first, because User.clear and
     * Settings.clear come next, and the app restarts last, after stored state is wiped.
     */
    protected void signOut()
    {
        // analytics for sign out
        Settings settings = Settings.getInstance();
        String emailNiners = settings.getNinersUserEmail();
        String emailTM = Tickets.getInstance().getTMUserEmail();

        Analytics analytics = Analytics.getInstance();
        analytics.send( Analytics.Categories.PROFILE, Analytics.Actions.SIGN_OUT, new Analytics.Property[]
                {
                        new Analytics.Property( Analytics.Properties.LOYALTY_EMAIL, emailNiners ),
                        new Analytics.Property( Analytics.Properties.TICKET_EMAIL, emailTM ),
                        new Analytics.Property( Analytics.Properties.CC_FORGOT, 1 )

                } );
        
        User user = User.getInstance();

        // Null-checked before clearing, unlike the listener calls in activate.
        if( user != null )
        {
            user.clear();
        }

        Settings.getInstance().clear();
        MainActivity.getInstance().restart();
    }

    @Override
    public void onClick( View view )
    {
        // A null or non-Integer tag leaves tag at 0, which is Tag.Unknwon, so the tap is ignored.
        Object oTag = view.getTag();

        int tag = 0;

        if( oTag != null && oTag instanceof Integer )
        {
            tag = (Integer)oTag;
        }

        if( tag != Tag.Unknwon )
        {
            onTag( tag );
        }
    }

    /**
     * Values with no case, such as 0, do nothing.
     */
    protected void onTag( int tag )
    {
        switch( tag )
        {
            case Tag.Picture:
            {
                picture();
            }
            break;

            case Tag.Info:
            {
                info();
            }
            break;

            case Tag.Accounts:
            {
                accounts();
            }
            break;

            case Tag.Orders:
            {
                orders();
            }
            break;

            case Tag.CreditCard:
            {
                creditCard();
            }
            break;

            case Tag.Seat:
            {
                seat();
            }
            break;

            case Tag.Crowdedness:
            {
                crowdedness();
            }
            break;

            case Tag.Settings:
            {
                settings();
            }
            break;
            case Tag.SignOut:
            {
                signOutAlert();
            }
            break;
        }
    }

    /**
     * Opens the seat editor as a popup; when it completes, the popup closes and updateList
     * refreshes the seat row.
     */
    protected void seat()
    {
        String headingText = "Enter your seat location and enjoy In-Seat Delivery options";
        MainActivity.getInstance().getMainFrame().showPopupPanel( new ProfileSeatPanel( getContext(), headingText, "profile", new ProfileSeatPanel.Listener() {
            @Override
            protected void onComplete( ProfileSeatPanel panel ) {
                MainActivity.getInstance().getMainFrame().closePopupPanel();
                updateList();

            }
        } ) );
    }

    /**
     * Pushed as a content panel rather than a popup, like accounts, orders and settings.
     */
    protected void crowdedness()
    {
        pushContentPanel( new ExploreMapsPanel( getContext(), true ) );
    }

    /**
     * Starts a chooser for an image pick; the result goes to MainActivity under the
     * PROFILE_PICTURE_SELECT request code, not to this panel.
     */
    protected void picture()
    {
        Intent picturePickIntent = new Intent();
        picturePickIntent.setType("image/*");
        picturePickIntent.setAction(Intent.ACTION_PICK);
        MainActivity.getInstance().startActivityForResult(Intent.createChooser(picturePickIntent, "Select Picture"),
                MainActivity.ActivityRequestCode.PROFILE_PICTURE_SELECT.getId());
    }

    protected void accounts()
    {
        pushContentPanel( new ProfileAccountsPanel( getContext() ) );
    }

    /**
     * Popup for editing the card; on completion, updateList shows the new card text in the credit
     * card row.
     */
    protected void creditCard()
    {
        MainActivity.getInstance().getMainFrame().showPopupPanel( new ProfileCreditCardPanel( getContext(), new ProfileCreditCardPanel.Listener() {
            @Override
            protected void onComplete( ProfileCreditCardPanel ccPanel )
            {
                MainActivity.getInstance().getMainFrame().closePopupPanel();
                updateList();
            }
        } ) );
    }

    /**
     * No updateList here, since no row in this list shows the information edited there.
     */
    protected void info()
    {
        MainActivity.getInstance().getMainFrame().showPopupPanel( new ProfileInfoPanel( getContext(), new ProfileInfoPanel.Listener() {
            @Override
            protected void onComplete( ProfileInfoPanel panel )
            {
                MainActivity.getInstance().getMainFrame().closePopupPanel();
            }
        } ) );
    }

    protected void orders()
    {
        pushContentPanel( new FoodOrdersPanel( getContext(), true ) );
    }

    protected void settings()
    {
        pushContentPanel( new ProfileSettingsPanel( getContext() ) );
    }

    /**
     * Re-binds the same item list and lays out again at the current size, which is 0 by 0 before
     * the panel has first been laid out.
     */
    protected void updateList()
    {
        m_ListAdaptor.Update( m_ContentList );

        doLayout( getWidth(), getHeight() );
    }

    /**
     * Loads the stored picture path at an 800 by 800 target. Any null from getScaledBitmap, from
     * the size check or a failed decode, clears the stored path so later loads do not retry it,
     * and shows the size message.
     */
    private void ensureProfilPic(){
        Settings settings = Settings.getInstance();
        String profilePic =  settings.getProfilePic();
        if( profilePic != null )
        {
            m_ProfilePicBitmap = getScaledBitmap( profilePic, 800, 800 );

            if( m_ProfilePicBitmap == null )
            {
                Settings.getInstance().setProfilePic(null );

                AlertDialog alertDialog = new AlertDialog.Builder( getContext() ).create();
                alertDialog.setTitle(getResources().getString(R.string.app_name));
                alertDialog.setMessage( "Max upload image size is 5 MB" );

                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE,
                        "Continue",
                        new DialogInterface.OnClickListener() {
                            // Nothing to do here; pressing the button is enough to close the
                            // dialog.
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        } );
                alertDialog.show();
            }
        }
    }

    /**
     * Returns down scaled bitmap
     *
     * @param picturePath path of the picture file
     * @param desiredWidth requested width
     * @param desiredHeight requested height
     * @return null if the estimated size is more than MAX_IMAGE_SIZE_IN_MB else returns Scaled Bitmap with required size
     */
    private Bitmap getScaledBitmap( String picturePath, int desiredWidth, int desiredHeight )
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, the decode only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactoryInstrumentation.decodeFile(picturePath, options);
        // Calculate inSampleSize
        int sampleSize = calculateInSampleSize(options, desiredWidth, desiredHeight );

        // Estimated dimensions after sampling. For a 4000 by 3000 picture at an 800 target the
        // sample size is 4, giving 1000 by 750.
        int bitmapWidth = options.outWidth / sampleSize;
        int bitmapHeight = options.outHeight / sampleSize;

        // Calculate Size of the bitmap required
        //4 bytes is the size of pixel "Alpha, Red, Green, Blue" with 8 bits each
        long sizeOfImageRequired = ( bitmapHeight * bitmapWidth * 4 ) / ( 1024 * 1024 );
        Bitmap imgBitmap;
        if( sizeOfImageRequired > MAX_IMAGE_SIZE_IN_MB )
        {
            imgBitmap = null;
        }
        else
        {
            // If the estimate does not fit in three quarters of the free heap, the shared image
            // cache is emptied and a collection requested; the decode runs either way.
            if( !isSizeFitsInMemory( sizeOfImageRequired ) )
            {
                Requests.getInstance().getImageCache().evictAll();
                System.gc();
            }
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            imgBitmap = BitmapFactoryInstrumentation.decodeFile(picturePath, options);
        }

        return imgBitmap;
    }

    /**
     * Check if the image of the estimated size can fit into memory
     *
     * @param estimatedSize - required size of the image in MB's
     */
    private boolean isSizeFitsInMemory( long estimatedSize )
    {
        // Free heap is the maximum minus what is in use; only three quarters of it counts. For
        // example, a 256 MB maximum with 100 MB used gives 117 MB available.
        Runtime runtime = Runtime.getRuntime();
        long usedMemInMB = ( runtime.totalMemory() - runtime.freeMemory() ) / ( 1024 * 1024 );
        long maxHeapSizeInMB = runtime.maxMemory() / ( 1024 * 1024 );
        long availableMemory = ( maxHeapSizeInMB - usedMemInMB ) * 3 / 4;
        return availableMemory > estimatedSize;
    }

    /**
     * Returns downsampled size
     */
    private int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight )
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // No sampling unless a side exceeds the target. Taking the smaller of the two rounded
        // ratios keeps both sides near or above the target: 4000 by 3000 at 800 gives width ratio
        // 5 and height ratio 4, so 4 is used. For 1000 by 1000 the ratio rounds to 1.
        if( height > reqHeight || width > reqWidth )
        {
            final int heightRatio = Math.round( (float) height / (float) reqHeight );
            final int widthRatio = Math.round( (float) width / (float) reqWidth );
            inSampleSize = Math.max( heightRatio < widthRatio ? heightRatio : widthRatio, 1 );
        }
        return inSampleSize;
    }

    /**
     * Full-width header row showing the profile picture as a cropped background, with a camera
     * button near its lower right corner.
     */
    public static class ProfileHeaderListItemView extends ListViewAdapter.ListItemView {

        /**
         * The row height is this fraction of its width, so a 1080-wide row is 810 tall whatever
         * height is offered.
         */
        protected float m_ContentHeightRatio = 0.75f;
        protected int m_TitleLayerH = 60;
        protected int m_OuterGutterX = 20;
        protected int m_InnerGutterX = 10;
        protected int m_OuterGutterY = 40;


        /**
         * CENTER_CROP fills the whole row with the picture, cutting off whatever overflows.
         */
        protected ImageView m_BackImageView = Utils.Icon.create( this, ImageView.ScaleType.CENTER_CROP );
        protected ImageView m_IconView = Utils.Icon.create( this );


        private static class Item extends ListViewAdapter.BaseDataType
        {
            public Bitmap m_ProfilePic;

            public Item( Bitmap profilePic ) {
                m_ProfilePic = profilePic;
            }


            @Override
            public ListViewAdapter.ListItemView create( Context context, View.OnClickListener listner )
            {
                return new ProfileHeaderListItemView( context, listner );
            }

            @Override
            public int getType()
            {
                // Each of the four row item classes returns a different type number (3, 4, 5 and
                // 6).
                return 3;
            }
        }

        public ProfileHeaderListItemView( Context context, View.OnClickListener listner )
        {
            super( context );

            // Only the icon gets the listener, so taps elsewhere on the header do nothing.
            m_IconView.setOnClickListener( listner );
        }

        @Override
        protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
        {
            int width               = View.MeasureSpec.getSize( widthMeasureSpec );
            int height              = Math.round( width * m_ContentHeightRatio );

            setMeasuredDimension( width, height );
        }

        @Override
        protected void doLayout( int width, int height )
        {
            int x               = 0;
            int y               = 0;
            int w               = width;
            int h               = height;

            // Background image layer

            x                   = 0;
            y                   = 0;
            w                   = width;
            h                   = height;

            m_BackImageView.measure( View.MeasureSpec.makeMeasureSpec( width, View.MeasureSpec.EXACTLY ),
                                    View.MeasureSpec.makeMeasureSpec( height, View.MeasureSpec.EXACTLY ) );

            m_BackImageView.layout( x, y, x + w, y + h );

            // Content

            int outerGutterX    = Screen.ddpX( m_OuterGutterX );

            int cx;
            int cy;
            int cw;
            int ch;

            // Icon View
            m_IconView.measure( 0, 0 );
            
            ch  = m_IconView.getMeasuredHeight();
            cw  = m_IconView.getMeasuredWidth();
            // Right-aligned inside the outer gutter, with its top two icon heights above the
            // bottom, leaving one icon height of space below it; for a row 810 tall and an icon 90
            // tall, cy is 630.
            cx  = width - cw - outerGutterX;
            cy  = height - ch * 2;

            m_IconView.layout( cx, cy, cx + cw, cy + ch );
        }

        @Override
        public void update( ListViewAdapter.BaseDataType dataType )
        {
            if( dataType == null || !(dataType instanceof Item) )
            {
                return;
            }

            m_IconView.setImageResource( R.drawable.profile_picture_button );
            // The Picture tag makes a tap on this icon open the picture chooser through onTag.
            m_IconView.setTag( Tag.Picture );

            Item item = (Item)dataType;
            Bitmap profilePicBitmap = item.m_ProfilePic;
            // With no bitmap the background turns black; an image set earlier is not removed here.
            if( profilePicBitmap == null )
            {
                m_BackImageView.setBackgroundColor( Color.BLACK );
            }
            else
            {
                m_BackImageView.setImageBitmap( profilePicBitmap );
            }

            doLayout( getWidth(), getHeight() );
        }
    }

    /**
     * Menu row with an icon, a title, a second line of detail text and a trailing arrow; the title
     * and detail come from live data chosen by the item's Tag.
     */
    public static class ProfileMenuListItemView extends ListViewAdapter.ListItemView {

        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 90;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;

        protected View m_BackPanel = RoundedRectControl.create( this, m_BackPanelRadius, Color.WHITE );
        protected ImageView m_IconView = Utils.Icon.create( this );
        protected TextView m_TitleView = Utils.Label.create( this, "", 24, -14868703, 6 );
        protected TextView m_ExtraView = Utils.Label.create( this, "", 18, -8947849, 6 );
        protected ImageView m_ArrowView = Utils.Icon.create( this, R.drawable.next_indicator_g_08x13 );

        private static class Item extends ListViewAdapter.BaseDataType
        {
            public int m_Tag;
            public int m_IconId;

            public Item( int tag, int iconId ) {
                m_Tag = tag;
                m_IconId = iconId;
            }

            @Override
            public ListViewAdapter.ListItemView create( Context context, View.OnClickListener listner )
            {
                return new ProfileMenuListItemView( context, listner );
            }

            @Override
            public int getType()
            {
                return 4;
            }
        }

        public ProfileMenuListItemView( Context context, View.OnClickListener listner )
        {
            super( context );

            setOnClickListener( listner );
        }

        @Override
        protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
        {
            int width               = View.MeasureSpec.getSize( widthMeasureSpec );
            // Fixed row height derived from m_ContentH and scaled vertically, whatever height is
            // offered.
            int height              = Screen.ddpY( Utils.AppView.getViewHeight( m_ContentH ) );

            setMeasuredDimension( width, height );
        }

        /**
         * The white back panel is inset by the outer gutter on each side, and the content by a
         * further inner gutter. The icon sits at the left, the text column fills the middle, and
         * the arrow follows it. With unscaled values and width 1080, the content spans 1030; a
         * 45-wide icon and an 8-wide arrow leave 1030 - 45 - 15 - 8 - 15 = 947 for the text.
         */
        @Override
        protected void doLayout( int width, int height )
        {
            int x               = 0;
            int y               = 0;
            int w               = width;
            int h               = height;

            // Back panel

            int outerGutterX    = Screen.ddpX( m_OuterGutterX );

            x                   = x + outerGutterX;
            w                   = Math.max( w - outerGutterX * 2, 0 );

            m_BackPanel.layout( x, y, x + w, y + h );

            // Content

            int innerGutterX    = Screen.ddpX( m_InnerGutterX );

            x                   = x + innerGutterX;
            w                   = Math.max( w - innerGutterX * 2, 0 );

            int cx;
            int cy;
            int cw;
            int ch;
            int cw2;
            int ch2;

            // Icon View
            m_IconView.measure( 0, 0 );
            ch  = m_IconView.getMeasuredHeight();
            cw  = m_IconView.getMeasuredWidth();

            int iconW   = cw;

            cx  = x;
            cy  = y + (h - ch) / 2;

            m_IconView.layout( cx, cy, cx + cw, cy + ch );

            // Arrow View

            m_ArrowView.measure( 0, 0 );
            cw2  = m_ArrowView.getMeasuredWidth();
            ch2  = m_ArrowView.getMeasuredHeight();

            cw          = Math.max( w - iconW - innerGutterX - cw2 - innerGutterX, 0 );

            m_TitleView.measure( View.MeasureSpec.makeMeasureSpec( cw,  View.MeasureSpec.AT_MOST ), 0 );
            int titleH  = m_TitleView.getMeasuredHeight();

            cx          = x + iconW + innerGutterX;

            m_ExtraView.measure( View.MeasureSpec.makeMeasureSpec( cw,  View.MeasureSpec.AT_MOST ), 0 );
            int extraH  = m_ExtraView.getMeasuredHeight();

            // The title and detail are centred as one block, so a detail line that wraps moves
            // both lines up.
            cy          = y + (h - titleH - extraH) / 2;

            m_TitleView.layout( cx, cy, cx + cw, cy + titleH );
            cy += titleH;
            m_ExtraView.layout( cx, cy, cx + cw, cy + extraH );

            cx += cw;
            cy  = y + (h - ch2) / 2;

            m_ArrowView.layout( cx, cy, cx + cw2, cy + ch2 );
        }

        @Override
        public void update( ListViewAdapter.BaseDataType dataType )
        {
            if( dataType == null || !(dataType instanceof Item) )
            {
                return;
            }

            Item item = (Item)dataType;

            m_IconView.setImageResource( item.m_IconId );

            // The text depends on the tag and reads the User or Stadium singleton each time, which
            // is why updateList is enough to show changes; other tags leave the text as it was.
            switch( item.m_Tag )
            {
                case Tag.CreditCard:
                {
                    m_TitleView.setText( "Credit Card" );
                    User user = User.getInstance();

                    if (user.getCreditCard() != null) {
                        m_ExtraView.setText( user.getCreditCard().toString() );
                    } else {
                        m_ExtraView.setText( "Not Set" );
                    }
                }
                break;

                case Tag.Seat:
                {
                    // Seat text comes from toMultiLineString, so the detail view has to allow more
                    // than one line.
                    m_ExtraView.setSingleLine( false );
                    m_TitleView.setText( "Stadium Seat" );

                    if( Stadium.getInstance().getSeat() != null )
                    {
                        m_ExtraView.setText( Stadium.getInstance().getSeat().toMultiLineString() );
                    }
                    else
                    {
                        m_ExtraView.setText( "Not Set" );
                    }

                }
                break;
            }

            // The tag on the whole row is what onClick reads.
            setTag( item.m_Tag );

            doLayout( getWidth(), getHeight() );
        }
    }

    /**
     * Menu row with an icon, a single vertically centred title and an arrow, laid out like
     * ProfileMenuListItemView without the detail line.
     */
    public static class ProfileMenuSingleListItemView extends ListViewAdapter.ListItemView {

        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 90;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;

        protected View m_BackPanel = RoundedRectControl.create( this, m_BackPanelRadius, Color.WHITE );
        protected ImageView m_IconView = Utils.Icon.create( this );
        protected TextView m_TitleView = Utils.Label.create( this, "", 24, -14868703, 6 );
        protected ImageView m_ArrowView = Utils.Icon.create( this, R.drawable.next_indicator_g_08x13 );

        private static class Item extends ListViewAdapter.BaseDataType
        {
            public int m_Tag;
            public String m_Title;
            public int m_IconId;

            public Item( int tag, String titel, int iconId ) {
                m_Tag = tag;
                m_Title = titel;
                m_IconId = iconId;
            }

            @Override
            public ListViewAdapter.ListItemView create( Context context, View.OnClickListener listner )
            {
                return new ProfileMenuSingleListItemView( context, listner );
            }

            @Override
            public int getType()
            {
                return 5;
            }
        }

        public ProfileMenuSingleListItemView( Context context, View.OnClickListener listner )
        {
            super( context );

            setOnClickListener( listner );
        }

        @Override
        protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
        {
            int width               = View.MeasureSpec.getSize( widthMeasureSpec );
            int height              = Screen.ddpY( Utils.AppView.getViewHeight( m_ContentH ) );

            setMeasuredDimension( width, height );
        }

        @Override
        protected void doLayout( int width, int height )
        {
            int x               = 0;
            int y               = 0;
            int w               = width;
            int h               = height;

            // Back panel

            int outerGutterX    = Screen.ddpX( m_OuterGutterX );

            x                   = x + outerGutterX;
            w                   = Math.max( w - outerGutterX * 2, 0 );

            m_BackPanel.layout( x, y, x + w, y + h );

            // Content

            int innerGutterX    = Screen.ddpX( m_InnerGutterX );

            x                   = x + innerGutterX;
            w                   = Math.max( w - innerGutterX * 2, 0 );

            int cx;
            int cy;
            int cw;
            int ch;
            int cw2;
            int ch2;

            // Icon View
            m_IconView.measure( 0, 0 );
            ch  = m_IconView.getMeasuredHeight();
            cw  = m_IconView.getMeasuredWidth();

            int iconW   = cw;

            cx  = x;
            cy  = y + (h - ch) / 2;

            m_IconView.layout( cx, cy, cx + cw, cy + ch );

            // Arrow View
            m_ArrowView.measure( 0, 0 );
            cw2  = m_ArrowView.getMeasuredWidth();
            ch2  = m_ArrowView.getMeasuredHeight();

            // The title width is what is left after the icon, the arrow and two inner gutters,
            // clamped to 0.
            cw          = Math.max( w - iconW - innerGutterX - cw2 - innerGutterX, 0 );
            m_TitleView.measure( View.MeasureSpec.makeMeasureSpec( cw,  View.MeasureSpec.AT_MOST ), 0 );
            ch          = m_TitleView.getMeasuredHeight();

            cx          = x + iconW + innerGutterX;
            cy          = y + (h - ch) / 2;

            m_TitleView.layout( cx, cy, cx + cw, cy + ch );

            cx += cw;
            cy  = y + (h - ch2) / 2;

            m_ArrowView.layout( cx, cy, cx + cw2, cy + ch2 );
        }

        @Override
        public void update( ListViewAdapter.BaseDataType dataType )
        {
            if( dataType == null || !(dataType instanceof Item) )
            {
                return;
            }

            Item item = (Item)dataType;

            m_IconView.setImageResource( item.m_IconId );

            switch( item.m_Tag )
            {
                // The Picture row always shows a fixed title; every other tag shows the title
                // given to the item.
                case Tag.Picture:
                    Settings.getInstance().getProfilePic();
                    m_TitleView.setText("Profile Picture");
                    break;
                default:
                    m_TitleView.setText(item.m_Title);
            }
            setTag( item.m_Tag );

            doLayout( getWidth(), getHeight() );
        }
    }

    /**
     * Row of wrapped, link-capable text, used for the terms line and the debug labels; it sets no
     * click listener.
     */
    public static class ProfileDetailListItemView extends ListViewAdapter.ListItemView {
        protected TextView m_TitleView = Utils.Label.create( this, "", 20, 0xFF191919, 6, 3, true );


        private static class Item extends ListViewAdapter.BaseDataType
        {
            public String m_Title;

            public Item( String title ) {
                m_Title = title;
            }

            @Override
            public ListViewAdapter.ListItemView create( Context context, View.OnClickListener listener )
            {
                // The listener is ignored, so taps on these rows never reach onClick; links inside
                // the text are handled by the TextView itself.
                return new ProfileDetailListItemView( context );
            }

            @Override
            public int getType()
            {
                return 6;
            }
        }

        public ProfileDetailListItemView( Context context )
        {
            super( context );

            Pattern pattern1 = Pattern.compile("venue.example/tos-android");
            Pattern pattern2 = Pattern.compile("venue.example/privacy");

            Linkify.addLinks(m_TitleView, pattern1, "http://");
            Linkify.addLinks(m_TitleView, pattern2, "http://");

            // LinkMovementMethod lets the TextView pass taps on link spans, such as those
            // Html.fromHtml creates in update, to those spans.
            m_TitleView.setMovementMethod(LinkMovementMethod.getInstance());

        }

        @Override
        protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
        {
            // The height follows the text: it is wrapped to the width minus the gutter on each
            // side, and the row takes the measured text height.
            int width               = View.MeasureSpec.getSize( widthMeasureSpec );
            int outerGutterX    = Screen.ddpX( ProfileHomePanel.m_OuterGutterX );

            int txtWidth   = Math.max( width - outerGutterX * 2, 0 );

            m_TitleView.measure( View.MeasureSpec.makeMeasureSpec( txtWidth,  View.MeasureSpec.AT_MOST ), 0 );

            int height              = m_TitleView.getMeasuredHeight();

            setMeasuredDimension( width, height );
        }

        @Override
        protected void doLayout( int width, int height )
        {
            int x               = 0;
            int y               = 0;
            int w               = width;
            int h               = height;

            int outerGutterX    = Screen.ddpX( ProfileHomePanel.m_OuterGutterX );

            x                   += outerGutterX;
            w                   = Math.max( w - outerGutterX * 2, 0 );

            int cx;
            int cy;
            int cw;
            int ch;

            // Measured at exactly the column width so the text fills the inset area, unlike the
            // at-most width used in onMeasure.
            m_TitleView.measure( View.MeasureSpec.makeMeasureSpec( w,  View.MeasureSpec.EXACTLY ), 0 );

            cx  = x;
            cy  = y;
            cw  = m_TitleView.getMeasuredWidth();
            ch  = m_TitleView.getMeasuredHeight();

            m_TitleView.layout( cx, cy, cx + cw, cy + ch );
        }

        @Override
        public void update( ListViewAdapter.BaseDataType dataType )
        {
            if( dataType == null || !(dataType instanceof Item) )
            {
                return;
            }

            Item item = (Item)dataType;

            String title = item.m_Title;
            // Html.fromHtml turns the anchor and font tags into spans; plain labels such as the
            // environment line pass through as text.
            m_TitleView.setText(Html.fromHtml(title));

            doLayout( getWidth(), getHeight() );
        }
    }

}
