/*
 * Bridge methods that page JavaScript in a WebView can call through @JavascriptInterface. Most
 * forward to the activity (login, user data, language, ads, payment) or to its Interfacer for
 * sound. Others build JSON strings or read and write the activity's private preferences. Calls
 * that touch the UI are wrapped in runOnUiThread, because bridge methods run on a WebView
 * background thread rather than the main thread. Mute lives only in this object and gates
 * makeSound, not the prepare calls.
 */
package com.qualenor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jsUIMan implements jsInterface
{
	
	private BelotActivity mContext;
	private boolean			mIsMuted;

	private final static String CAP_CARRIER = "carrierName";
	private final static String CAP_COUNTRY_CODE = "countryCode";
	private final static String CAP_MOBILE_CODE = "mobileCountryCode";
	private final static String CAP_NETWORK_CODE = "mobileNetworkCode";
	private final static String CAP_CAN_SMS = "canSendSMS";
	private final static String PAY_NUMBER_KEY = "PhoneNumber";
	private final static String PAY_OPTION_KEY = "Option";
	private final static String PAY_OPTION_VALUE = "SMS";
	private final static String PAY_TEXT_KEY = "BoundCode";
	 
	jsUIMan(BelotActivity c) 
    {
    	mContext = c;
    	mIsMuted = false;
    }

    @JavascriptInterface
	public void message(String str) 
    {
		Log.e("jsUIMan:", str);
	}

    @JavascriptInterface
	public void facebookLogin() 
    {
		mContext.startFacebookLogin();
	}

    @JavascriptInterface
    public void setOrientation(String orient)
    {
		// Any string other than "portrait", matched without regard to case, gives landscape.
		final int theOrient = orient.equalsIgnoreCase("portrait")? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				mContext.setRequestedOrientation(theOrient);
			}
		});
	}
    
    @JavascriptInterface
    public int connectionSource()
    {
    	return 2;
    }
    
    @JavascriptInterface
    public String getBaseURL()
    {
    	return "http://www.cardgames.example/";
    }
    
    @JavascriptInterface
    public void updateUser(String user)
    {
     mContext.updateUserData(user);
    }

    @JavascriptInterface
    public String validProducts(String products)
    {
    	// A null input, or the literal text "null", is returned unchanged.
    	if ((products != null) && (!products.equalsIgnoreCase("null")))
	    {
    		JSONObject 		outJSON = new JSONObject();
    		try 
    		{
    			JSONArray		productData = new JSONArray(products);
    			for (int i = 0; i < productData.length(); i++) 
    			{

    				// Each array element must be an object with an "id"; e.g.
    				// [{"id":"a"},{"id":"b"}] becomes {"a":{"Option":"SMS"},"b":{"Option":"SMS"}}.
    				String		key = productData.getJSONObject(i).getString("id");
    				JSONObject	product = new JSONObject();
    				product.put(PAY_OPTION_KEY, PAY_OPTION_VALUE);

    				outJSON.put(key, product);
    			}
    		} 
    		catch (JSONException e)
    		{
    			Log.e("Error in parsing JSON product data: ", e.getMessage());
    			e.printStackTrace();
    		}
    		
    		// After a parse error the entries built so far are still returned, e.g. "{}" when the
    		// input is not a JSON array at all.
    		products = outJSON.toString();
	    }    	
    	return products;
    }

    @JavascriptInterface
    public String mobileCapabilities()
    {
    	JSONObject outJSON = new JSONObject();
    	final TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Activity.TELEPHONY_SERVICE);
        try
        {
	        outJSON.put(CAP_COUNTRY_CODE, telManager.getSimCountryIso());
	        outJSON.put(CAP_CARRIER, telManager.getSimOperatorName());
	        String simOperator = telManager.getSimOperator();
	        // The operator string is split after at most three characters: "28405" gives "284" and
	        // "05". Math.min keeps substring in range, so a shorter string such as "" gives two
	        // empty codes.
	        outJSON.put(CAP_MOBILE_CODE, simOperator.substring(0, Math.min(3, simOperator.length())));
	        outJSON.put(CAP_NETWORK_CODE, simOperator.substring(Math.min(3, simOperator.length())));
	        // Reports true whenever the device has any phone radio type; it does not look at the
	        // SIM or network state.
	        outJSON.put(CAP_CAN_SMS, telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
        } 
        catch (JSONException e)
		{
			Log.e("Error in parsing JSON product data: ", e.getMessage());
			e.printStackTrace();
		}
        return outJSON.toString();
    }

    @JavascriptInterface
    public void sendSMS(String number, String text)
    {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto"));
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("sms_body", text);
        smsIntent.putExtra("address", number);
		// Payment is recorded when the SMS composer is opened, before the user has sent anything.
		mContext.onPayment();
        mContext.startActivity(smsIntent);    
	}

 
   @JavascriptInterface
    public void buyProduct(String product, String option, String json)
    {
		// product and option are not used; json must hold PhoneNumber and BoundCode. If either key
		// is missing, the error is logged and no SMS is started.
		try 
		{
			JSONObject	data = new JSONObject(json);

			sendSMS(data.getString(PAY_NUMBER_KEY).trim(), 
					data.getString(PAY_TEXT_KEY).trim());
		} 
		catch (JSONException e) {
			Log.e("Error in parsing JSON product info: ", e.getMessage());
			e.printStackTrace();
		}
    }

    @JavascriptInterface
    public void showAds()
    {
    	mContext.runOnUiThread(new Runnable() {
			public void run() {
				mContext.adShowHide(true);
			}
    	});
    }

    @JavascriptInterface
    public void hideAds()
    {
    	mContext.runOnUiThread(new Runnable() {
			public void run() {
				mContext.adShowHide(false);
			}
    	});
    }

    @JavascriptInterface
    public boolean adsAllowed()
    {
    	return false;
    }
  
    @JavascriptInterface
    public boolean isMuted()
    {
    	return mIsMuted;
    }
   
    @JavascriptInterface
    public void prepareEffects()
    {
    	// Preparation is not gated by mute, so sounds are ready once the page unmutes.
    	mContext.interfacer().prepareEffects();
    }
    
    @JavascriptInterface
    public void prepareVoices(String[] voices)
    {
    	mContext.interfacer().prepareVoices(voices);
    }
    
    @JavascriptInterface
    public void resetLanguage()
    {
    	mContext.resetLanguage();
    }
    
    
    @JavascriptInterface
    public void setKeyboard(String mode)
    {
    }
    
    @JavascriptInterface
    public String retrieveLocalValue(final String key)
    {
         SharedPreferences prefs = mContext.getPreferences(Context.MODE_PRIVATE); 
         // A missing key yields "", so the page cannot tell an absent value from a stored empty
         // one.
         String restoredText = prefs.getString(key, "");
         
         return restoredText;
    }

    @JavascriptInterface
    public void storeLocalValue(final String key, final String value)
    {
        SharedPreferences settings = mContext.getPreferences(Context.MODE_PRIVATE);        
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit() writes synchronously, so the value is saved before control returns to
        // JavaScript.
        editor.commit();
    }

    @JavascriptInterface
    public void makeSound(String sound)
    {
    	if (!mIsMuted)
    		makeSound(sound, null);
    }
    
    @JavascriptInterface
    public void makeSound(String sound, String voice)
    {
    	if (!mIsMuted)
    		mContext.interfacer().makeSound(sound, voice);
    }

    @JavascriptInterface
    public void toggleMute()
    {
    	// Mute is held only in memory and starts false for each new jsUIMan.
    	mIsMuted = !mIsMuted;
    }
}
