/*
 * Plays short sound clips cut from raw resource files: one shared effects file and one file per
 * voice, each turned into a MediaPlayer once and cached. makeSound picks the effects player when
 * no voice is given, or else that voice's player. It turns the sound name into its index in the
 * matching name table, seeks to that slot and schedules a pause on mTimerHandler. prepareEffects
 * or prepareVoices must run before makeSound, or nothing plays; release frees the players and
 * drops pending pauses.
 */
package com.qualenor;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashMap;

public class Interfacer 
{
	/**
	 * Order matters: a name's index here is its slot in every voice file, so "hearts" at index 2
	 * starts at 2 * 2000 = 4000 ms.
	 */
	private static final String[] _voicePos = new String[] {"clubs", "diamonds", "hearts", "spades", "bezkoz", "vsichko", "kontra", "rekontra", "pass", "belot", "terca", "petdeset", "sto", "kare"};
	/**
	 * Same rule for the effects file: "shuffle" at index 2 starts at 4000 ms, "results" at index
	 * 10 at 20000 ms.
	 */
	private static final String[] _effectPos = new String[] {"message", "invitation", "shuffle", "shuffle3", "cut", "deal3", "deal2", "mycard", "card", "collect", "results"};
	private BelotActivity mContext;
	private MediaPlayer mEffects;
	private HashMap<String, MediaPlayer> mVoices;
	
	private Handler		mTimerHandler = new Handler();

	private static final int _msecPerSprite = 2000;
	/**
	 * The pause fires 2000 - 400 = 1600 ms after start, leaving silence before the next slot.
	 */
	private static final int _msecGap = 400;
	
	Interfacer(BelotActivity context) 
    {
    	mContext = context;
    	mEffects = null;
    	mVoices = new HashMap<String, MediaPlayer>(4);
    }
	
	/**
	 * Looks the resource up by its lowercased name and returns null when no such raw resource
	 * exists or preparing throws; prepare() blocks, so a returned player is ready to seek and
	 * start.
	 */
	private MediaPlayer preparePlayer(String soundfile)
	{
		MediaPlayer player = null;
		try
		{
			int		rid = mContext.getResources().getIdentifier(mContext.getPackageName() + ":raw/" + soundfile.toLowerCase(), null, null);
			if (rid > 0)
			{
				String path = "android.resource://" + mContext.getPackageName()	+ "/raw/" + soundfile.toLowerCase();
				Uri uri = Uri.parse( path );
				
				player = new MediaPlayer();
			    player.setDataSource(mContext, uri);
			    player.prepare();
			}
		}
		catch (Exception e)
		{
			Log.e("jsUIMan:", "Error preparing sound file: " + soundfile);
			e.printStackTrace();
		}
		Log.d("UIMan.audio", "Prepared voice " + soundfile + " with player: " + player);
		return player;
	}

	// Each sound is a sprite of _msecPerSprite within one file; playback stops before the next sprite begins.
	private void playSound(final MediaPlayer player, int pos)
	{
		player.seekTo(_msecPerSprite * pos);
		player.start();
		// Drops a pause still pending from an earlier clip on this player, so a quick replay is
		// not cut short by the old timer.
		mTimerHandler.removeCallbacksAndMessages(player);
		// The player is the token, which lets the removal above and release() find these
		// runnables.
		mTimerHandler.postAtTime(new Runnable() {
			public void run() {
				player.pause();
			}
		}, player, SystemClock.uptimeMillis() + (_msecPerSprite - _msecGap));
	}
	
	public void prepareEffects() 
	{
		if (mEffects != null)
			Log.e("UIMan.audio", "Duplicating call to UIMan.prepareEffects() - ignoring!");
		else
			mEffects = preparePlayer("effects");
	}
	
	public void prepareVoices(String[] voices)
	{
		for(String voice: voices)
		{
			// A voice whose preparation failed was stored as null, so it fails this check and is
			// tried again on the next call.
			if (mVoices.get(voice) == null) 
			{
				mVoices.put(voice, preparePlayer(voice));
			}
		}
	}

	public void makeSound(String name, String voice) 
	{
		MediaPlayer player;
		int			pos = -1;
		
		if (voice == null) 
		{
			player = mEffects;
			pos = Arrays.asList(_effectPos).indexOf(name);
		}
		else
		{
			player = mVoices.get(voice);
			pos = Arrays.asList(_voicePos).indexOf(name);
		}
		
		// An unknown name gives index -1 and an unprepared player is null; either way the call
		// silently plays nothing.
		if ((player != null) && (pos > -1)) 
		{
			playSound(player, pos);
		}
	}

	public void release()
	{
		// Pending pauses are cancelled first so none runs on a player that has already been
		// released.
		mTimerHandler.removeCallbacksAndMessages(null);
		if (mEffects != null)
			mEffects.release();
		for (MediaPlayer player: mVoices.values())
			if (player != null)
				player.release();
	}

	public void notify(int resID)
	{
		// Shows a string resource, given by id, as a long toast.
		Toast.makeText(mContext, resID, Toast.LENGTH_LONG).show();
	}
	
}
