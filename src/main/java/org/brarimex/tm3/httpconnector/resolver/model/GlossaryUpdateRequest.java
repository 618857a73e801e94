/*
 * Fixes the item type of the generic update request to glossary Term; constructors only forward,
 * and the option and list behaviour come from BaseUpdateRequest.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

import java.util.Collection;

import org.brarimex.tm3.api.glossary.Term;

public class GlossaryUpdateRequest extends BaseUpdateRequest<Term>
{
	private static final long serialVersionUID = 331810013718133938L;

	public GlossaryUpdateRequest()
	{
		super();
	}

	public GlossaryUpdateRequest( Collection<? extends Term> c )
	{
		super( c );
	}

	public GlossaryUpdateRequest( int initialCapacity )
	{
		super( initialCapacity );
	}

}
