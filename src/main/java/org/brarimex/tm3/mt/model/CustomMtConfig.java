/*
 * Holds the settings for a custom machine-translation endpoint: a URL, lists of URL and header
 * parameter strings, a JSON key and an error key. It is a plain mutable bean with no validation,
 * so any field may be null, and the lists are kept by reference exactly as passed in.
 */
package org.brarimex.tm3.mt.model;

import java.util.List;

public class CustomMtConfig
{
    private String _url;
    private List<String> _urlParameters;
    private String _jsonKey;
    private String _errorKey;
    private List<String> _headerParameters;

    /**
     * Leaves the error key null; use the five-argument constructor or setErrorKey when an error
     * key is needed.
     */
    public CustomMtConfig(String url, List<String> urlParameters, String jsonKey, List<String> headerParameters)
    {
        _url = url;
        _urlParameters = urlParameters;
        _jsonKey = jsonKey;
        _headerParameters = headerParameters;
    }

    /**
     * The no-argument form leaves every field null, so callers must fill it through the setters.
     */
    public CustomMtConfig()
    {
    }

    public CustomMtConfig(String url, List<String> urlParameters, String jsonKey, String errorKey,
            List<String> headerParameters)
    {
        super();
        _url = url;
        _urlParameters = urlParameters;
        _jsonKey = jsonKey;
        _errorKey = errorKey;
        _headerParameters = headerParameters;
    }

    public String getErrorKey()
    {
        return _errorKey;
    }

    public List<String> getHeaderParameters()
    {
        return _headerParameters;
    }

    public String getJsonKey()
    {
        return _jsonKey;
    }

    public String getUrl()
    {
        return _url;
    }

    public List<String> getUrlParameters()
    {
        return _urlParameters;
    }

    public void setErrorKey(String errorKey)
    {
        _errorKey = errorKey;
    }

    public void setHeaderParameters(List<String> headerParameters)
    {
        _headerParameters = headerParameters;
    }

    public void setJsonKey(String jsonKey)
    {
        _jsonKey = jsonKey;
    }

    public void setUrl(String url)
    {
        _url = url;
    }

    public void setUrlParameters(List<String> urlParameters)
    {
        _urlParameters = urlParameters;
    }
}
