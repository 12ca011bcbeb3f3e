/*
 * Lists mobile platforms, each with a display name that toString returns in place of the constant
 * name; IPHONE, for example, prints as IPhone/IPod/IPad.
 */
package com.torlelin.image;

public enum MobilePlatform
{
	GENERIC( "Generic" ),
	ANDROID( "Android" ),
	IPHONE( "IPhone/IPod/IPad" ),
	BLACKBERRY( "BlackBerry" ),
	SYMBIAN( "Symbian" ),
	WINDOWS_MOBILe( "Windows Mobile" );

	private String usedName;

	private MobilePlatform( String aUsedName )
	{
		usedName = aUsedName;
	}

	public String getUsedName()
	{
		return usedName;
	}

	@Override
	public String toString()
	{
		return usedName;
	}
}
