/*
 * Orders glossary terms so that those whose target attributes match more of the sort
 * configuration's primary type/value pairs come first; equal counts compare as 0.
 */
package org.brarimex.tm3.commonlayer.util;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.brarimex.tm3.api.glossary.GlossarySortConfiguration;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermAttribute;

public class TermComparator implements Comparator<Term> {

	private GlossarySortConfiguration _configuration;

	public TermComparator(GlossarySortConfiguration configuration) {
		_configuration = configuration;
	}

	@Override
	public int compare(Term term1, Term term2) {
		int seg1MatchCount = getMatchCount(term1);
		int seg2MatchCount = getMatchCount(term2);
		// The result is reversed, so a higher match count sorts earlier (descending order).
		if (seg1MatchCount < seg2MatchCount) {
			return 1;
		} else if (seg1MatchCount > seg2MatchCount) {
			return -1;
		}

		return 0;
	}

	private GlossarySortConfiguration getConfiguration() {
		return _configuration;
	}

	/**
	 * Counts target attributes whose type is a primary key and whose value equals the mapped
	 * value. Example: primaries {domain=legal} with attributes domain=legal and domain=tax gives
	 * 1. A null configuration or empty primaries gives 0 for every term, so all terms tie.
	 */
	private int getMatchCount(Term term) {
		int matchCount = 0;
		if (Objects.nonNull(getConfiguration()) && MapUtils.isNotEmpty(getConfiguration().getPrimaryAttributes())) {
			Map<String, String> primaryAttributes = getConfiguration().getPrimaryAttributes();
			List<TermAttribute> termAttributes = term.getTargetAttributes();
			if (CollectionUtils.isNotEmpty(termAttributes)) {
				for (TermAttribute attribute : termAttributes) {
					if (primaryAttributes.containsKey(attribute.getType())
							&& primaryAttributes.get(attribute.getType()).equals(attribute.getValue())) {
						matchCount++;
					}
				}
			}
		}

		return matchCount;
	}
}
