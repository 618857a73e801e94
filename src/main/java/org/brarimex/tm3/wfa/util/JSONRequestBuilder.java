/*
 * Builds the JSON body of a WFA POST request in one pass. getInstance opens the object and writes
 * key, cmd and untranslatable, addParam appends fields, and build closes the object and wraps the
 * text in a UTF-8 PostRequest. The steps must run in that order, and build only once.
 */
package org.brarimex.tm3.wfa.util;

import java.io.StringWriter;

import net.sf.json.util.JSONBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.httpclient.model.BaseHttpRequest;
import org.brarimex.foundation3.httpclient.model.PostRequest;

/**
 * WFA.
 * 
 * 
 */
public class JSONRequestBuilder {

	private static final String APPLICATION_JSON = "application/json"; //$NON-NLS-1$

	private static final Log LOG = LogFactory.getLog(JSONRequestBuilder.class);

	private static final String UTF8_ENCODING = "UTF-8"; //$NON-NLS-1$

	private final JSONBuilder _builder;

	private final String _url;

	private final StringWriter _writer = new StringWriter();
	
	/**
	 * For example, getInstance("k", "u", 3) has written
	 * {"key":"k","cmd":"3","untranslatable":false so far; cmd is sent as a string and
	 * untranslatable is always false.
	 */
	public static JSONRequestBuilder getInstance(final String key, final String url, final int cmd){
		final JSONRequestBuilder result = new JSONRequestBuilder(url);
		JSONBuilder builder = result.getBuilder();
		builder.object();
		builder.key("key").value(key);
		builder.key("cmd").value(String.valueOf(cmd));
		builder.key("untranslatable").value(false);
		return result;
	}

	private StringWriter getWriter() {
		return _writer;
	}
	
	private JSONBuilder getBuilder() {
		return _builder;
	}

	private JSONRequestBuilder(final String url) {
		// Field initializers run before the constructor body, so _writer already exists when the
		// builder is wired to it.
		_builder = new JSONBuilder(_writer);
		_url = url;
	}
	
	/**
	 * Pairs with a null key or null value are dropped silently rather than written as JSON null.
	 */
	public void addParam(final String key, final Object value) {
		if (key != null && value != null) {
			_builder.key(key).value(value);
		}
	}

	/**
	 * Closes the object opened in getInstance and reads the writer's text at this point, so fields
	 * added afterwards never reach the returned request.
	 */
	public BaseHttpRequest build() {
		this.getBuilder().endObject();
		final PostRequest method = new PostRequest(this.getUrl());
		method.setCharset(UTF8_ENCODING);
		final String text = this.getWriter().toString();
		method.setContent(text, APPLICATION_JSON, UTF8_ENCODING);
		if (LOG.isDebugEnabled()) {
			LOG.debug(text);
		}

		return method;
	}

	/**
	 * @return the url
	 */
	private String getUrl() {
		return _url;
	}
}
