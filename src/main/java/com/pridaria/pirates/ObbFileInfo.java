package com.pridaria.pirates;

public class ObbFileInfo
{
	// version of the main expansion file
	public static int version = 1000945;

	// file size of the main expansion file
    public static int bytes = 197906719;
}
