/*
 * Rewrites older connection strings by plain text replacement into the form ConnectionString
 * parses: an http or https scheme becomes tmgr/tmgrs or tm/tms, and old parameter names become
 * prj, usr and pwd. Strings without pass= count as already current and are returned unchanged, and
 * any runtime failure, such as a null url, is wrapped in TmURIParseException.
 */
package org.brarimex.tm3.commonlayer.util;

import java.net.URLDecoder;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmURIParseException;

public class ConnectionStringHelper {

	private static final String TM_REGEX = "^(rmi|http|https|tm|tms).*";
    
	private static final String TMGR_REGEX = "^(rmi|http|https|tmgr|tmgrs).*";
    
	private static final String EMPTY = "";

	/**
	 * Removes one workgroup parameter together with its adjoining '&', whether it follows another
	 * parameter or comes first.
	 */
	private static final String WORKGROUP = "\\&workgroup=[^\\&]*|workgroup=[^\\&]*\\&";

	private static final String TM = "tm";
    
	private static final String TMS = "tms";
    
	private static final String UTF_8 = "UTF-8";
	
	private static final String TGT = "tgt=";
	
	private static final String SRC = "src=";
	
	private static final String PWD = "pwd=";
	
	private static final String USR = "usr=";
	
	private static final String USER = "user=";
	
	private static final String PROJECT = "project=";
	
	private static final String TMGR = "tmgr";
    
	private static final String PRJ = "prj=";
	
	private static final String HTTP = "^http";
	
	private static final String TMGRS = "tmgrs";
	
	private static final String HTTPS = "^https";
	
	private static final String PASS = "pass=";

    public String fixLegacyGlossaryConnectionString(String url) throws TmURIParseException {
        return fixLegacyGlossaryConnectionString(url, null, null);
    }
    
    /**
     * Acts only on strings starting with a listed scheme and containing pass=. Each replaceFirst
     * changes the first occurrence anywhere in the text; after the https step the text no longer
     * starts with http, so the next step only touches plain http. src= and tgt= are appended only
     * when absent, and the whole result is URL-decoded.
     */
    public String fixLegacyGlossaryConnectionString(String url, Locale source, Locale target) throws TmURIParseException {
        try {
            if (url.matches(TMGR_REGEX) && url.contains(PASS)) {
                url = url.replaceFirst(HTTPS, TMGRS);
                url = url.replaceFirst(HTTP, TMGR);
                url = url.replaceFirst(PROJECT, PRJ);
                url = url.replaceFirst(USER, USR);
                url = url.replaceFirst(PASS, PWD);
                if(source!=null && !url.contains(SRC)){
                    url = url.concat("&").concat(SRC).concat(source.getCode());
                }
                if(target!=null && !url.contains(TGT)){
                    url = url.concat("&").concat(TGT).concat(target.getCode());
                }

                url = URLDecoder.decode(url, UTF_8);
            }
            return url;
        } catch (Exception e) {
            throw new TmURIParseException(Messages.getString("ConnectionStringHelper.19"), e);
        }
    }
    
    public String fixLegacyTmConnectionString(String url) throws TmURIParseException {
        try {
            if (url.matches(TM_REGEX) && url.contains(PASS)) {
                url = url.replaceFirst(HTTPS, TMS);
                url = url.replaceFirst(HTTP, TM);
                url = url.replaceFirst(USER, USR);
                url = url.replaceFirst(PASS, PWD);
                url = url.replaceFirst(WORKGROUP, EMPTY);
            }
            return url;
        } catch (Exception e) {
            throw new TmURIParseException(Messages.getString("ConnectionStringHelper.26"), e);
        }
    }

}
