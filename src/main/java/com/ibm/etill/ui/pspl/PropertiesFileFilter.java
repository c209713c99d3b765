package com.ibm.etill.ui.pspl;

import java.io.File;
import java.io.FilenameFilter;

/*********************************************************
 * Class: PropertiesFileFilter.java
 *
 * Filters the property files of a PSPL component.
 *********************************************************/

class PropertiesFileFilter implements FilenameFilter
{
	private static String Copyright() { 
         return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp.  All Rights Reserved.";
    }

	private String filter;

	/** 
	 * Instantiates the filter based on PSPL component
	 */
	public PropertiesFileFilter(String component)
	{
		filter = Pspl.getComponentFilename(component);
	}

	public boolean accept(File dir, String name) 
	{
		// The underscore is required: with a component filename "abc", "abc_fr.properties" is
		// accepted but "abc.properties" and "abcd_fr.properties" are not.
		if (name.startsWith(filter + "_") && name.endsWith(".properties")) {
			return true;
		} else {
			return false;
		}
	} 

}
