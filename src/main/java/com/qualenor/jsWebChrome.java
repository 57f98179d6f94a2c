package com.qualenor;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class jsWebChrome extends WebChromeClient
{
	protected BelotActivity		mContext;

	public jsWebChrome(BelotActivity context) 
    {
    	mContext = context;
    }

    // The page's file input: the picked image goes back to the page, or null when none was picked
	@Override
	public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params)
	{
		mContext.startImagePickup(new ValueCallback<Uri>() {
			public void onReceiveValue(Uri image) {
				filePathCallback.onReceiveValue(image != null ? new Uri[] {image} : null);
			}
		});
		return true;
	}
}
