/*
 * Writes terms to a WFA glossary through the owning connector's request builder, executor and
 * parsers. Adding a term first applies the UpdateOption: some options look up existing terms with
 * the same source text and then skip the add or delete those terms before the add request is sent.
 * Batch adds run the single-term path in order and stop at the first failure, reporting how far
 * they got.
 */
package org.brarimex.tm3.wfa;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.glossary.GlossaryConnectionInfo;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.wfa.util.IHttpMethodBuilder;
import org.brarimex.tm3.wfa.util.IHttpResponseParserFactory;

public class WfaGlossaryUpdater implements IGlossaryUpdater
{
	WfaGlossaryConnector _connector;
	
	public WfaGlossaryUpdater(WfaGlossaryConnector connector)
	{
		_connector = connector;
	}

	@Override
	public boolean addTerm(Term term, UpdateOption option) throws TmException
	{
		getConnector().assertConnection();
		
		IHttpMethodBuilder adapter = getConnector().getAdapter();
		IHttpResponseParserFactory factory = getConnector().getParserFactory();
		
		if (processOption(term, option))
		{
			getConnector().execute(adapter.buildUpdateHttpMethod(term), factory.createSimpleValidationParser());
			
			return true;
		}
		
		return false;
	}	
	
	private boolean processOption(Term term, UpdateOption option) throws TmException
	{
		// APPEND always adds and SKIP never does. The DONTOVERWRITE variants add only when no
		// matching term exists, while the OVERWRITE variants delete the matches and then add. The
		// WHEN_IDENTICAL_ATTRIBUTES forms also require equal metadata for a match. An option not
		// listed here falls through to false.
		switch (option)
		{
			case APPEND: 
				return true;
			case DONTOVERWRITE: 
				return !handleSameSegments(term, false, false);
			case DONTOVERWRITE_WHEN_IDENTICAL_ATTRIBUTES: 
				return !handleSameSegments(term, true, false);
			case OVERWRITE: 
				handleSameSegments(term, false, true);
				return true;
			case OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES: 
				handleSameSegments(term, true, true);
				return true;
			case SKIP:
				return false;				
		}
		
		//default
		return false;
	}
	
	/**
	 * Searches by source text with a cap of 50 results, then counts a returned term as the same
	 * when its source equals the given term's source and, if matchAttributes is set, its metadata
	 * is also equal. Only the first 50 results are considered.
	 */
	private boolean handleSameSegments(Term term, boolean matchAttributes, boolean deleteSame) throws TmException
	{
		IHttpMethodBuilder adapter = getConnector().getAdapter();
		IHttpResponseParserFactory factory = getConnector().getParserFactory();
		
		List<Term> terms = getConnector().execute(adapter.buildSearchTermOnlyHttpMethod(term.getSource()), factory.createGlossarySearchParser(((GlossaryConnectionInfo) getConnector().getConnectionInfo()).getName(), 50));
		
		boolean sameFound = false;
		
		for (Term t : terms)
		{
			if (t.getSource().equals(term.getSource()))
			{
				boolean matches = true;
				
				if (matchAttributes)
				{
					if (!t.getMetadata().equals(term.getMetadata()))
					{
						matches = false;
					}
				}
				
				if (matches)
				{
					sameFound = true;
					
					if (deleteSame)
					{
						// Each match is removed with its own request; a removal failure propagates
						// and stops the add.
						removeTerm(t);
					}
					else
					{
						//no reason to continue cycling as we don't need to delete anything
						break;
					}
				}
			}
		}
		
		return sameFound;
	}		

	@Override
	public BatchProcessResult addTerms(List<Term> terms, UpdateOption option)
	{
		long startTime = System.currentTimeMillis();
		
		int processed = 0;
		int committed = 0;
		
		for (Term term : terms)
		{
			try
			{
				if (addTerm(term, option))
				{
					++committed;
				}
				++processed;
			}
			catch (TmException e)
			{
				// On the first failure, the counts so far are returned with the exception and no
				// execution time; for example, failing on the third of five terms gives processed
				// 2.
				return new BatchProcessResult(processed, committed, e);
			}
		}
		
		ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);
		BatchProcessResult res = new BatchProcessResult(processed, committed, null);
		res.addExecutionTime(getConnector().getServerInfo().getName(), time);
		
		return res;
	}

	@Override
	public boolean removeAllTerms() throws TmException
	{
		//this function IS NOT supported by Web Forms Anywhere.
		return false;		
	}

	@Override
	public boolean removeTerm(Term term) throws TmException
	{
		getConnector().assertConnection();
		
		IHttpMethodBuilder adapter = getConnector().getAdapter();
		IHttpResponseParserFactory factory = getConnector().getParserFactory();
		
		getConnector().execute(adapter.buildRemoveTermHttpMethod(term), factory.createSimpleValidationParser());
		
		// Returns true whenever execute returns; failures surface only as exceptions.
		return true;
	}

	protected WfaGlossaryConnector getConnector()
	{
		return _connector;
	}

	protected void setConnector(WfaGlossaryConnector connector)
	{
		_connector = connector;
	}
}
