/*
 * Carries the request and response objects of one call together with a header map for each side.
 * The two maps are created empty with the instance, are final, and are returned directly by their
 * getters, so callers add headers by changing the returned map. The object fields start as null
 * and are set independently.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

import java.util.HashMap;
import java.util.Map;

public class ExecutionObjectHolder
{
    private Object _requestObject = null;

    private Object _responseObject = null;

    /**
     * The capacity of 3 only sizes the initial table; the map grows if more headers are added.
     */
    private final Map<String, String> _requestHeaderMap = new HashMap<String, String>( 3 );

    private final Map<String, String> _responseHeaderMap = new HashMap<String, String>( 3 );

    public Object getRequestObject()
    {
        return _requestObject;
    }

    public void setRequestObject( Object requestObject )
    {
        this._requestObject = requestObject;
    }

    public Object getResponseObject()
    {
        return _responseObject;
    }

    public void setResponseObject( Object responseObject )
    {
        this._responseObject = responseObject;
    }

    public Map<String, String> getRequestHeaderMap()
    {
        return _requestHeaderMap;
    }

    public Map<String, String> getResponseHeaderMap()
    {
        return _responseHeaderMap;
    }

    /**
     * Combines all four fields, so the hash changes whenever an object is replaced or a header is
     * added; an instance used as a hash key must not be changed afterwards.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( _requestHeaderMap == null ? 0 : _requestHeaderMap.hashCode() );
        result = prime * result + ( _requestObject == null ? 0 : _requestObject.hashCode() );
        result = prime * result + ( _responseHeaderMap == null ? 0 : _responseHeaderMap.hashCode() );
        result = prime * result + ( _responseObject == null ? 0 : _responseObject.hashCode() );
        return result;
    }

    /**
     * Two holders are equal only when their classes match and all four fields are equal by their
     * own equals; because getClass is compared, a subclass instance never equals a plain holder.
     */
    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        ExecutionObjectHolder other = (ExecutionObjectHolder) obj;
        if ( _requestHeaderMap == null )
        {
            if ( other._requestHeaderMap != null )
            {
                return false;
            }
        }
        else if ( !_requestHeaderMap.equals( other._requestHeaderMap ) )
        {
            return false;
        }
        if ( _requestObject == null )
        {
            if ( other._requestObject != null )
            {
                return false;
            }
        }
        else if ( !_requestObject.equals( other._requestObject ) )
        {
            return false;
        }
        if ( _responseHeaderMap == null )
        {
            if ( other._responseHeaderMap != null )
            {
                return false;
            }
        }
        else if ( !_responseHeaderMap.equals( other._responseHeaderMap ) )
        {
            return false;
        }
        if ( _responseObject == null )
        {
            if ( other._responseObject != null )
            {
                return false;
            }
        }
        else if ( !_responseObject.equals( other._responseObject ) )
        {
            return false;
        }
        return true;
    }

}
