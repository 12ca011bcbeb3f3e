/*
 * Pairs a key with a required flag, which defaults to false.
 */
package com.torlelin.recorder;

public class KeyEntry
{
    public String key;
    
    public boolean required = false;

	public KeyEntry(String k, boolean req) 
	{
		key = k;
		required = req;
	}
	
	public KeyEntry(String k) 
	{
		this(k,false);		
	}
}
