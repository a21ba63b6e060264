/*
 * Keeps the signed-in user's session as a singleton and loads the data tied to it. login() either
 * checks stored OAuth user credentials against the user host or, without them, posts the device
 * GUID to get new ones. Each completion path sets the status and then calls postLoginInit, which
 * starts the credit-card, profile and push-registration requests. The auth providers and user UUID
 * are shared by every later request. Each pending-request field also guards against starting a
 * duplicate request. getInstance returns null until initInstance has been called.
 */
package com.cynetor.stadium.data;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.OAuthJsonRequest;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends DataActivity
{
	/**
	 * Pairs the HTTP status code of the token call with its parsed JSON body; the code stays -1
	 * unless the constructor sets it.
	 */
	public class LoginResponse
	{
		protected int m_ResponseCode = -1;
		protected JSONObject m_Object = null;

		public LoginResponse(int code, JSONObject object)
		{
			m_ResponseCode = code;
			m_Object = object;
		}

		public int getResponseCode()
		{
			return m_ResponseCode;
		}

		public JSONObject getObject()
		{
			return m_Object;
		}
	}

	/**
	 * OAuth-signed POST whose body is parsed into a LoginResponse. An encoding or JSON failure
	 * becomes a ParseError, which reaches the error listener and so ends in didLoadUserAuth with a
	 * VolleyError.
	 */
	public class LoginRequest extends OAuthJsonRequest<LoginResponse>
	{
		public LoginRequest(String url, String requestBody, OAuth sign, Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener)
		{
			super(Method.POST, url, requestBody, sign, listener, errorListener);
		}

		@Override
		protected Response<LoginResponse> parseNetworkResponse(NetworkResponse response)
		{
			try
			{
				String jsonString = parseResponseString(response);
				// The status code is copied into the result here, because the success listener
				// otherwise receives only the parsed body.
				return Response.success(new LoginResponse(response.statusCode, JSONObjectInstrumentation.init(jsonString)),
						HttpHeaderParser.parseCacheHeaders(response));
			}
			catch (UnsupportedEncodingException e)
			{
				return Response.error(new ParseError(e));
			}
			catch (JSONException je)
			{
				return Response.error(new ParseError(je));
			}
		}
	}

	/**
	 * Profile fields read from the user JSON; each getter returns null when its key was absent,
	 * since load passes null as the fallback.
	 */
	public static class ProfileInfo
	{
		protected String m_UUID;
		protected String m_Name;
		protected String m_DeviceGUID;
		protected String m_Phone;
		protected String m_Email;
		protected String m_First;
		protected String m_Last;
		protected String m_DOB;
		protected String m_Gender;
		protected String m_Street;
		protected String m_Street2;
		protected String m_City;
		protected String m_State;
		protected String m_Country;
		protected String m_Zip;

		public ProfileInfo()
		{

		}

		public ProfileInfo(JSONObject data)
		{
			load(data);
		}

		/**
		 * Maps a null object to a null profile, which is how didLoadProfileInfo can drop the
		 * profile when a response carries no object.
		 */
		public static ProfileInfo create(JSONObject data)
		{
			return (data != null ? new ProfileInfo(data) : null);
		}

		public String getUUID()
		{
			return m_UUID;
		}

		public String getName()
		{
			return m_Name;
		}

		public String getDeviceGUID()
		{
			return m_DeviceGUID;
		}

		public String getPhone()
		{
			return m_Phone;
		}

		public String getEmail()
		{
			return m_Email;
		}

		public String getFirst()
		{
			return m_First;
		}

		public String getLast()
		{
			return m_Last;
		}

		public String getDOB()
		{
			return m_DOB;
		}

		public String getGender()
		{
			return m_Gender;
		}

		public String getStreet()
		{
			return m_Street;
		}

		public String getStreet2()
		{
			return m_Street2;
		}

		public String getCity()
		{
			return m_City;
		}

		public String getState()
		{
			return m_State;
		}

		public String getCountry()
		{
			return m_Country;
		}

		public String getZip()
		{
			return m_Zip;
		}

		public void load(JSONObject data)
		{
			m_UUID = Utils.JSON.optString(data, "uuid", null);
			m_Name = Utils.JSON.optString(data, "name", null);
			m_DeviceGUID = Utils.JSON.optString(data, "device_guid", null);
			m_Phone = Utils.JSON.optString(data, "phone_number", null);
			m_Email = Utils.JSON.optString(data, "email", null);
			m_First = Utils.JSON.optString(data, "first_name", null);
			m_Last = Utils.JSON.optString(data, "last_name", null);
			m_DOB = Utils.JSON.optString(data, "dob", null);
			m_Gender = Utils.JSON.optString(data, "gender", null);

			// Address fields are written only when an "address" object is present. Calling load
			// again on an existing instance without one keeps the earlier address values.
			JSONObject addressObject = data.optJSONObject("address");
			if (addressObject != null)
			{
				m_Street = Utils.JSON.optString(addressObject, "street", null);
				m_Street2 = Utils.JSON.optString(addressObject, "street2", null);
				m_City = Utils.JSON.optString(addressObject, "city", null);
				m_State = Utils.JSON.optString(addressObject, "state", null);
				m_Country = Utils.JSON.optString(addressObject, "country", null);
				m_Zip = Utils.JSON.optString(addressObject, "zip_code", null);
			}
		}
	}

	/**
	 * Card summary holding only the type and last four digits.
	 */
	public static class CreditCard
	{
		protected String m_CardType;
		protected String m_LastFour;

		public CreditCard()
		{

		}

		public CreditCard(JSONObject data)
		{
			load(data);
		}

		public static CreditCard fromJSON(JSONObject data)
		{
			return (data != null ? new CreditCard(data) : null);
		}

		public void load(JSONObject data)
		{
			m_CardType = Utils.JSON.optString(data, "card_type", null);
			m_LastFour = Utils.JSON.optString(data, "last_4", null);
		}

		public String getCardType()
		{
			return m_CardType;
		}

		public String getLastFour()
		{
			return m_LastFour;
		}

		@Override
		public String toString()
		{
			// Both parts must be present: for example "Visa" and "1234" give "Visa ****1234"; if
			// either is missing the result is null rather than a partial label.
			if (m_CardType != null && m_LastFour != null)
				return String.format("%s ****%s", m_CardType, m_LastFour);
			return null;
		}
	}

	/**
	 * Loyalty record; the three counters read as 0 when their keys are absent.
	 */
	public static class LoyaltyData
	{
		protected String m_Uuid;
		protected String m_UserUuid;
		protected String m_LoyaltyId;
		protected String m_WalkUpCode;
		protected int m_Rank;
		protected int m_RedeemableYards;
		protected int m_TotalYards;

		public LoyaltyData()
		{

		}

		public LoyaltyData(JSONObject data)
		{
			load(data);
		}

		public static LoyaltyData fromJSON(JSONObject data)
		{
			return (data != null ? new LoyaltyData(data) : null);
		}

		public void load(JSONObject data)
		{
			m_Uuid = Utils.JSON.optString(data, "uuid", null);
			m_UserUuid = Utils.JSON.optString(data, "user_uuid", null);
			m_LoyaltyId = Utils.JSON.optString(data, "loyalty_id", null);
			m_WalkUpCode = Utils.JSON.optString(data, "walk_up_code", null);
			m_Rank = Utils.JSON.optInt(data, "current_rank", 0);
			m_RedeemableYards = Utils.JSON.optInt(data, "redeemable_yards", 0);
			m_TotalYards = Utils.JSON.optInt(data, "total_yards", 0);
		}

		public String getUuid()
		{
			return m_Uuid;
		}

		public String getUserUuid()
		{
			return m_UserUuid;
		}

		public String getLoyaltyId()
		{
			return m_LoyaltyId;
		}

		public String getWalkUpCode()
		{
			return m_WalkUpCode;
		}

		public int getRank()
		{
			return m_Rank;
		}

		public int getRedeemableYards()
		{
			return m_RedeemableYards;
		}

		public int getTotalYards()
		{
			return m_TotalYards;
		}
	}

	/**
	 * Status codes 1 to 4 used by login; 0 is the state clear() sets directly.
	 */
	public static class Status extends DataActivity.Status
	{
		public static final int Loading = 1;
		public static final int Succeeded = 2;
		public static final int LoginFailed = 3;
		public static final int ValidationFailed = 4;
	}

	/**
	 * No-op defaults, so a subclass overrides only the change events it cares about; they are
	 * invoked by method name through notifyListenersOnUiThread.
	 */
	public static class Listener extends DataActivity.Listener
	{
		public void onCreditCardChanged() { }
		public void onProfileInfoChanged() { }
	}

	String TAG = this.getClass().getSimpleName();
	/**
	 * Set by initInstance and read through getInstance; registerGCMRegId reaches the auth provider
	 * through it.
	 */
	protected static User g_Instance = null;

	protected OAuth m_AppAuthProvider;
	protected OAuth m_UserAuthProvider;
	protected String m_UserUUID;
	protected CreditCard m_CreditCard;
	protected ProfileInfo m_ProfileInfo;
	protected String m_GcmRegId;

	
	/**
	 * Holds either the validation StringRequest or a LoginRequest. didValidateUserAuth casts it
	 * back to StringRequest, so only the validation path may leave a StringRequest here.
	 */
	protected JsonRequest<?> m_UserAuthRequest;
	protected Http.JsonRequest m_CreditCardRequest;
	protected Http.JsonRequest m_ProfileInfoRequest;
	protected Http.StatusRequest m_RegisterGcmRegIdRequest;
	
	protected User(Context context)
	{
		super(context);
	}
	
	@Override
	protected Class<Listener> getListenerClass()
	{
		return Listener.class;
	}

	public String getRetrieveUrl()
	{
		Environments.Environment environment = Environments.getInstance().getEnvironment();
		if (environment != null)
			return String.format("%sapi/users/%s.json", environment.getUserHost(), getUserUUID());
		return null;
	}

	public String getLinkUrl()
	{
		Environments.Environment environment = Environments.getInstance().getEnvironment();
		// The format string has one placeholder, so String.format ignores the UUID argument; the
		// same holds for getLinkInfoUrl and getPointsInfoUrl.
		if (environment != null)
			return String.format("%sapi/loyalty_users.json", environment.getSecureLoyaltyHost(), getUserUUID());
		return null;
	}

	public String getLinkInfoUrl()
	{
		Environments.Environment environment = Environments.getInstance().getEnvironment();
		if (environment != null)
			return String.format("%sapi/loyalty_users.json", environment.getLoyaltyHost(), getUserUUID());
		return null;
	}

    public String getPointsInfoUrl()
    {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        if (environment != null)
            return String.format("%sapi/points.json", environment.getLoyaltyHost(), getUserUUID());
        return null;
    }

    public String getAttendUrl()
    {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        if (environment != null)
            return String.format("%sapi/points/attend.json", environment.getLoyaltyHost());
        return null;
    }

	public String getUpdateUrl()
	{
		Environments.Environment environment = Environments.getInstance().getEnvironment();
		if (environment != null)
			return String.format("%sapi/users/%s.json", environment.getUserHost(), getUserUUID());
		return null;
	}

	public String getFeedbackUrl()
	{
		Environments.Environment environment = Environments.getInstance().getEnvironment();
		if (environment != null)
			return String.format("%sapi/users/%s/feedback.json", environment.getUserHost(), getUserUUID());
		return null;
	}

	public String getReportSeatUrl()
	{
		Environments.Environment environment = Environments.getInstance().getEnvironment();
		if (environment != null)
			return String.format("%sapi/users/%s/seat.json", environment.getUserHost(), getUserUUID());
		return null;
	}

	/**
	 * True only when an environment exists and has a user host, consumer key and consumer secret.
	 */
	public boolean canLogin()
	{
		Environments.Environment environment = Environments.getInstance().getEnvironment();

		if (environment != null)
		{
			if (environment.getUserHost() == null)
				return false;
			if (environment.getOAuthConsumerKey() == null)
				return false;
			if (environment.getOAuthConsumerSecret() == null)
				return false;
		}
		else
			return false;

		return true;
	}
	
	/**
	 * Does nothing, and leaves the status unchanged, when there is no environment or it lacks the
	 * consumer key or secret.
	 */
	public void login()
	{
		Environments.Environment environment = Environments.getInstance().getEnvironment();
		
		if (environment != null)
		{
			String consumerKey = environment.getOAuthConsumerKey();
			String consumerSecret = environment.getOAuthConsumerSecret();
			m_AppAuthProvider = (consumerKey != null && consumerSecret != null ? new OAuth(consumerKey, consumerSecret) : null);

			if (m_AppAuthProvider != null)
			{
				String oauthToken = Settings.getInstance().getUserToken();
				String oauthSecret = Settings.getInstance().getUserSecret();
				String userUuid = Settings.getInstance().getUserUUID();

				// Cancels an earlier auth request so that only one completion handler can run at a
				// time.
				if (m_UserAuthRequest != null)
					m_UserAuthRequest.cancel();

				setStatus(User.Status.Loading);


				// All three stored values are needed to take the validation path; if any is
				// missing, a fresh token is requested instead.
				if (oauthToken != null && oauthSecret != null && userUuid != null)
				{
					OAuth userAuth = new OAuth(m_AppAuthProvider, oauthToken, oauthSecret);
					String url = String.format("%sapi/v2/access_tokens/validate", environment.getUserHost());
					// No error listener is passed here; didValidateUserAuth judges the outcome
					// from the response code alone.
					Http.StringRequest jsonRequest = new Http.StringRequest(url, userAuth, new Response.Listener<Http.StringQueryResponse>()
					{
						@Override
						public void onResponse(Http.StringQueryResponse response)
						{
							didValidateUserAuth(response);
						}
					});
					// The stored UUID travels on the request and is adopted only after validation
					// succeeds.
					jsonRequest.setClientData(userUuid);
					m_UserAuthRequest = jsonRequest;
				}
				else
				{
					String url = String.format("%sapi/v2/access_tokens.json", environment.getSecureUserHost());
					// The body holds only the device GUID from getDeviceUUID, sent to the secure
					// user host.
					String postData = String.format("{\"device_guid\":\"%s\"}", getDeviceUUID());
					m_UserAuthRequest = new LoginRequest(url, postData, m_AppAuthProvider,
							new Response.Listener<LoginResponse>()
					{
						@Override
						public void onResponse(LoginResponse response)
						{
							didLoadUserAuth(response);
						}
					},
					new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							didLoadUserAuth(error);
						}
					});
				}
				
				Requests.getInstance().getQueue().add(m_UserAuthRequest);
			}
		}
	}
	
	/**
	 * Takes either a LoginResponse or a VolleyError, so one handler covers both listeners.
	 */
	protected void didLoadUserAuth(Object object)
	{
		m_UserAuthRequest = null;
		int responseCode = -1;
		
		if (object != null)
		{
			if (object instanceof LoginResponse) {
				LoginResponse user = (LoginResponse) object;
				responseCode = user.getResponseCode();
				JSONObject userObj = user.getObject();

				if (userObj != null) {
					String oauthToken = userObj.optString("oauth_token", null);
					String oauthTokenSecret = userObj.optString("oauth_token_secret", null);
					String userUuid = userObj.optString("user_uuid", null);

					// The provider, UUID and stored credentials are set only when all three fields
					// are present. A partial body leaves them as they were.
					if (oauthToken != null && oauthTokenSecret != null && userUuid != null) {
						m_UserAuthProvider = new OAuth(m_AppAuthProvider, oauthToken, oauthTokenSecret);
						m_UserUUID = userUuid;
						//save to data store
						Settings.getInstance().setUserTokenSecret(oauthToken, oauthTokenSecret);
						Settings.getInstance().setUserUUID(userUuid);
					}
				}
			}
			else if (object instanceof VolleyError)
			{
				VolleyError error = (VolleyError)object;
				if (error.networkResponse != null)
					responseCode = error.networkResponse.statusCode;
			}
		}

		// The status depends on whether any user provider is set, not on this response's code
		// alone.
		int status = (m_UserAuthProvider != null ? User.Status.Succeeded : User.Status.LoginFailed);

		setStatus(status);

		// responseCode stays -1 when the error had no network response or the object was null.
		if (status == User.Status.LoginFailed)
			Analytics.getInstance().send(Analytics.Categories.USER, Analytics.Actions.USER_AUTHORIZATION_FAILED,
					new Analytics.Property[]{new Analytics.Property(Analytics.Properties.USER_RESPONSE_CODE, responseCode)});

		// Runs even on failure; the load methods check for credentials themselves, and push
		// registration requires Succeeded.
		postLoginInit();
	}

	protected void didValidateUserAuth(Http.StringQueryResponse response)
	{
		// Only an exact 200 counts as valid; any other code, including other 2xx codes, leaves the
		// provider unchanged and sends an analytics event.
		if (response.getResponseCode() == 200)
		{
			Http.StringRequest jsonRequest = (Http.StringRequest)m_UserAuthRequest;
			// Reuses the OAuth built from the stored token rather than building a new one.
			m_UserAuthProvider = jsonRequest.getOAuth(); //use the oauth built from the stored user token
			m_UserUUID = (String)jsonRequest.getClientData();
		}
		else
			Analytics.getInstance().send(Analytics.Categories.USER, Analytics.Actions.USER_VERIFICATION_FAILED,
					new Analytics.Property[]{new Analytics.Property(Analytics.Properties.USER_RESPONSE_CODE, response.getResponseCode())});

		m_UserAuthRequest = null;
		// A failed check reports ValidationFailed, distinct from LoginFailed on the token path;
		// the stored credentials in Settings are left as they are.
		int status = (m_UserAuthProvider != null ? User.Status.Succeeded : User.Status.ValidationFailed);
		
		setStatus(status);
		postLoginInit();
	}

	/**
	 * registerGCMRegId comes after the status is set by the caller, because it proceeds only when
	 * the status is Succeeded.
	 */
	private void postLoginInit()
	{
		//load the credit card
		loadCreditCard();
		loadProfileInfo();
		registerGCMRegId();
	}
	
	/**
	 * clear() resets m_Status directly without notifying, so logout compares before and after and
	 * sends onStatusChanged only if the value changed.
	 */
	public void logout()
	{
		int oldStatus = m_Status;
		clear();
		if (m_Status != oldStatus)
			notifyListeners("onStatusChanged");
	}
	
	/**
	 * Cancels the pending auth, card and profile requests, then drops the providers and the UUID.
	 * Push registration and the GCM id are left untouched.
	 */
	@Override
	public void clear()
	{
		if (m_UserAuthRequest != null)
		{
			m_UserAuthRequest.cancel();
			m_UserAuthRequest = null;
		}

		m_AppAuthProvider = null;
		m_UserAuthProvider = null;
		m_UserUUID = null;
		
		//also clear the credit card
		clearCreditCard();
		//clear profile info
		clearProfileInfo();

		m_Status = 0;
	}
	
	public boolean isLoggedIn()
	{
		return (m_UserAuthProvider != null);
	}

	/**
	 * Builds a name-based UUID from the bytes of ANDROID_ID, so the same id always gives the same
	 * value. Any exception, such as a null id or no MainActivity instance, is logged and yields an
	 * empty string.
	 */
	public static String getDeviceUUID()
	{
		String uuid = "";
		try
		{
			final String androidId = android.provider.Settings.Secure.getString(MainActivity.getInstance().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
		}
		catch (Exception e)
		{
			//shouldn't cause the app to crash
			CyneTorLog.d("User", "UUID.nameUUIDFromBytes failed: " + e.toString());
		}
		return uuid;
	}

	/**
	 * Card loading needs both the user provider and the UUID.
	 */
	protected boolean canLoadCreditCard()
	{
		return (m_UserAuthProvider != null && m_UserUUID != null);
	}
	
	/******Credit Card Management******/
	protected void loadCreditCard()
	{
		// Three guards apply: a card is already cached, a request is pending, or credentials are
		// missing. So calling this twice in a row sends one request.
		if (m_CreditCard == null && m_CreditCardRequest == null && canLoadCreditCard())
		{
			// The environment is used without a null check here, unlike in the URL getters.
			String url = String.format("%sapi/users/%s/payment_methods.json", 
					Environments.getInstance().getEnvironment().getUserHost(), m_UserUUID);
			m_CreditCardRequest = new Http.JsonRequest(url, m_UserAuthProvider, new Response.Listener<Http.ObjectQueryResponse>() {
				@Override
				public void onResponse(Http.ObjectQueryResponse response) {
					didLoadCreditCard(response);
				}
			});
			Requests.getInstance().getQueue().add(m_CreditCardRequest);
		}
	}
	
	/**
	 * Listeners hear only when the card goes from absent to present or back. Replacing one card
	 * with another sends no event.
	 */
	protected void didLoadCreditCard(Http.ObjectQueryResponse response)
	{
		m_CreditCardRequest = null;
		boolean valid1 = (m_CreditCard != null);
		m_CreditCard = CreditCard.fromJSON(response.getObject());
		boolean valid2 = (m_CreditCard != null);
		//only notify if valid changes
		if (valid1 != valid2)
		{
			notifyListenersOnUiThread("onCreditCardChanged");
		}
	}
	
	protected void clearCreditCard()
	{
		if (m_CreditCardRequest != null)
		{
			m_CreditCardRequest.cancel();
			m_CreditCardRequest = null;
		}
		m_CreditCard = null;
	}
	
	/**
	 * Forgets first so the guards in loadCreditCard let a new request through. If a card was
	 * cached, listeners see it disappear and then reappear when the load succeeds.
	 */
	public void refreshCreditCard()
	{
		if (canLoadCreditCard())
		{
			forgetCreditCard();
			loadCreditCard();
		}
	}

	/**
	 * Notifies only when a card was cached, since clearCreditCard always leaves it null.
	 */
	public void forgetCreditCard()
	{
		boolean valid1 = (m_CreditCard != null);
		clearCreditCard();
		boolean valid2 = (m_CreditCard != null);
		//only notify if valid changes
		if (valid1 != valid2)
		{
			notifyListenersOnUiThread("onCreditCardChanged");
		}
	}



	/******Profile Info Management******/
	protected boolean canLoadProfileInfo()
	{
		return (m_UserAuthProvider != null && m_UserUUID != null);
	}

	protected void loadProfileInfo()
	{
		// The same three guards as loadCreditCard; the address comes from getRetrieveUrl.
		if (m_ProfileInfo == null && m_ProfileInfoRequest == null && canLoadProfileInfo())
		{
			m_ProfileInfoRequest = new Http.JsonRequest(getRetrieveUrl(), m_UserAuthProvider,
					new Response.Listener<Http.ObjectQueryResponse>()
			{
				@Override
				public void onResponse(Http.ObjectQueryResponse response)
				{
					didLoadProfileInfo(response);
				}
			});
			Requests.getInstance().getQueue().add(m_ProfileInfoRequest);
		}
	}

	protected void didLoadProfileInfo(Http.ObjectQueryResponse response)
	{
		m_ProfileInfoRequest = null;
		boolean valid1 = (m_ProfileInfo != null);
		// A response with no object sets the profile to null.
		m_ProfileInfo = ProfileInfo.create(response.getObject());
		boolean valid2 = (m_ProfileInfo != null);
		//only notify if valid changes
		if (valid1 != valid2)
		{
			notifyListenersOnUiThread("onProfileInfoChanged");
		}
	}
	
	protected void clearProfileInfo()
	{
		if (m_ProfileInfoRequest != null)
		{
			m_ProfileInfoRequest.cancel();
			m_ProfileInfoRequest = null;
		}
		m_ProfileInfo = null;
	}

	/**
	 * Unlike refreshCreditCard, clearing here sends no event. If the reload then returns no
	 * object, the profile is gone without listeners being told.
	 */
	public void refreshProfileInfo()
	{
		if (canLoadProfileInfo())
		{
			clearProfileInfo();
			loadProfileInfo();
		}
	}

	/**
	 * Always notifies, even when the value is unchanged. A load already in flight still completes
	 * and replaces this value.
	 */
	public void setProfileInfo(ProfileInfo profilInfo)
	{
		m_ProfileInfo = profilInfo;
		notifyListenersOnUiThread("onProfileInfoChanged");
	}

	/******GCM Management******/
	private void registerGCMRegId()
	{
		// Needs a registration id, no pending request and status Succeeded. A call made before
		// login is skipped until postLoginInit runs it again.
		if (m_GcmRegId != null && m_RegisterGcmRegIdRequest == null && this.m_Status == User.Status.Succeeded)
		{
			String url = String.format("%sapi/devices/%s.json",
					Environments.getInstance().getEnvironment().getSecureUserHost(), User.getDeviceUUID());
			String body = String.format("{\"gcm\":\"%s\"}", m_GcmRegId);
			// The provider is taken from the singleton rather than from this object; the two match
			// when this is the registered instance.
			m_RegisterGcmRegIdRequest = new Http.StatusRequest(Request.Method.PUT, url, body, User.getInstance().getUserAuthProvider(),
					new Response.Listener<Integer>()
			{
				@Override
				public void onResponse(Integer response)
				{
					didRegisteredGcmRegId(response);
				}
			});

			Requests.getInstance().getQueue().add(m_RegisterGcmRegIdRequest);
		}
	}
	
	/**
	 * The status code is ignored; clearing the field lets a later setGCMRegId or login register
	 * again.
	 */
	private void didRegisteredGcmRegId(Integer statusCode)
	{
		m_RegisterGcmRegIdRequest = null;
	}

	public String getGCMRegId()
	{
		return m_GcmRegId;
	}

	/**
	 * Stores the id and tries to register at once; registration happens only if the user is
	 * already logged in.
	 */
	public void setGCMRegId(String regId)
	{
		m_GcmRegId = regId;
		registerGCMRegId();
	}

	public OAuth getAppAuthProvider()
	{
		return m_AppAuthProvider;
	}

	public OAuth getUserAuthProvider()
	{
		return m_UserAuthProvider;
	}
	
	public String getUserUUID()
	{
		return m_UserUUID;
	}

	/**
	 * Returns null when not logged in.
	 */
	public String getUserToken()
	{
		return (m_UserAuthProvider != null ? m_UserAuthProvider.getToken() : null);
	}
	
	public CreditCard getCreditCard()
	{
		return m_CreditCard;
	}

	public ProfileInfo getProfileInfo()
	{
		return m_ProfileInfo;
	}

	/**
	 * Replaces any earlier instance without clearing it or cancelling its requests.
	 */
	public static User initInstance(Context context)
	{
		g_Instance = new User(context);
		return g_Instance;
	}
	
	public static void clearInstance()
	{
		g_Instance = null;
	}
	
	public static User getInstance()
	{
		return g_Instance;
	}

}
