/*
 * Stores a repository header as string properties under fixed keys, with typed getters and setters
 * that convert values. Locales are converted through their code and makeLocale, the server type
 * through its enum constant name, and the context flag through "true" or "false". A header is
 * either built empty or filled by copying every entry of an existing Properties object, so keys
 * this class never reads come along unchanged.
 */
package org.brarimex.tm3.commonlayer.model;

import java.util.Properties;

import org.brarimex.foundation.locale.Locale;

public class  SolrServerHeader extends Properties{

	private static final long serialVersionUID = -8447043498081825549L;
	
	private static final String SOURCE_LOCALE_HEADER_KEY = "sourceHeader";
	private static final String TARGET_LOCALE_HEADER_KEY = "targetHeader";
	private static final String VERSION_HEADER_KEY       = "versionHeader";
	private static final String REPOSITORY_TYPE_HEADER_KEY = "typeHeader";
	private static final String CONNECTION_NAME_HEADER_KEY = "connectionHeader";
	private static final String CONTEXT_HEADER_KEY = "contextModeHeader";
	
	public static SolrServerHeader fromSolrPropertiesReader(final Properties props){
		SolrServerHeader result = new SolrServerHeader();
		
		// putAll copies only the map's own entries; any default Properties attached to props are
		// not carried over.
		result.putAll(props);
		
		return result;
	}
	
	public String getConnectionName() {
		return this.getProperty(SolrServerHeader.CONNECTION_NAME_HEADER_KEY);
	}
	
	public String getName() {
		// The name is kept under the plain key "name", unlike the other fields, whose keys end in
		// "Header".
		return this.getProperty("name");
	}
	
	public Locale getSource() {
		return getLocale(SolrServerHeader.SOURCE_LOCALE_HEADER_KEY);
	}
	
	public Locale getTarget() {
		return getLocale(SolrServerHeader.TARGET_LOCALE_HEADER_KEY);
	}
	
	public SolrServerType getType() {
		return this.getEnum(SolrServerType.class, SolrServerHeader.REPOSITORY_TYPE_HEADER_KEY);
	}
	
	public String getVersion() {
		return this.getProperty(SolrServerHeader.VERSION_HEADER_KEY);
	}
	
	public boolean isContextMode() {
		return this.getBoolean(SolrServerHeader.CONTEXT_HEADER_KEY);
	}
	
	public void setConnectionName(final String connectionName) {
		this.setProperty(SolrServerHeader.CONNECTION_NAME_HEADER_KEY, connectionName);
	}
	
	public void setContextMode(final boolean contextMode) {
		this.setProperty(SolrServerHeader.CONTEXT_HEADER_KEY, Boolean.toString(contextMode));
	}
	
	public void setName(final String name) {
		this.setProperty("name", name);
	}
	
	public void setSource(final Locale source) {
		this.setProperty(SolrServerHeader.SOURCE_LOCALE_HEADER_KEY, this.localeToString(source));
	}
	
	public void setTarget(final Locale target) {
		this.setProperty(SolrServerHeader.TARGET_LOCALE_HEADER_KEY, this.localeToString(target));
	}
	
	public void setType(final SolrServerType type) {
		this.setProperty(SolrServerHeader.REPOSITORY_TYPE_HEADER_KEY, this.enumToString(type));
	}
	
	public void setVersion(final String version) {
		this.setProperty(SolrServerHeader.VERSION_HEADER_KEY, version);
	}
	
	private <T extends Enum<T>> String enumToString(final T obj){
		if(obj == null){
			return null;
		}
		
		return obj.name();
	}
	
	private boolean getBoolean(final String key){
		// Reads the raw entry with get, so Properties defaults are ignored. The comparison with
		// "true" is case-sensitive, so a missing key or "TRUE" reads as false.
		return Boolean.TRUE.toString().equals(this.get(key));
	}
	
	private <T extends Enum<T>> T getEnum(final Class<T> clazz, final String key){
		final String val = this.getProperty(key);
		if(val == null){
			return null;
		}
		
		// Enum.valueOf throws IllegalArgumentException when the stored text matches no
		// SolrServerType constant exactly, for example lower-case "local_tm".
		return Enum.valueOf(clazz, val);
	}
	
	private Locale getLocale(final String key){
		final String val = this.getProperty(key);

		if(val == null){
			return null;
		}

		return Locale.makeLocale(val);
	}
	
	private String localeToString(final Locale locale) {
		if(locale == null){
			return null;
		}
		// The stored code is what getLocale later turns back into a Locale through makeLocale.
		return locale.getCode();
	}
}
