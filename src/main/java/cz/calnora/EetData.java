/*
 * Groups string values into four inner-class parts: header flags, per-record values, fixed
 * identifiers, and a keystore with its password. The constructor creates all four parts, so
 * callers can assign fields directly. The inner classes are not static, so outside code can only
 * create them through an EetData instance.
 */
package cz.calnora;

import java.security.KeyStore;

public class EetData
{
	public Hlavicka hlavicka;
	public TrzbaVar trzba_var;
	public TrzbaFix trzba_fix;
	public ConfigFix configFix;
	
	public EetData()
	{
		hlavicka = new Hlavicka();
		trzba_var = new TrzbaVar();
		trzba_fix = new TrzbaFix();
		configFix = new ConfigFix();
	}
	
	public class Hlavicka
	{
		/**
		 * Flags are kept as the strings "true" and "false", not as booleans.
		 */
		public String overeni = "false";
		public String prvni_zaslani = "true";
	}
	
	public class TrzbaVar
	{
	    public String porad_cis;
	    public String dat_trzby;
	    public String celk_trzba;
	    public String zakl_nepodl_dph;
	    public String dan1;
	    public String zakl_dan1;
	    public String dan2;
	    public String zakl_dan2;
	    public String dan3;
	    public String zakl_dan3;
	    public String pouzit_zboz1;
	    public String pouzit_zboz2;
	    public String pouzit_zboz3;
	}
	
	public class TrzbaFix
	{
		public String dic_popl = "CZ1212121218";
	    public String id_provoz = "1";
	    public String id_pokl = "Q-126-R";
	    public String rezim = "0";
	}
	
	public class ConfigFix
	{
		/**
		 * Stays null until a caller assigns it; cert_pass is its preset password string.
		 */
		public KeyStore keystore;
		public String cert_pass = "eet";
	}
	
}
