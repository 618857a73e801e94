/*
 * Applies tag correction to translation-memory matches for one query by choosing, per match, which
 * of several correctors to run. Each correction type maps to a private corrector that wraps a
 * copier, an auto-corrector, an empty-tag corrector or an older leverager. setQuery must run
 * before calculateTagPenalty: it records the query source and, on every corrector, first calls
 * initialize and then passes the query. calculateTagPenalty then picks a type for each match, lets
 * that corrector modify the match in place, and logs the result.
 */
package org.brarimex.tm3.penalizer2.tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.penalizer.util.TextTagList;
import org.brarimex.tm3.penalizer2.Match;
import org.brarimex.tm3.penalizer2.TmMatchPenalizer;
import org.brarimex.tm3.penalizer2.tag.copier.TagCopier;
import org.brarimex.tm3.penalizer2.tag.nocorrection.EmptyTagCorrector;
import org.brarimex.tm3.penalizer2.tag.old.TmMatchLeverager;
import org.brarimex.tm3.penalizer2.tag.old.TmMatchLeverager1;
import org.brarimex.tm3.penalizer2.tag.old.TmMatchLeverager2;
import org.brarimex.tm3.penalizer2.tag.old.TmMatchLeverager3;

public class TagCorrector {

	// Penalizer leverager algorithm
	private static final String LEVERAGER_ALG_ALGORITHM = System.getProperty("leverager.algorithm");

	private static final Log logger = LogFactory.getLog(TmMatchPenalizer.class);

	/**
	 * Holds one corrector for each type except IGNORE. The map is filled once in the constructor,
	 * and setQuery re-initializes every entry.
	 */
	private Map<TagCorrectionType, Corrector> _correctionTypes;

	private PenalizerConfiguration _penalizerConfiguration;

	/**
	 * Set by setQuery and compared with each match source in the ignore check.
	 */
	private String _querySource;

	public TagCorrector(PenalizerConfiguration penalizerConfiguration) {
		_penalizerConfiguration = penalizerConfiguration;

		_correctionTypes = new HashMap<TagCorrectionType, Corrector>();
		_correctionTypes.put(TagCorrectionType.OLD_TAG_CORRECTION, new OldCorrector());
		_correctionTypes.put(TagCorrectionType.NEW_TAG_CORRECTION, new NewTagCorrection());
		_correctionTypes.put(TagCorrectionType.NO_TAG_CORRECTION, new EmptyCorrector());
		_correctionTypes.put(TagCorrectionType.COPIER, new CopierCorrector());
	}

	/**
	 * Matches are changed in place. IGNORE has no map entry, so containsKey skips it and such a
	 * match is only logged.
	 */
	public void calculateTagPenalty(List<Match> matches, String documentDataType) {
		for (Match tu : matches) {
			TagCorrectionType type = getCorrectionType(tu, documentDataType);
			if (getCorrectionTypes().containsKey(type)) {
				getCorrectionTypes().get(type).correct(tu);
			}
			log(tu);
		}
	}

	public PenalizerConfiguration getPenalizerConfiguration() {
		return _penalizerConfiguration;
	}

	/**
	 * Each corrector's setQuery passes the query to the object its initialize creates, so
	 * initialize has to come first. Calling this again replaces those objects with new instances.
	 */
	public void setQuery(String query) {
		_querySource = query;

		for (TagCorrectionType type : getCorrectionTypes().keySet()) {
			getCorrectionTypes().get(type).initialize();
			getCorrectionTypes().get(type).setQuery(query);
		}
	}

	/**
	 * The checks run in a fixed order: copier, new correction, ignore, then old or none. For
	 * example, a match scoring 100 with correctTags on and the copier off gets NEW_TAG_CORRECTION
	 * even when the data type is x-populate.
	 */
	private TagCorrectionType getCorrectionType(Match tu, String documentDataType) {

		if (isCopier()) {
			return TagCorrectionType.COPIER;
		}

		if (isNewTagCorrection(tu)) {
			return TagCorrectionType.NEW_TAG_CORRECTION;
		}

		if (isIgnoreTagCorrection(getQuerySource(), tu.getXliffSourceContent(), documentDataType)) {
			return TagCorrectionType.IGNORE;
		}

		if (isOldEnabled()) {
			return TagCorrectionType.OLD_TAG_CORRECTION;
		}

		if (!isOldEnabled()) {
			return TagCorrectionType.NO_TAG_CORRECTION;
		}

		return TagCorrectionType.IGNORE;
	}

	private Map<TagCorrectionType, Corrector> getCorrectionTypes() {
		return _correctionTypes;
	}

	private String getQuerySource() {
		return _querySource;
	}

	private boolean isCopier() {
		return getPenalizerConfiguration().getAutoCorrectorConfig() != null
				&& getPenalizerConfiguration().getAutoCorrectorConfig().isInsertSourceTagsToTarget();
	}

	/**
	 * True only when the data type is "x-populate" (case-insensitive) and the query source equals
	 * the match source ignoring case. A null or empty data type gives false.
	 */
	private boolean isIgnoreTagCorrection(String querySource, String matchSource, String documentDataType) {
		return StringUtils.isNotEmpty(documentDataType) && documentDataType.equalsIgnoreCase("x-populate")
				&& querySource.equalsIgnoreCase(matchSource);
	}

