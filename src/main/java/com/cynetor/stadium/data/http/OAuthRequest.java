/*
 * Base for Volley requests whose parsed result goes to one success listener and which may carry an
 * OAuth signature. When a signer is supplied, getHeaders signs the request's verb, URL and body
 * parameters and adds the result as an Authorization header; without one, the headers pass through
 * unchanged. Subclasses turn the raw response into T with the static helpers. These decode the
 * bytes by the response charset before JSON parsing, and deliverResponse then hands T to the
 * listener.
 */
package com.cynetor.stadium.data.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OAuthRequest<T> extends Request<T>
{
    protected OAuth m_OAuth;
    private final Response.Listener<T> mListener;

    /**
     * Passes a null signer, so no Authorization header is added. The URL-only superclass
     * constructor leaves the method as DEPRECATED_GET_OR_POST, which getMethodString resolves from
     * the body.
     */
    public OAuthRequest( String url, Response.Listener<T> listener, Response.ErrorListener errorListener )
    {
        this(url, null, listener, errorListener);
    }

    public OAuthRequest( String url, OAuth sign, Response.Listener<T> listener, Response.ErrorListener errorListener )
    {
        super(url, errorListener);
        m_OAuth = sign;
        mListener = listener;
    }

    public OAuthRequest( int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener )
    {
        this(method, url, null, listener, errorListener);
    }

    public OAuthRequest( int method, String url, OAuth sign, Response.Listener<T> listener, Response.ErrorListener errorListener )
    {
        super(method, url, errorListener);
        m_OAuth = sign;
        mListener = listener;
    }

    /**
     * Parses a JSON object from a network response.
     * @param response The network response to be parsed.
     * @return The parsed JSON object.
     */
    protected static JSONObject parseResponseJsonObject( NetworkResponse response ) throws JSONException,UnsupportedEncodingException
    {
        // Goes through New Relic's instrumentation wrapper, which builds the object from the
        // decoded string; malformed text surfaces as JSONException.
        return JSONObjectInstrumentation.init(parseResponseString(response));
    }

    /**
     * Parses a JSON array from a network response.
     * @param response The network response to be parsed.
     * @return The parsed JSON array.
     */
    protected static JSONArray parseResponseJsonArray( NetworkResponse response ) throws JSONException,UnsupportedEncodingException
    {
        return JSONArrayInstrumentation.init(parseResponseString(response));
    }

    /**
     * Retrieves a response string from a network response.
     * Utilizes HttpHeaderParser.parseCharset for parsing headers.
     * @param response The network response.
     * @return The response.
     * @throws UnsupportedEncodingException
     */
    protected static String parseResponseString( NetworkResponse response ) throws UnsupportedEncodingException
    {
        String json;

        // The charset comes from the Content-Type header via Volley's parser, which supplies its
        // own default when none is named.
        json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        return json;
    }

    @Override
    protected void deliverResponse( T response )
    {
        mListener.onResponse(response);
    }

    @Override
    public Map<String,String> getHeaders() throws AuthFailureError
    {
        String authHeader = null;
        Map<String,String> headers;

        if ( m_OAuth != null )
        {
            try
            {
                // The signer gets the verb from getMethodString, the URL, a null third argument
                // and getParams(). A GeneralSecurityException from it becomes an AuthFailureError,
                // so the request fails instead of going out unsigned.
                authHeader = m_OAuth.getAuthorizationHeader(getMethodString(), getUrl(), null, getParams());
            }
            catch (GeneralSecurityException exc)
            {
                throw new AuthFailureError( );
            }
        }
        // The superclass map is copied into a new HashMap so the header can be added whatever map
        // type the superclass returns.
        headers = new HashMap<String,String>( super.getHeaders() );
        if ( authHeader != null )
        {
            headers.put("Authorization", authHeader);
        }
        return headers;
    }

    protected String getMethodString( )
    {
        switch ( getMethod( ) )
        {
            // A deprecated GET-or-POST request counts as POST only when it has a body. With no
            // body, or if reading the body throws, control falls through into the GET case.
            case Method.DEPRECATED_GET_OR_POST:
                try
                {
                    if ( getBody() != null )
                    {
                        return "POST";
                    }
                } catch ( AuthFailureError exc)
                {
                    // Do nothing;
                }
            case Method.GET:
                return "GET";
            case Method.POST:
                return "POST";
            case Method.PUT:
                return "PUT";
            case Method.DELETE:
                return "DELETE";
            case Method.TRACE:
                return "TRACE";
            case Method.OPTIONS:
                return "OPTIONS";
            case Method.PATCH:
                return "PATCH";
            case Method.HEAD:
                return "HEAD";
        }
        // Reached only for a method constant outside the listed cases.
        throw new IllegalStateException( "Unknown method type." );
    }
}
