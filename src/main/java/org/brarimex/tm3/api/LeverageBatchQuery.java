/*
 * Holds a batch of leverage queries of any type T together with the settings they share: a result
 * limit, a fuzzy threshold, whether differences are calculated, whether evaluation runs, and a
 * document datatype. A new object starts with 50 results, a threshold of 75, differences off and
 * evaluation on. The match location and other base state come from BaseQuery. The no-argument
 * constructor fixes that location to SOURCE, and the copy constructor passes another query to
 * BaseQuery.
 */
package org.brarimex.tm3.api;

import java.io.Serializable;
import java.util.List;

public class LeverageBatchQuery< T > extends BaseQuery implements Serializable
{
    private static final long serialVersionUID = -6227044230896193382L;
    /**
     * Null until setQueries is called, and kept as the same list reference the caller passed.
     */
    private List< T >         _queries;
    /**
     * This field backs the overridden getMaxResults and setMaxResults, so it is the limit that
     * callers of this class see.
     */
    private int               _maxResults      = 50;
    /**
     * Stored without any range check, and the getter and setter keep the field's spelling.
     */
    private int               _fuzzyTreshHold  = 75;
    private boolean           _differencesCalculation  = false;
    private boolean           _evaluation              = true;
    /**
     * Null unless it is set.
     */
    private String           _documentDatatype;

    public LeverageBatchQuery()
    {
        super( QueryMatchLocation.SOURCE );
    }

    /**
     * Field initializers run after super(q). So _maxResults is reset to 50 and is copied
     * again from q here.
     */
    public LeverageBatchQuery( BaseQuery q )
    {
        super( q );
        // Only the limit is taken from q. The fuzzy threshold, both flags and the datatype keep
        // their defaults and the queries stay null, even when q is itself a LeverageBatchQuery.
        _maxResults = q.getMaxResults();
    }

    public String getDocumentDatatype()
    {
        return _documentDatatype;
    }

    public int getFuzzyTreshHold()
    {
        return _fuzzyTreshHold;
    }

    @Override
    public int getMaxResults()
    {
        return _maxResults;
    }

    public List< T > getQueries()
    {
        return _queries;
    }

    public boolean isDifferencesCalculation()
    {
        return _differencesCalculation;
    }

    public boolean isEvaluation()
    {
        return _evaluation;
    }

    public void setDifferencesCalculation( boolean differencesCalculation )
    {
        _differencesCalculation = differencesCalculation;
    }

    public void setDocumentDatatype( String documentDatatype )
    {
        _documentDatatype = documentDatatype;
    }

    public void setEvaluation( boolean evaluation )
    {
        _evaluation = evaluation;
    }

    public void setFuzzyTreshHold( int fuzzyTreshHold )
    {
        _fuzzyTreshHold = fuzzyTreshHold;
    }

    @Override
    public void setMaxResults( int maxResults )
    {
        _maxResults = maxResults;
    }

    public void setQueries( List< T > queries )
    {
        _queries = queries;
    }
}
