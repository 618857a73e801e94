/*
 * Read-only view of a WFA connection's settings: endpoint, key, locale pair, API version, session
 * options and role flags.
 */
package org.brarimex.tm3.wfa;

import org.brarimex.foundation.locale.Locale;

public interface IWfaConnectionInfo 
{	
	public WfaApiVersion getApiVersion();

	public String getKey();

    public String getName();

	public String getSessionUser();
	
	public Locale getSource();

	public Locale getTarget();

	public String getUrl();

	public boolean isGlossary();

	public boolean isSecondary();

	public boolean isUseSessionTime();	
}
