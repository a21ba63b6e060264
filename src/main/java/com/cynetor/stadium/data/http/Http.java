package com.cynetor.stadium.data.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Volley requests whose handler always gets an answer: there is no error listener, and a failed
 * request (an HTTP error, a timeout, no connection) is delivered as a response carrying its code,
 * NoResponse when no HTTP answer came at all. Each signs with OAuth when given one.
 */
public class Http
{
    /**
     * The response code of a request that got no HTTP answer (timeout, no connection).
     */
    public static final int NoResponse = -1;

    protected static int responseCode( VolleyError error )
    {
        return ( error != null && error.networkResponse != null ) ? error.networkResponse.statusCode : NoResponse;
    }

    /**
     * The body as text, or null when there is none.
     */
    protected static String bodyString( NetworkResponse response )
    {
        try
        {
            return ( response != null && response.data != null ) ? OAuthRequest.parseResponseString( response ) : null;
        }
        catch ( UnsupportedEncodingException e )
        {
            return null;
        }
    }

    public static class ObjectQueryResponse
    {
        protected JsonRequest m_Request;
        protected int m_ResponseCode;
        protected JSONObject m_Object;
        protected JSONArray m_List;

        /**
         * A body that is a JSON object fills getObject, one that is an array fills getList; anything
         * else leaves both null.
         */
        public ObjectQueryResponse( JsonRequest request, int responseCode, String body )
        {
            m_Request = request;
            m_ResponseCode = responseCode;
            String text = ( body != null ) ? body.trim() : "";
            try
            {
                if ( text.startsWith( "{" ) )
                {
                    m_Object = JSONObjectInstrumentation.init( text );
                }
                else if ( text.startsWith( "[" ) )
                {
                    m_List = JSONArrayInstrumentation.init( text );
                }
            }
            catch ( Exception e )
            {
            }
        }

        public JsonRequest getRequest( ) { return m_Request; }
        public int getResponseCode( ) { return m_ResponseCode; }
        public JSONObject getObject( ) { return m_Object; }
        public JSONArray getList( ) { return m_List; }
    }

    /**
     * A request answered with JSON. Without a body it is a GET; given a body and no method, a POST.
     * Error bodies are not parsed: a failure carries only its code.
     */
    public static class JsonRequest extends OAuthRequest<ObjectQueryResponse>
    {
        protected String m_Body;
        protected Object m_ClientData;

        public JsonRequest( String url, OAuth sign, Response.Listener<ObjectQueryResponse> listener )
        {
            this( Method.GET, url, null, sign, listener );
        }

        public JsonRequest( String url, int method, OAuth sign, Response.Listener<ObjectQueryResponse> listener )
        {
            this( method, url, null, sign, listener );
        }

        public JsonRequest( String url, String body, OAuth sign, Response.Listener<ObjectQueryResponse> listener )
        {
            this( ( body != null ) ? Method.POST : Method.GET, url, body, sign, listener );
        }

        public JsonRequest( int method, String url, String body, OAuth sign, Response.Listener<ObjectQueryResponse> listener )
        {
            super( method, url, sign, listener, null );
            m_Body = body;
        }

        public Object getClientData( ) { return m_ClientData; }
        public void setClientData( Object clientData ) { m_ClientData = clientData; }

        @Override
        public String getBodyContentType( )
        {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody( )
        {
            try
            {
                return ( m_Body != null ) ? m_Body.getBytes( "utf-8" ) : null;
            }
            catch ( UnsupportedEncodingException e )
            {
                return null;
            }
        }

        @Override
        protected Response<ObjectQueryResponse> parseNetworkResponse( NetworkResponse response )
        {
            return Response.success( new ObjectQueryResponse( this, response.statusCode, bodyString( response ) ),
                    HttpHeaderParser.parseCacheHeaders( response ) );
        }

        @Override
        public void deliverError( VolleyError error )
        {
            deliverResponse( new ObjectQueryResponse( this, responseCode( error ), null ) );
        }
    }

    public static class StringQueryResponse
    {
        protected int m_ResponseCode;
        protected String m_String;

        public StringQueryResponse( int responseCode, String string )
        {
            m_ResponseCode = responseCode;
            m_String = string;
        }

        public int getResponseCode( ) { return m_ResponseCode; }
        public String getString( ) { return m_String; }
    }

    /**
     * A request answered with text (an error's body included). A GET, or a POST when given a body.
     */
    public static class StringRequest extends OAuthJsonRequest<StringQueryResponse>
    {
        protected Object m_ClientData;

        public StringRequest( String url, OAuth sign, Response.Listener<StringQueryResponse> listener )
        {
            this( url, null, sign, listener );
        }

        public StringRequest( String url, String body, OAuth sign, Response.Listener<StringQueryResponse> listener )
        {
            super( ( body != null ) ? Method.POST : Method.GET, url, body, sign, listener, null );
        }

        public Object getClientData( ) { return m_ClientData; }
        public void setClientData( Object clientData ) { m_ClientData = clientData; }

        @Override
        protected Response<StringQueryResponse> parseNetworkResponse( NetworkResponse response )
        {
            return Response.success( new StringQueryResponse( response.statusCode, bodyString( response ) ),
                    HttpHeaderParser.parseCacheHeaders( response ) );
        }

        @Override
        public void deliverError( VolleyError error )
        {
            deliverResponse( new StringQueryResponse( responseCode( error ), bodyString( error != null ? error.networkResponse : null ) ) );
        }
    }

    /**
     * A request whose handler gets only the response code. A POST when given a body.
     */
    public static class StatusRequest extends OAuthRequest<Integer>
    {
        protected String m_Body;

        public StatusRequest( String url, String body, OAuth sign, Response.Listener<Integer> listener )
        {
            this( ( body != null ) ? Method.POST : Method.GET, url, body, sign, listener );
        }

        public StatusRequest( int method, String url, String body, OAuth sign, Response.Listener<Integer> listener )
        {
            super( method, url, sign, listener, null );
            m_Body = body;
        }

        @Override
        public String getBodyContentType( )
        {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody( )
        {
            try
            {
                return ( m_Body != null ) ? m_Body.getBytes( "utf-8" ) : null;
            }
            catch ( UnsupportedEncodingException e )
            {
                return null;
            }
        }

        @Override
        protected Response<Integer> parseNetworkResponse( NetworkResponse response )
        {
            return Response.success( Integer.valueOf( response.statusCode ), HttpHeaderParser.parseCacheHeaders( response ) );
        }

        @Override
        public void deliverError( VolleyError error )
        {
            deliverResponse( Integer.valueOf( responseCode( error ) ) );
        }
    }
}