	/**
	 * The configuration and its auto-corrector config must both be present with correctTags on.
	 * Even then, only an exact score of 100 with non-empty string forms of the source and target
	 * lists qualifies.
	 */
	private boolean isNewTagCorrection(Match tu) {

		if (getPenalizerConfiguration() != null && getPenalizerConfiguration().getAutoCorrectorConfig() != null
				&& getPenalizerConfiguration().getAutoCorrectorConfig().isCorrectTags()) {
			return (tu.getScore() == 100 && StringUtils.isNotEmpty(tu.getSourceList().toString())
					&& StringUtils.isNotEmpty(tu.getTargetList().toString()));
		}

		return false;
	}

	private boolean isOldEnabled() {
		return getPenalizerConfiguration().isEnableTagCorrection();
	}

	private void log(Match tu) {
		if (logger.isDebugEnabled()) {
			logger.debug("\nPenalized TU score=" + tu.getScore() + "%:\n\tSRC = " + tu.getXliffSourceContent()
					+ "\n\tTRG = " + tu.getXliffTargetContent() + "\n\tAtt = " + tu.getAttributeMap() + "\n\t"
					+ tu.getEvaluation());
		}
	}

	/**
	 * TagCorrector calls initialize, then setQuery, then correct once for each match.
	 */
	private interface Corrector {
		void correct(Match tu);

		void initialize();

		void setQuery(String query);
	}

	private enum TagCorrectionType {
		NEW_TAG_CORRECTION, OLD_TAG_CORRECTION, NO_TAG_CORRECTION, IGNORE, COPIER;
	}

	/**
	 * The copier is created only if the insert-source-tags flag is set when initialize runs.
	 * Otherwise correct and setQuery do nothing.
	 */
	private class CopierCorrector implements Corrector {

		private TagCopier _tagCopier;

		@Override
		public void correct(Match tu) {

			if (getTagCopier() != null) {
				getTagCopier().correctTags(tu);
			}
		}

		@Override
		public void initialize() {
			if (isCopier()) {
				_tagCopier = TagCopier.getInstance();
			}
		}

		@Override
		public void setQuery(String query) {

			if (getTagCopier() != null) {
				getTagCopier().setQuery(query);
			}
		}

		private TagCopier getTagCopier() {
			return _tagCopier;
		}
	}

	/**
	 * Gets a new EmptyTagCorrector for the configuration on each initialize.
	 */
	private class EmptyCorrector implements Corrector {

		private EmptyTagCorrector _emptyTagCorrector;

		@Override
		public void correct(Match tu) {

			if (getEmptyTagCorrector() != null) {
				getEmptyTagCorrector().process(tu);
			}
		}

		@Override
		public void initialize() {
			_emptyTagCorrector = EmptyTagCorrector.getInstance(getPenalizerConfiguration());
		}

		@Override
		public void setQuery(String query) {

			if (getEmptyTagCorrector() != null) {
				getEmptyTagCorrector().setQueryTags(query);
			}
		}

		private EmptyTagCorrector getEmptyTagCorrector() {
			return _emptyTagCorrector;
		}
	}

	/**
	 * Gets a new TagAutoCorrector for the configuration on each initialize, then sends it the
	 * query tags.
	 */
	private class NewTagCorrection implements Corrector {

		private TagAutoCorrector _tagAutoCorrector;

		@Override
		public void correct(Match tu) {

			if (getTagAutoCorrector() != null) {
				getTagAutoCorrector().correctTags(tu);
			}
		}

		@Override
		public void initialize() {
			_tagAutoCorrector = TagAutoCorrector.getInstance(getPenalizerConfiguration());
		}

		@Override
		public void setQuery(String query) {

			if (getTagAutoCorrector() != null) {
				getTagAutoCorrector().setQueryTags(query);
			}
		}

		private TagAutoCorrector getTagAutoCorrector() {
			return _tagAutoCorrector;
		}
	}

	/**
	 * The leverager exists only after initialize and the segment list only after setQuery. correct
	 * uses both, so it depends on TagCorrector.setQuery having run first.
	 */
	private class OldCorrector implements Corrector {

		private TextTagList _docSegmentList;

		private TmMatchLeverager _leverager;

		@Override
		public void correct(Match tu) {
			getLeverager().leverage(tu, getDocSegmentList());
		}

		@Override
		public void initialize() {
			initializeLeverager();
		}

		@Override
		public void setQuery(String query) {
			_docSegmentList = new TextTagList(query);
		}

		private TextTagList getDocSegmentList() {
			return _docSegmentList;
		}

		private TmMatchLeverager getLeverager() {
			return _leverager;
		}

		/**
		 * The configuration is set on whichever leverager the property selects.
		 */
		private void initializeLeverager() {

			_leverager = new TmMatchLeverager2();
			if ("1".equals(LEVERAGER_ALG_ALGORITHM)) {
				_leverager = new TmMatchLeverager1();
			} else if ("2".equals(LEVERAGER_ALG_ALGORITHM)) {
				_leverager = new TmMatchLeverager2();
			} else if ("3".equals(LEVERAGER_ALG_ALGORITHM)) {
				_leverager = new TmMatchLeverager3();
			}
			_leverager.setPenalizerConfig(getPenalizerConfiguration());
		}
	}
}
