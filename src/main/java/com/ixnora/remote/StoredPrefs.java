/*
 * Keeps a table of up to ten recently used devices, each a MAC address, a name and a bonded flag,
 * plus the current MAC, mirrored in the default SharedPreferences. reload reads every slot and
 * then selects the current MAC's row through findentry. The name and bonded getters and setters
 * act on that selected row, and each change is written back by savePrefs, which rewrites the whole
 * table.
 */
package com.ixnora.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class StoredPrefs {
	
	private static final int NUMMEMBERS = 10; // number of recently used devices
	
	private String mac;
    private String[] macaddress = new String[NUMMEMBERS];
	private String[] name = new String[NUMMEMBERS];
	private boolean[] bonded = new boolean[NUMMEMBERS];
	/**
	 * Index of the row selected for the current MAC.
	 */
	private int recordnum;
	private Context myContext;
	
	public StoredPrefs( Context context )
	{
		myContext =context;
		reload();
	}
	
	public void reload()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( myContext );
		mac = settings.getString("mac","");

		for ( int i = 0; i < NUMMEMBERS; i++ ) 
		{
			// Locale.ROOT keeps the digits ASCII, so slot 3 reads "macaddr3", "name3" and
			// "bonded3"; absent keys give "" or false.
			macaddress[i] = settings.getString(String.format(Locale.ROOT, "macaddr%d", i), "");
            name[i] = settings.getString(String.format(Locale.ROOT, "name%d", i), "");
            bonded[i] = settings.getBoolean(String.format(Locale.ROOT, "bonded%d", i), false);
		}
		findentry( mac );
	}
	
	public void wipe()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( myContext );
		SharedPreferences.Editor editor = settings.edit();
		editor.clear().apply();
		reload();
	}

	/**
	 * Selects the row whose address equals Mac. When none matches, rows move one slot toward 0,
	 * dropping slot 0, and Mac takes slot 9, unnamed and not bonded: with A0..A9 stored and X
	 * unknown, A1..A9 land in 0..8, X in 9, recordnum becomes 9 and the table is saved.
	 */
	private void findentry(String Mac)
	{
		for ( int i = 0; i < NUMMEMBERS; i++ ) 
		{
			if (Mac.equals(macaddress[i]))
			{
				recordnum = i;
				mac = Mac;
				return;
			}
		}
		for ( int i = 0; i < (NUMMEMBERS-1); i++ ) 
		{
			macaddress[i] = macaddress[i+1];
            name[i] = name[i+1];
            bonded[i] = bonded[i+1];
		}
		mac = Mac;
		macaddress[NUMMEMBERS-1] = Mac;
        name[NUMMEMBERS-1] = "";
        bonded[NUMMEMBERS-1] = false;
		recordnum = NUMMEMBERS-1;
		savePrefs();
	}
	
	public void savePrefs()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( myContext );
		SharedPreferences.Editor prefedits = settings.edit();
		// Editor applies clear before the puts, so stale keys vanish and every slot is written
		// again.
		prefedits.clear();
		prefedits.putString("mac", mac);
		for ( int i = 0; i < NUMMEMBERS; i++ ) 
		{
			prefedits.putString(String.format(Locale.ROOT, "macaddr%d", i), macaddress[i]);
			prefedits.putString(String.format(Locale.ROOT, "name%d", i), name[i]);
			prefedits.putBoolean(String.format(Locale.ROOT, "bonded%d", i), bonded[i]);
		}
		prefedits.apply();
	}
	
	public void setMac( String themac )
	{
		// findentry saves only when it adds a row, so this save also stores a MAC that was already
		// present.
		findentry(themac);
		savePrefs();
	}
	
	public void setName( String newname )
	{
		name[recordnum] = newname;
		savePrefs();
	}

	public void setBonded()
	{
		bonded[recordnum] = true;
		savePrefs();
	}

	public String getMac()
	{
		return mac;
	}
	
	public String getName()
	{
		return name[recordnum];
	}
	public boolean getBonded()
	{
		return bonded[recordnum];
	}

	/**
	 * Reads a name without changing the selected row; null, empty or unknown addresses give "".
	 */
	public String getNameForMac(String theMac)
	{
		if (theMac == null || theMac.equals("")) return "";
		for ( int i = 0; i < NUMMEMBERS; i++ ) 
		{
			if (theMac.equals(macaddress[i]))
			{
				return name[i];
			}
		}
		return "";
	}
	
}
