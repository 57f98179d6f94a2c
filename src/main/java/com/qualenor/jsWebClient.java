/*
 * Handles navigation for the game's WebView: file URLs load in place and any other URL is opened
 * through an ACTION_VIEW intent. It also logs resource loads, finished pages and load errors, and
 * cancels every HTTP authentication request.
 */
package com.qualenor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class jsWebClient extends WebViewClient
{
	protected BelotActivity		mContext;

	public jsWebClient(BelotActivity context) 
    {
    	mContext = context;
    }

	@Override
    public void onLoadResource(WebView view, String url)
	{
        super.onLoadResource(view, url);
        Log.d("WebView:", "Loading URL: " + url);
    }
	
    // Local files load in the WebView; any other URL is handed to an external app.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) 
    {
    	boolean	rv;
    	Log.d("WebView:", "Approve URL:" + url);
    	
    	final Uri uri = Uri.parse(url);
    	if (uri.getScheme().equalsIgnoreCase("file"))
    	{
        	// Returning false lets the WebView load the file itself.
        	rv = false;
		}
		else
		{
	    	try {
	    		mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	    	} catch (ActivityNotFoundException e) {
	    		Log.e("WebView:", "No app for URL: " + url);
	    	}
	    	// True even when no app could take the URL, so the WebView never navigates away from
	    	// local files.
	    	rv = true;
		}
    	
    	return rv;
    }
    
	@Override
    public void onPageFinished(WebView view, String url)
	{
        super.onPageFinished(view, url);
        Log.d("WebView:", "URL:[" + url + "] loaded.");
    }
    
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	{
		Log.e("WebError:", String.format("Error: %d,  %s", errorCode, description));
	}
	
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		Log.d("HttpAuth:", host);
		// Cancelling means any page that asks for HTTP authentication fails; no credentials are
		// ever supplied.
		handler.cancel();
	}
	
}
