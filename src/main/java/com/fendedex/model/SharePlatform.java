/*
 * Share platforms, each tied to a fixed integer code returned by getCode.
 */
package com.fendedex.model;

enum SharePlatform
{
	PLATFORM(0), FACEBOOK(1), IOS(2), ANDROID(3), GOOGLE(4), GAMECENTER(5);
	 
	  private SharePlatform(int code)
	  {
	    this.code = code;
	  }
	  
	  private int code;
	  public final int getCode()
	  {
	    return this.code;
	  }
}
