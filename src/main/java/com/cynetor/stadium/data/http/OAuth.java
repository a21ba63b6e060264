/*
 * Signs requests with OAuth 1.0 HMAC-SHA1 and returns the Authorization header text.
 * getAuthorizationHeader collects the protocol parameters, the URL's query parameters and any form
 * parameters, encodes and sorts them, and builds the signature base string from the method, the
 * normalized base URL and that parameter string. It signs the base string with the consumer and
 * token secrets and appends the signature to the header's parameters. An app provider is built
 * from a key and secret; a user provider copies those from an app provider and adds a token pair.
 */
package com.cynetor.stadium.data.http;

import android.net.Uri;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 signer (HMAC-SHA1). The app provider holds only the consumer key and secret; a user
 * provider adds the access token and its secret that login returned.
 */
public class OAuth
{
    /**
     * Shared by all instances and calls; it supplies the random half of every nonce.
     */
    private static final SecureRandom g_Random = new SecureRandom();

    protected String m_ConsumerKey;
    protected String m_ConsumerSecret;
    /**
     * Null for an app provider: then no oauth_token is sent and the signing key ends in a bare
     * '&'.
     */
    protected String m_Token;
    protected String m_TokenSecret;

    public OAuth( String consumerKey, String consumerSecret )
    {
        m_ConsumerKey = consumerKey;
        m_ConsumerSecret = consumerSecret;
    }

    /**
     * app must not be null; its consumer key and secret are copied into this provider's own
     * fields.
     */
    public OAuth( OAuth app, String token, String tokenSecret )
    {
        this( app.m_ConsumerKey, app.m_ConsumerSecret );
        m_Token = token;
        m_TokenSecret = tokenSecret;
    }

    public String getToken( )
    {
        return m_Token;
    }

    /**
     * Builds the Authorization header value. The signature base holds the method, the URL without
     * its query, and every oauth, query and form parameter; a JSON body is not part of an OAuth 1.0
     * signature, so body is not signed.
     */
    public String getAuthorizationHeader( String method, String url, String body, Map<String,String> params ) throws GeneralSecurityException
    {
        // Kept in insertion order, which is the order the header lists them, with oauth_signature
        // added last.
        List<String[]> oauthParams = new ArrayList<String[]>();
        oauthParams.add( new String[] { "oauth_consumer_key", m_ConsumerKey } );
        // Hex of a random long followed by hex of nanoTime.
        oauthParams.add( new String[] { "oauth_nonce", Long.toHexString( g_Random.nextLong() ) + Long.toHexString( System.nanoTime() ) } );
        oauthParams.add( new String[] { "oauth_signature_method", "HMAC-SHA1" } );
        // Whole seconds since the epoch.
        oauthParams.add( new String[] { "oauth_timestamp", Long.toString( System.currentTimeMillis() / 1000 ) } );
        if ( m_Token != null )
        {
            oauthParams.add( new String[] { "oauth_token", m_Token } );
        }
        oauthParams.add( new String[] { "oauth_version", "1.0" } );

        // Every parameter, encoded, then sorted by name and value
        List<String> pairs = new ArrayList<String>();
        // Names and values are encoded before joining, so the sort below works on encoded text.
        for ( String[] p : oauthParams )
        {
            pairs.add( encode( p[0] ) + "=" + encode( p[1] ) );
        }
        Uri uri = Uri.parse( url );
        // Names and values come back decoded and are encoded again here; a repeated name gives one
        // pair per value, so "?a=1&a=2" adds "a=1" and "a=2".
        for ( String name : uri.getQueryParameterNames() )
        {
            for ( String value : uri.getQueryParameters( name ) )
            {
                pairs.add( encode( name ) + "=" + encode( value ) );
            }
        }
        if ( params != null )
        {
            for ( Map.Entry<String,String> e : params.entrySet() )
            {
                pairs.add( encode( e.getKey() ) + "=" + encode( e.getValue() ) );
            }
        }
        Collections.sort( pairs, new Comparator<String>()
        {
            @Override
            public int compare( String a, String b )
            {
                // Sorts by name first and by value only on a tie. For example "a=2" sorts before
                // "a-=1" because name "a" precedes "a-", while whole-string order would put "a-=1"
                // first since '-' is below '='. Encoded names hold no raw '=', so indexOf finds
                // the separator.
                int ia = a.indexOf( '=' );
                int ib = b.indexOf( '=' );
                int c = a.substring( 0, ia ).compareTo( b.substring( 0, ib ) );
                return c != 0 ? c : a.substring( ia + 1 ).compareTo( b.substring( ib + 1 ) );
            }
        } );
        StringBuilder normalized = new StringBuilder();
        for ( String pair : pairs )
        {
            if ( normalized.length() > 0 )
            {
                normalized.append( '&' );
            }
            normalized.append( pair );
        }

        // Base URL: lower-case scheme and host, the port only when it is not the default one
        String scheme = uri.getScheme().toLowerCase( Locale.US );
        int port = uri.getPort();
        boolean defaultPort = port == -1 || ( port == 80 && scheme.equals( "http" ) ) || ( port == 443 && scheme.equals( "https" ) );
        // The encoded path is used so escapes already in it are kept as they are rather than
        // decoded first.
        String path = uri.getEncodedPath();
        // An empty path becomes "/"; the query is left out because its parameters are already in
        // normalized.
        String baseUrl = scheme + "://" + uri.getHost().toLowerCase( Locale.US ) + ( defaultPort ? "" : ":" + port ) + ( path != null && path.length() > 0 ? path : "/" );

        // The parameter string is encoded once more here, so its '=' and '&' appear as %3D and
        // %26.
        String baseString = method.toUpperCase( Locale.US ) + "&" + encode( baseUrl ) + "&" + encode( normalized.toString() );
        String key = encode( m_ConsumerSecret ) + "&" + encode( m_TokenSecret );

        Mac mac = Mac.getInstance( "HmacSHA1" );
        mac.init( new SecretKeySpec( utf8( key ), "HmacSHA1" ) );
        String signature = Base64.encodeToString( mac.doFinal( utf8( baseString ) ), Base64.NO_WRAP );
        // Added after signing, so the signature is in the header but not in its own base string.
        oauthParams.add( new String[] { "oauth_signature", signature } );

        StringBuilder header = new StringBuilder( "OAuth " );
        for ( int i = 0; i < oauthParams.size(); i++ )
        {
            if ( i > 0 )
            {
                header.append( ", " );
            }
            // Each parameter is written as name="value", both encoded, separated by ", ".
            header.append( encode( oauthParams.get( i )[0] ) ).append( "=\"" ).append( encode( oauthParams.get( i )[1] ) ).append( '"' );
        }
        return header.toString();
    }

    /**
     * RFC 3986 percent-encoding as OAuth 1.0 requires; null encodes as "".
     */
    protected static String encode( String s )
    {
        if ( s == null )
        {
            return "";
        }
        try
        {
            // URLEncoder does form encoding, which writes a space as '+', leaves '*' as it is and
            // escapes '~'; the replacements turn these into %20, %2A and '~'. For example "a b*~"
            // becomes "a+b*%7E" and then "a%20b%2A~".
            return URLEncoder.encode( s, "UTF-8" ).replace( "+", "%20" ).replace( "*", "%2A" ).replace( "%7E", "~" );
        }
        catch ( UnsupportedEncodingException e )
        {
            // The Java platform is required to support UTF-8, so this is not reached.
            throw new IllegalStateException( e );
        }
    }

    private static byte[] utf8( String s )
    {
        try
        {
            return s.getBytes( "UTF-8" );
        }
        catch ( UnsupportedEncodingException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
