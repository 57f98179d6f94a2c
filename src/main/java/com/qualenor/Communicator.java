/*
 * Talks to the game server over HTTP on background AsyncTasks. InfoLoader parses an XML reply into
 * leaf-tag texts and language id-to-name pairs. doneServerInfo then compares the server's Time and
 * the chosen language with values saved by the activity, and either starts a BundleLoader or shows
 * the main UI at once. BundleLoader streams a binary bundle, extracts its files under the
 * activity's UI directory and reports progress. It saves the new time and language only on
 * success, but shows the main UI either way.
 */
package com.qualenor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Communicator {
	/**
	 * Paths are appended directly to this base, so it has to end with a slash.
	 */
	public static final String SERVER = System.getProperty("qualenor.server", "http://www.cardserver.example/");
	public static final String INFO_XML = "AppInfo.aspx";
	/**
	 * The placeholders are filled in order with the language, a timestamp ("0" asks for
	 * everything) and an exclude filter.
	 */
	public static final String BUNDLE_URL = "GetUIBundle.aspx?platform=Android&languageId=%s&timestamp=%s&excludeFilter=%s";
	public static final String DEF_EXCLUDE = "sounds/*";
	public static final String LANG_EXCLUDE = "sounds/*,images/*,styles/*";
	private static final int LOAD_OK = 1;
	
	private BelotActivity mActivity;
	private String mLang, mBundleTime;
	/**
	 * Both maps are filled on the worker thread and read on the main thread only after
	 * onPostExecute.
	 */
	private HashMap<String, String> mServerInfo = new HashMap<String, String>(10);
	private HashMap<String, String> mLanguages = new HashMap<String, String>(5);
	
	protected class InfoLoader extends AsyncTask<Void, Float, Integer> {
		private String mTag, mText;
		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = null;
			try {
			    URL url = new URL(SERVER + INFO_XML);
			    HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			    try {
			    	XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			      parser.setInput(urlConnection.getInputStream(), "utf-8");
			      int eventType = parser.getEventType();
			      while (eventType != XmlPullParser.END_DOCUMENT) {
			          if (eventType == XmlPullParser.START_TAG) {
			        	  mTag = parser.getName();
			          	// A Language element is stored from its id and name attributes, and mTag
			          	// is cleared so that its end tag stores no text.
			          	if (mTag.equals("Language")) {
			          		mLanguages.put(parser.getAttributeValue(null, "id"), 
			          		               parser.getAttributeValue(null, "name"));
			          		mTag = null;
			          	}
			          }
			          else if (eventType == XmlPullParser.END_TAG) {
			          	// Text is stored under the tag that just closed; for example,
			          	// <Time>5</Time> gives "Time" mapped to "5".
			          	if (mTag != null && mText != null && mText.length() > 0)
			              mServerInfo.put(mTag, mText);
			          	mTag = null;
			          }
			          else if (eventType == XmlPullParser.TEXT)
			              mText = parser.getText().trim();
			        	eventType = parser.next();
			    	}
			    	// Only a full parse sets the result, so any exception leaves null and
			    	// onPostExecute shows the download error instead.
			    	result = LOAD_OK;
			    } finally {
			    	try {
			    		urlConnection.disconnect();
			    	} catch(Throwable ignore) {}
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
	  protected void onProgressUpdate(Float... progress) {
		}
		@Override
	  protected void onPostExecute(Integer result) {
			if (result != null)
				doneServerInfo();
			else
				mActivity.showProgressMessage(R.string.downloadError);
		}
	}
	protected class BundleLoader extends AsyncTask<String, Float, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			Integer result = null;
			try {
				String urlparams = 
					String.format(BUNDLE_URL, params[0], params[1], params[2]);
			  HttpURLConnection urlConnection = (HttpURLConnection)new URL(SERVER + urlparams).openConnection();
			  FileOutputStream fileStr = null;
			  try {
			  	String lengthField = urlConnection.getHeaderField("X-Original-Length");
			    int total = lengthField != null ? Integer.valueOf(lengthField) : 0;
			    int sofar = 0;
			    String filename = null;			    
			    InputStream stream = urlConnection.getInputStream();
			    byte[] lenbuf = new byte[4];
			    byte[] buffer = new byte[4];
			    byte[] timebuf = new byte[8];
			    // The first 8 bytes hold the bundle time as a little-endian long; an empty stream
			    // leaves mBundleTime as it was.
			    if (readFullBuffer(stream, timebuf, -1) != -1) {
			    	ByteBuffer buf = ByteBuffer.wrap(timebuf);
			    	buf.order(ByteOrder.LITTLE_ENDIAN);			    
			    	mBundleTime = String.valueOf(buf.getLong());
			    }
			    // Entries come as length-prefixed blocks: a file name, then the file content
		      while (readFullBuffer(stream, lenbuf, -1) != -1) {
		      	ByteBuffer buf = ByteBuffer.wrap(lenbuf);
		      	buf.order(ByteOrder.LITTLE_ENDIAN);			    
		      	// The block length is a little-endian int; bytes 0A 00 00 00 give 10. The buffer
		      	// only ever grows.
		      	int len = buf.getInt();
		      	if (len > buffer.length)
		      		buffer = new byte[len];
		      	if (readFullBuffer(stream, buffer, len) == -1)
		      		throw new EOFException();
		      	// Each block counts its bytes plus the 4-byte prefix, so a 10-byte name adds 14
		      	// toward total, the length taken from the header.
		      	sofar += len + lenbuf.length;
		      	publishProgress((float)sofar / total);
		      	// Blocks alternate, so a null filename means the block just read is a name.
		      	if (filename == null) {
		      		filename = new String(buffer, 0, len, "utf-8").trim();
		      		if (filename.length() != 0) {
		      			int slash = filename.lastIndexOf('/');
		      			File uiDir = mActivity.getUIDir();
		      			File theFile;
		      			if (slash > -1) {
		      				File dir = new File(uiDir, filename.substring(0, slash));
		      				theFile = new File(dir, filename.substring(slash + 1));
		      			}
		      			else
		      				theFile = new File(uiDir, filename);
		      			// Files are written only when the canonical target lies under the UI
		      			// directory; for other names, fileStr is null and the content block is
		      			// read but not written.
		      			if (isInsideDir(uiDir, theFile)) {
		      				theFile.getParentFile().mkdirs();
		      				fileStr = new FileOutputStream(theFile);
		      			}
		      			else
		      				fileStr = null;
		      			// Eight bytes follow each non-empty name and are read here without being
		      			// used.
		      			readFullBuffer(stream, timebuf, -1);
		      		}
		      	}
		      	else {
   		      	if (fileStr != null) {
  		      		// Each content block is written in one call and its file closed, which
  		      		// completes that entry.
  		      		fileStr.write(buffer, 0, len);
  		      		fileStr.close();
  		      	}
   		      	Log.d("Communicator: ", String.format("Bundle file written: %s", filename));
		      		filename = null;
		      	}
	      	}
		    // A stream that ends after a name but before its content counts as truncated.
		    if (filename != null)
		    	throw new EOFException();
		  		result = LOAD_OK;
		  	} finally {
		  		try {
		  			urlConnection.disconnect();
		  			if (fileStr != null)
		  				fileStr.close();
		  		} catch(Throwable ignore) {}
		  	}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
	  protected void onProgressUpdate(Float... progress) {
			mActivity.updateProgress(progress[0]);
		}
		@Override
	  protected void onPostExecute(Integer result) {
			// Bundle data is saved only on success, so a failed download is retried next start;
			// the main UI opens either way with whatever files are on disk.
			if (result != null)
				mActivity.updateBundleData(mBundleTime, mLang);
			mActivity.showMainUI();
		}
	};
	
	private static boolean isInsideDir(File base, File file) throws IOException {
		// Canonical paths resolve ".." and symlinks, and the added separator keeps a sibling such
		// as "UI2" from matching "UI".
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	// Reads until the requested length is filled; returns the last read count, or -1 when the stream has already ended.
	// A stream that ends partway through the buffer, or fails, throws.
	protected int readFullBuffer(InputStream stream, byte[] buffer, int len) throws IOException {
		int read = 0;
		// A negative len means fill the whole buffer; otherwise only the first len bytes are
		// filled.
		int total = len < 0 ? buffer.length : len;
		for (int offset = 0; offset < total; offset += read) {
			read = stream.read(buffer, offset, total - offset);
			if (read == -1 && offset > 0)
				throw new EOFException();
			if (read == -1)
				break;
		}
		return read;
	}
	
	public Communicator(BelotActivity activity) {
		mActivity = activity; 
	}
	
	public Set<String>  getLanguages() {
		return mLanguages.keySet();
	}
	
	public String getLangName(String id) {
		return mLanguages.get(id);
	}
	
	public void queryServerInfo() {
		(new InfoLoader()).execute();
	}
	
	public void doneServerInfo() {
		SharedPreferences pref = mActivity.getPreferences(Context.MODE_PRIVATE);
		// The language comes from the server's list. A download starts when it differs from the
		// saved bundle language, or when the saved time differs from the server's Time; a saved
		// "0" with a server Time of "5" downloads.
		mLang = mActivity.chooseLanguage(mLanguages.keySet());
		mBundleTime = pref.getString(BelotActivity.BUNDLE_TIME, "0");
		boolean forced = !pref.getString(BelotActivity.BUNDLE_LANG, "-").equalsIgnoreCase(mLang);
		if (forced || !mBundleTime.equals(mServerInfo.get("Time"))) {
			mActivity.showProgressUI();
			mActivity.showProgressMessage(R.string.downloadString);
			mActivity.updateProgress(0);
			obtainUIBundle(mLang, forced);
		}
		else
			mActivity.showMainUI();
	}
	
	public void obtainUIBundle(String language, boolean forced) {
		String exclude = DEF_EXCLUDE;
		// A forced request with a bundle already present is a language switch, so sounds, images
		// and styles are kept. A first install, with time "0", fetches everything except sounds.
		// mBundleTime must already be set by doneServerInfo.
		if (!mBundleTime.equals("0") && forced)
			exclude = LANG_EXCLUDE;
		(new BundleLoader()).execute(mLang = language, forced ? "0" : mBundleTime, exclude);		
	}
}
