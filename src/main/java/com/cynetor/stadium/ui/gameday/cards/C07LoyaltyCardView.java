/*
 * Drives a loyalty card whose widget set depends on a login state. getState builds "logged_in" or
 * "logged_out" from the stored email, tracked in a LoyaltyAccount. updateCard fully reinitialises
 * the card when that state changes, and otherwise only refreshes meta content. When the cached
 * account is stale, a request fetches rank, yards and walk-up code; loadUserData then stores them
 * (the code as a QR bitmap) in metaDataContent, and the response calls updateCard again. A
 * "loyalty_auth" action opens a linking popup whose completion closes it and re-runs updateCard.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.OAuthJsonObjectRequest;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.ui.gameday.WidgetsCardView;
import com.cynetor.stadium.ui.loyalty.LoyaltyLinkSF49Panel;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class C07LoyaltyCardView extends WidgetsCardView{

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants

    private enum WidgetMetaTextKey {
        /**
         * These strings are the metaDataContent keys under which loadUserData stores each value.
         */
        LOYALTY_QRCODE("loyalty_qrcode"),
        LOYALTY_YEARDS("loyalty_yeards"),
        LOYALTY_RANK("loyalty_rank");

        private final String name;

        WidgetMetaTextKey(String name) {
            this.name = name;
        }
    }

    private enum LoyaltyWidgetCommand {
        /**
         * The widget action name that onAction intercepts instead of passing it to the base class.
         */
        LOYALTY_AUTH("loyalty_auth");

        private final String name;

        LoyaltyWidgetCommand(String name) {
            this.name = name;
        }
    }

    /**
     * Caches loyalty data for one email. accurate is false while the data for the current email
     * has not been fetched.
     */
    private class LoyaltyAccount
    {
        public String mEmail;

        public String mWalkUpCode;
        public String mTotalYards;
        public String mLoyaltyRank;

        public boolean accurate;

        /**
         * Re-stores only when the email differs from the cached one, so repeated calls with the
         * same email keep the fetched data and return false.
         */
        public boolean refresh( String email )
        {
            boolean refreshed = false;

            if ( mEmail == null )
            {
                refreshed = store( email );
            } else
            {
                if ( !mEmail.equals( email ) )
                {
                    refreshed = store( email );
                }
            }

            return refreshed;
        }

        private boolean store( String email )
        {
            boolean refreshed;

            // Tracing a logout: a cached email and a null argument take the else branch, which
            // clears mEmail and marks the account stale. The next call with null finds both null,
            // sets accurate true (there is nothing to fetch) and returns false.
            if ( email == null && mEmail == null )
            {
                accurate = true;
                refreshed = false;
            } else
            {
                mEmail = email;

                accurate = false;
                refreshed = true;
            }

            return refreshed;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Data

    private LoyaltyAccount mLoyaltyAccount;

    /**
     * The last card_state applied through initCardState. null forces a full reinitialisation in
     * updateCard.
     */
    private String mState;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Init

    C07LoyaltyCardView(Context context) {
        super(context, 7);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Override Super Functions

    @Override
    public void onCardDidShow() {
        // Recomputing on every show means a login or logout made while the card was hidden
        // switches its layout.
        updateCard();
        super.onCardDidShow();
    }

    @Override
    protected JSONObject getCardData() {

        JSONObject cardData = null;

        if( Configs.getInstance() != null &&  Configs.getInstance().getConfig() != null ){
            // Returns null when the config is not loaded yet.
            cardData = Configs.getInstance().getConfig().getCard("loyalty_card");
        }

        return cardData;
    }

    @Override
    protected JSONObject getState() {

        JSONObject state = new JSONObject();

        String cardState = "logged";

        if ( mLoyaltyAccount == null )
            mLoyaltyAccount = new LoyaltyAccount();

        // getState has a side effect: it updates the cached account from the current settings
        // email before the state is derived.
        mLoyaltyAccount.refresh( Settings.getInstance().getNinersUserEmail() );

        if ( mLoyaltyAccount.mEmail != null )
        {
            cardState += "_in";
        }  else
        {
            cardState += "_out";
        }

        try
        {
            state.put("card_state", cardState);
            // An empty meta_params object is what updateCard passes to initCardMetaContent when
            // the state is unchanged.
            state.put("meta_params", new JSONObject());

        } catch( JSONException e ){
            e.printStackTrace();
        }

        return state;
    }

    @Override
    protected void initCardLocalMetaContent() {
        // Relies on getState having created mLoyaltyAccount, because deactivate sets it to null.
        if ( !mLoyaltyAccount.accurate )
        {
            collectUserData();
        } else
        {
            loadUserData();
        }
    }

    @Override
    protected void initCardState( JSONObject state )
    {
        super.initCardState( state );
        // optString yields an empty string if the key is missing, which never matches a real
        // state, so the next updateCard reinitialises.
        mState = state.optString( "card_state" );
    }

    @Override
    protected void clearCard()
    {
        super.clearCard();
        mState = null;
    }

    @Override
    public void deactivate()
    {
        // Dropping the account makes the next getState start with no email and a stale account,
        // which forces a new fetch.
        mLoyaltyAccount = null;
        super.deactivate();
    }

    @Override
    public void onAction(Widget widget, Widget.WidgetAction action) {

        // Actions with no name are dropped entirely rather than passed to the base class.
        if (action != null && action.m_Name != null) {

            String actionName = action.m_Name;

            if ( actionName.equals(LoyaltyWidgetCommand.LOYALTY_AUTH.name) )
            {
                doLoyaltyAuthentication();
            } else {
                super.onAction(widget, action);
            }

        }
    }

    private void loadUserData()
    {
        // Only non-null fields are published; missing ones leave any earlier metaDataContent entry
        // in place.
        if ( mLoyaltyAccount.mWalkUpCode != null )
        {
            Bitmap currentQRCode = Utils.Image.createQRBitmap( mLoyaltyAccount.mWalkUpCode, 168 );
            metaDataContent.put( WidgetMetaTextKey.LOYALTY_QRCODE.name, currentQRCode );
        }

        if ( mLoyaltyAccount.mTotalYards != null )
        {
            // Uppercases in place, so loading again gives the same text.
            mLoyaltyAccount.mTotalYards = mLoyaltyAccount.mTotalYards.toUpperCase();
            String currentTotalYards = mLoyaltyAccount.mTotalYards;
            metaDataContent.put( WidgetMetaTextKey.LOYALTY_YEARDS.name, currentTotalYards );
        }

        if ( mLoyaltyAccount.mLoyaltyRank != null )
        {
            mLoyaltyAccount.mLoyaltyRank = mLoyaltyAccount.mLoyaltyRank.toUpperCase();
            String currentLoyaltyRank = mLoyaltyAccount.mLoyaltyRank;
            metaDataContent.put( WidgetMetaTextKey.LOYALTY_RANK.name, currentLoyaltyRank );
        }
    }

    private void collectUserData()
    {
        User user = User.getInstance();
        // When logged out, no request is sent and the account stays stale.
        if ( user.isLoggedIn() )
        {
            OAuthJsonObjectRequest req = new OAuthJsonObjectRequest( user.getLinkInfoUrl(), user.getUserAuthProvider(),
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse( JSONObject response )
                        {
                            // The response can arrive after deactivate cleared the account;
                            // updateCard still runs to resync the state.
                            if ( mLoyaltyAccount != null )
                            {
                                mLoyaltyAccount.mLoyaltyRank = response.optString( "current_rank", "0" );
                                mLoyaltyAccount.mTotalYards = response.optString( "total_yards", "0" );
                                mLoyaltyAccount.mWalkUpCode = response.optString( "walk_up_code", "" );
                                // With accurate set, later initialisations only republish the
                                // cached values instead of fetching again.
                                mLoyaltyAccount.accurate = true;

                                CyneTorLog.d("Loyalty", "Loading User Data Finished !");

                                loadUserData();
                            }
                            updateCard();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse( VolleyError error )
                        {
                        }
                    } );

            Requests.getInstance().getQueue().add( req );
        }
    }

    private void updateCard()
    {
        JSONObject state = getState();
        if ( state != null )
        {
            String cardState = state.optString( "card_state" );
            // A changed state triggers a full initCardState, which also records mState; an
            // unchanged state only refreshes meta content.
            if ( mState == null || !mState.equals( cardState ) )
            {
                initCardState( state );
            } else
            {
                JSONObject metaParams = state.optJSONObject( "meta_params" );
                initCardMetaContent( metaParams );
            }
        }
    }

    private void doLoyaltyAuthentication()
    {
        LoyaltyLinkSF49Panel view = new LoyaltyLinkSF49Panel( getContext(), new LoyaltyLinkSF49Panel.Listener()
        {
            @Override
            protected void onComplete( LoyaltyLinkSF49Panel view )
            {
                // Linking may have changed the stored email, so updateCard can move the card into
                // the logged-in state.
                MainActivity.getInstance().getMainFrame().closePopupPanel();
                updateCard();
            }
        } );

        MainActivity.getInstance().getMainFrame().showPopupPanel( view );
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Static
    public static ArrayList<?> getAvailableSourceItems()
    {
        ArrayList<Object> items = null;

        // Defaults to showing the card when no config is available.
        boolean showLoyaltyLink = true;
        Configs.Config config;
        if ( Configs.getInstance() != null )
        {
            config = Configs.getInstance().getConfig();
            if ( config != null )
            {
                showLoyaltyLink = config.isHasLoyaltyCard();
            }
        }

        if ( showLoyaltyLink )
        {
            items = new ArrayList<>();
            // A single null entry produces one card instance; createInstance ignores the source
            // item it is given.
            items.add( null );
        }

        return items;
    }

    public static CardView createInstance(Context context, Object sourceItem)
    {
        return new C07LoyaltyCardView( context );
    }
}
