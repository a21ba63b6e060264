/*
 * Fetches a JSON object by GET and signs it through OAuthJsonRequest when it is given a provider.
 * The body is parsed into a JSONObject for the listener; a body that does not parse becomes a
 * ParseError, which goes to the error listener.
 */
package com.cynetor.stadium.data.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

/**
 * A GET for a JSON object, signed when given an OAuth provider.
 */
public class OAuthJsonObjectRequest extends OAuthJsonRequest<JSONObject>
{
    public OAuthJsonObjectRequest( String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener )
    {
        // A null provider sends the request unsigned.
        this( url, null, listener, errorListener );
    }

    public OAuthJsonObjectRequest( String url, OAuth sign, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener )
    {
        super( Method.GET, url, null, sign, listener, errorListener );
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse( NetworkResponse response )
    {
        try
        {
            // The cache entry built from the response headers lets Volley cache the parsed object.
            return Response.success( parseResponseJsonObject( response ), HttpHeaderParser.parseCacheHeaders( response ) );
        }
        catch ( Exception e )
        {
            return Response.error( new ParseError( e ) );
        }
    }
}
