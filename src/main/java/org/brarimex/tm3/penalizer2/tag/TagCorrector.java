/*
 * Applies one of several tag-correction strategies to each translation-memory match, then logs the
 * match. The constructor registers one Corrector per strategy in a map. setQuery stores the query
 * source and re-initializes every corrector before handing it the query, so it must run before
 * calculateTagPenalty. For each match, getCorrectionType picks a strategy from the penalizer
 * configuration, the document data type and the match itself, and the mapped corrector, if there
 * is one, corrects the match.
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

	/**
	 * Read once at class load; OldCorrector uses it to choose its leverager implementation.
	 */
	private static final String LEVERAGER_ALG_ALGORITHM = System.getProperty("leverager.algorithm");

	/**
	 * Logs under the TmMatchPenalizer category, so that logger's settings decide whether the debug
	 * output appears.
	 */
	private static final Log logger = LogFactory.getLog(TmMatchPenalizer.class);

	private Map<TagCorrectionType, Corrector> _correctionMap;
	private PenalizerConfiguration _penalizerConfiguration;
	private String _querySource;

	public TagCorrector(PenalizerConfiguration penalizerConfiguration) {
		_penalizerConfiguration = penalizerConfiguration;

		// IGNORE gets no entry, so the containsKey check skips correction for such matches while
		// they are still logged.
		_correctionMap = new HashMap<>();
		_correctionMap.put(TagCorrectionType.OLD_TAG_CORRECTION, new OldCorrector());
		_correctionMap.put(TagCorrectionType.NEW_TAG_CORRECTION, new NewTagCorrection());
		_correctionMap.put(TagCorrectionType.NO_TAG_CORRECTION, new EmptyCorrector());
		_correctionMap.put(TagCorrectionType.COPIER, new CopierCorrector());
	}

	public void calculateTagPenalty(List<Match> matches, String documentDataType) {

		for (Match tu : matches) {
			
			TagCorrectionType type = getCorrectionType(tu, documentDataType);
			if (getCorrectionMap().containsKey(type))
				getCorrectionMap().get(type).correct(tu);

			log(tu);
		}
	}

	public PenalizerConfiguration getPenalizerConfiguration() {
		return _penalizerConfiguration;
	}

	public void setQuery(String query) {
		_querySource = query;
		// Each corrector is initialized before it receives the query. The copier, new and empty
		// correctors create their helper in initialize and skip setQuery while it is null.
		// OldCorrector builds a fresh leverager for every query.
		for (TagCorrectionType type : getCorrectionMap().keySet()) {
			getCorrectionMap().get(type).initialize();
			getCorrectionMap().get(type).setQuery(query);
		}
	}

	private Map<TagCorrectionType, Corrector> getCorrectionMap() {
		return _correctionMap;
	}

	/**
	 * Checks run in priority order. The copier setting wins over everything. New correction needs
	 * enabled tag correction, the correctTags option, and non-empty source and target tag lists.
	 * An x-populate document whose match source equals the query, ignoring case, is left alone.
	 * Otherwise, enabled tag correction falls back to the old leverager.
	 */
	private TagCorrectionType getCorrectionType(Match tu, String documentDataType) {

		if (isCopier())
			return TagCorrectionType.COPIER;

		if (isNewTagCorrection(tu))
			return TagCorrectionType.NEW_TAG_CORRECTION;

		if (isIgnoreTagCorrection(getQuerySource(), tu.getXliffSourceContent(), documentDataType))
			return TagCorrectionType.IGNORE;

		if (isOldEnabled())
			return TagCorrectionType.OLD_TAG_CORRECTION;

		// Reaching this line means tag correction is disabled, so the result is NO_TAG_CORRECTION.
		return (!isOldEnabled()) ? TagCorrectionType.NO_TAG_CORRECTION : TagCorrectionType.IGNORE;
	}

	private String getQuerySource() {
		return _querySource;
	}

	private boolean isCopier() {
		return getPenalizerConfiguration().getAutoCorrectorConfig() != null
				&& getPenalizerConfiguration().getAutoCorrectorConfig().isInsertSourceTagsToTarget();
	}

	private boolean isIgnoreTagCorrection(String querySource, String matchSource, String documentDataType) {
		return StringUtils.isNotEmpty(documentDataType) && documentDataType.equalsIgnoreCase("x-populate")
				&& querySource.equalsIgnoreCase(matchSource);
	}

	private boolean isNewTagCorrection(Match tu) {

		if (getPenalizerConfiguration() != null && getPenalizerConfiguration().isEnableTagCorrection()
				&& getPenalizerConfiguration().getAutoCorrectorConfig() != null
				&& getPenalizerConfiguration().getAutoCorrectorConfig().isCorrectTags()) {
			// The tag lists are tested through their string form; an empty rendering on either
			// side sends the match on to the later checks.
			return StringUtils.isNotEmpty(tu.getSourceList().toString())
					&& StringUtils.isNotEmpty(tu.getTargetList().toString());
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

	private interface Corrector {

		void correct(Match tu);

		void initialize();

		void setQuery(String source);
	}

	/**
	 * Acquires a TagCopier only when the copier option is set at the time setQuery runs; until
	 * then, correct and setQuery do nothing.
	 */
	private class CopierCorrector implements Corrector {

		private TagCopier _tagCopier;

		@Override
		public void correct(Match tu) {
			if (getTagCopier() != null)
				getTagCopier().correctTags(tu);
		}

		@Override
		public void initialize() {
			if (isCopier()) {
				_tagCopier = TagCopier.getInstance();
			}
		}

		@Override
		public void setQuery(String source) {
			if (getTagCopier() != null)
				getTagCopier().setQuery(source);
		}

		private TagCopier getTagCopier() {
			return _tagCopier;
		}
	}

	/**
	 * Keeps the query as a TextTagList and passes it, along with each match, to the leverager
	 * chosen in initialize.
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
		public void setQuery(String source) {
			_docSegmentList = new TextTagList(source);
		}

		private TextTagList getDocSegmentList() {
			return _docSegmentList;
		}

		private TmMatchLeverager getLeverager() {
			return _leverager;
		}

		private void initializeLeverager() {
			// TmMatchLeverager2 is used when the property is unset or holds any value other than
			// "1", "2" or "3".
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

	/**
	 * Fetches a TagAutoCorrector for the current configuration on every initialize and gives it
	 * the query text as its query tags.
	 */
	private class NewTagCorrection implements Corrector {

		private TagAutoCorrector _tagAutoCorrector;

		@Override
		public void correct(Match tu) {
			if (getTagAutoCorrector() != null)
				getTagAutoCorrector().correctTags(tu);
		}

		@Override
		public void initialize() {
			_tagAutoCorrector = TagAutoCorrector.getInstance(getPenalizerConfiguration());
		}

		@Override
		public void setQuery(String source) {
			if (getTagAutoCorrector() != null) {
				getTagAutoCorrector().setQueryTags(source);
			}
		}

		private TagAutoCorrector getTagAutoCorrector() {
			return _tagAutoCorrector;
		}
	}

	/**
	 * Used when tag correction is off. Its EmptyTagCorrector is fetched on every initialize with
	 * the current configuration and processes each such match.
	 */
	private class EmptyCorrector implements Corrector {

		private EmptyTagCorrector _emptyTagCorrector;

		@Override
		public void correct(Match tu) {
			if (getEmptyTagCorrector() != null)
				getEmptyTagCorrector().process(tu);
		}

		@Override
		public void initialize() {
			_emptyTagCorrector = EmptyTagCorrector.getInstance(getPenalizerConfiguration());
		}

		@Override
		public void setQuery(String source) {
			if (getEmptyTagCorrector() != null) {
				getEmptyTagCorrector().setQueryTags(source);
			}
		}

		private EmptyTagCorrector getEmptyTagCorrector() {
			return _emptyTagCorrector;
		}
	}

	private enum TagCorrectionType {
		NEW_TAG_CORRECTION, 
		OLD_TAG_CORRECTION, 
		NO_TAG_CORRECTION, 
		IGNORE,
		COPIER;
	}
}
