/*
 * One glossary match: the recognized Term, plus the fuzzy flag kept in the base class.
 */
package org.brarimex.tm3.api.termrecognition;

import org.brarimex.tm3.api.glossary.Term;

public class GlossaryRecognitionInfo extends AbstractRecognitionInfo {
	private Term _term;

	public GlossaryRecognitionInfo(Term term, boolean fuzzy) {
		super(fuzzy);
		_term = term;
	}

	public Term getTerm() {
		return _term;
	}

	public void setTerm(final Term term) {
		_term = term;
	}
}
