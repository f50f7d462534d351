/*
 * Holds one country's name, ISO code, dialing prefix, mcc and show value, all fixed at
 * construction; getPrefix gives the prefix as decimal text, so 44 becomes "44".
 */
package com.GG.IntCalls.Utils;

public class CountryCode {
	protected String _countryName;
	protected String _iso;
	protected int _prefix;
	protected int _mcc;
	protected int _show;
	
	public CountryCode(String countryName, String iso, int prefix, int mcc, int show) {
		_countryName = countryName;
		_iso = iso;
		_prefix = prefix;
		_mcc = mcc;
		_show = show;
	}

	public String getCountryName() {
		return _countryName;
	}

	public String getIso() {
		return _iso;
	}

	public String getPrefix() {		
		return Integer.toString(_prefix);
	}	
	
	public int getPrefixInt() {		
		return _prefix;
	}	
	

	public int getMcc() {
		return _mcc;
	}
	
	public int getShow() {
		return _show;
	}		
	
}
