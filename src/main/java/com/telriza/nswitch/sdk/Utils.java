/*
 * Static helpers for hashing, URL coding, date formatting, Android connectivity checks and
 * whitespace replacement, with no shared state between them. MD5 and SHA-1 return fixed-width
 * lowercase hex, while the FNV-1a variants return unsigned decimal strings. The URL and date
 * helpers return an empty string instead of null when input is missing. The two network methods
 * inspect only the active network reported by ConnectivityManager.
 */
package com.telriza.nswitch.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Utils {
	/**
	 * Hashes the platform-default encoding of the text and returns 32 lowercase hex characters.
	 */
	public static String md5( String utf8text )
	{
		String buff = null;
		
		if ( utf8text != null && utf8text.length() > 0 )
		{
			try {
				MessageDigest d = MessageDigest.getInstance( "MD5" );
				byte[] bytes = utf8text.getBytes();
				d.update( bytes, 0, bytes.length );
				// BigInteger drops leading zero bytes, so the %032x padding restores the full
				// width, e.g. a digest starting 0x00 still yields 32 characters.
				buff = String.format( "%032x", new BigInteger( 1, d.digest() ));
			} catch (NoSuchAlgorithmException e) {
				buff = utf8text.substring( 0, 32 );
			}
		}
		
		for ( ; buff.length() < 32; buff = "0" + buff );
		
		return buff;
	}
	
	/**
	 * Same approach as md5, but with SHA-1 and a width of 40 hex characters.
	 */
	public static String sha1( String utf8text )
	{
		String buff = null;
		
		if ( utf8text != null && utf8text.length() > 0 )
		{
			try {
				MessageDigest d = MessageDigest.getInstance( "SHA-1" );
				byte[] bytes = utf8text.getBytes();
				d.update( bytes, 0, bytes.length );
				buff = String.format( "%040x", new BigInteger( 1, d.digest() ));
			} catch (NoSuchAlgorithmException e) {
				buff = utf8text.substring( 0, 40 );
			}
		}
		
		for ( ; buff.length() < 40; buff = "0" + buff );
		
		return buff;
	}
	
	/**
	 * FNV-1a over UTF-16 chars rather than encoded bytes; the int multiply wraps modulo 2^32.
	 */
	public static String fnv32( String utf8text )
	{
		final int FNV32_INITIAL = 0x811c9dc5;
		int hval = FNV32_INITIAL;
		
		int len = utf8text.length();
		for ( int n = 0; n < len; n++ )
			hval = ( hval ^ utf8text.charAt( n )) * 0x01000193;
		
		long	C_BYTE4_MASK = 0xFFFFFFFFL;
		
		// Masking reinterprets the signed int as unsigned, e.g. -1 becomes 4294967295; empty input
		// returns the initial value 2166136261.
		return String.valueOf( hval & C_BYTE4_MASK );
	}
	
	public static String fnv64( String utf8text )
	{
		final long FNV64_INITIAL = 0xcbf29ce484222325L;
		long hval = FNV64_INITIAL;
		
		int len = utf8text.length();
		for ( int n = 0; n < len; n++ )
			hval = ( hval ^ utf8text.charAt( n )) * 0x100000001b3L;
		
		BigInteger bigV = BigInteger.valueOf( hval );
		
		// Adds 2^64 to a negative long to print it as unsigned, e.g. -1 becomes
		// 18446744073709551615.
		if (bigV.signum() < 0)
			bigV = bigV.add(BigInteger.ONE.shiftLeft(64));
		
		return bigV.toString();
	}
	
	/**
	 * Null or empty input, or an encoding failure, yields an empty string; spaces become "+".
	 */
	public static String encodeUrl( String url )
	{
		String value = "";
		if ( url != null && url.length() > 0 )
		{
			try {
				value = URLEncoder.encode( url, "UTF-8" );
			} catch (UnsupportedEncodingException e) {
				;
			}
		}
		return value;
	}
	
	/**
	 * Mirrors encodeUrl: null or empty input, or a decoding failure, returns an empty string.
	 */
	public static String decodeUrl( String url )
	{
		String value = "";
		if ( url != null && url.length() > 0 )
		{
			try {
				value = URLDecoder.decode( url, "UTF-8" );
			} catch (UnsupportedEncodingException e) {
				;
			}
		}
		return value;
	}
	
    /**
     * Formats the current time in the default time zone and locale; a null pattern returns an
     * empty string.
     */
    public static String getDateNow( String format )
    {
    	String now = "";
    	if ( format != null )
    	{
	        Calendar cal = Calendar.getInstance();
	        cal.setLenient( true );
	        Locale loc = Locale.getDefault();
	        SimpleDateFormat sdf = new SimpleDateFormat( format, loc );
	        now = sdf.format( cal.getTime() );
    	}
    	return now;    
    }
    
    /**
     * Only the active network is examined; any exception, including a missing active network,
     * leaves the result false.
     */
    public static boolean isNetworkConnected( Context context )
    {
    	boolean isConnected = false;
    	NetworkInfo iWifi = null, iMobile = null, iWimax = null;

		try
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			
			switch ( networkInfo.getType())
			{
			case ConnectivityManager.TYPE_MOBILE:
				iMobile = networkInfo;
			case ConnectivityManager.TYPE_WIFI:
				iWifi = networkInfo;
				iWimax = networkInfo;
				break;
			case ConnectivityManager.TYPE_WIMAX:
				iWimax = networkInfo;
				break;
			}
			
		} catch ( Exception e ) {}
		
		if ( iMobile != null )
			isConnected |= iMobile.isConnected();
		if ( iWifi != null )
			isConnected |= iWifi.isConnected();
		if ( iWimax != null )
			isConnected |= iWimax.isConnected();
		
		return isConnected;
    }
    
    public static String getNetworkStatus( Context context )
    {
    	String status = "unknown";
    	NetworkInfo iWifi = null, iMobile = null, iWimax = null;

		try
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			
			switch ( networkInfo.getType())
			{
			case ConnectivityManager.TYPE_MOBILE:
				iMobile = networkInfo;
				break;
			case ConnectivityManager.TYPE_WIFI:
				iWifi = networkInfo;
				iWimax = networkInfo;
				break;
			case ConnectivityManager.TYPE_WIMAX:
				iWimax = networkInfo;
				break;
			}
			
		} catch ( Exception e ) {}
		
		// Preference order is wifi, then wimax, then mobile; a wifi network sets both iWifi and
		// iWimax, so it reports "wifi".
		if ( iWifi != null && iWifi.isConnected())
			status = "wifi";
		else if ( iWimax != null && iWimax.isConnected())
			status = "wimax";
		else if ( iMobile != null && iMobile.isConnected())
			status = iMobile.getSubtypeName() != null ? iMobile.getSubtypeName() : "mobile";
		
		return status;
    }
    
	/**
	 * Trims first so edge whitespace is removed rather than replaced, then replaces each inner
	 * whitespace char singly, e.g. " a  b " becomes "a__b".
	 */
	public static String whiteToUnderbar( String value )
	{
		if ( value != null && value.length() > 0 )
			value = value.trim().replaceAll( "[\\p{Space}\\t\\n\\r]", "_" );
		return value;
	}
}
