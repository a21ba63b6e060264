/*
 * Adds OAuth signing to Volley's JSON-body request. getHeaders adds an Authorization header
 * whenever a provider was given, signing the method name, the URL and any form parameters. The
 * static parse helpers hand off to OAuthRequest, so subclasses decode bodies the same way
 * OAuthRequest does.
 */
package com.cynetor.stadium.data.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Volley JSON-body request that signs itself with OAuth when given one, as OAuthRequest does.
 * Subclasses supply parseNetworkResponse.
 */
public abstract class OAuthJsonRequest<T> extends JsonRequest<T>
{
    /**
     * Null means unsigned; it is set only by the constructor.
     */
    protected OAuth m_OAuth;

    public OAuthJsonRequest( int method, String url, String requestBody, OAuth sign, Response.Listener<T> listener, Response.ErrorListener errorListener )
    {
        super( method, url, requestBody, listener, errorListener );
        m_OAuth = sign;
    }

    public OAuthJsonRequest( int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener )
    {
        this( method, url, requestBody, null, listener, errorListener );
    }

    public OAuth getOAuth( )
    {
        return m_OAuth;
    }

    protected static String parseResponseString( NetworkResponse response ) throws UnsupportedEncodingException
    {
        return OAuthRequest.parseResponseString( response );
    }

    protected static JSONObject parseResponseJsonObject( NetworkResponse response ) throws JSONException, UnsupportedEncodingException
    {
        return OAuthRequest.parseResponseJsonObject( response );
    }

    protected static JSONArray parseResponseJsonArray( NetworkResponse response ) throws JSONException, UnsupportedEncodingException
    {
        return OAuthRequest.parseResponseJsonArray( response );
    }

    @Override
    public Map<String,String> getHeaders( ) throws AuthFailureError
    {
        // Copied into a new map so the Authorization entry can be added without changing the map
        // that super returns.
        Map<String,String> headers = new HashMap<String,String>( super.getHeaders() );
        if ( m_OAuth != null )
        {
            try
            {
                // The body is passed as null, so a JSON body is never part of the signature.
                // getParams supplies any form parameters, and a null result is skipped by the
                // signer.
                headers.put( "Authorization", m_OAuth.getAuthorizationHeader( getMethodString(), getUrl(), null, getParams() ) );
            }
            catch ( GeneralSecurityException exc )
            {
                // A signing failure, such as HmacSHA1 being unavailable, is reported as Volley's
                // AuthFailureError without its cause.
                throw new AuthFailureError( );
            }
        }
        return headers;
    }

    protected String getMethodString( )
    {
        switch ( getMethod() )
        {
            case Method.DEPRECATED_GET_OR_POST:
                // The combined constant is signed as POST when there is a body and as GET
                // otherwise.
                return getBody() != null ? "POST" : "GET";
            case Method.GET: return "GET";
            case Method.POST: return "POST";
            case Method.PUT: return "PUT";
            case Method.DELETE: return "DELETE";
            case Method.HEAD: return "HEAD";
            case Method.OPTIONS: return "OPTIONS";
            case Method.TRACE: return "TRACE";
            case Method.PATCH: return "PATCH";
        }
        // Reached only for a method code outside the cases above.
        throw new IllegalStateException( "Unknown method type." );
    }
}
