/*
 * Holds one match returned by the remote TM in its Wordfast-encoded form and decodes it lazily
 * into XLIFF content. The source is decoded first with WordFastCodec, which fills a tag map that
 * target decoding then reads, so the target getter always triggers source decoding. Decoded
 * strings, the source element and the plain source text are cached in fields after first use.
 * toXliffTmSegment copies the match data and metadata into an XliffTmSegment marked as remote,
 * non-MT and from the GL server engine.
 */
package org.brarimex.tm3.gltm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.differences.DifferencesEvaluation;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetEngine;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.util.wordfast.WordFastCodec;

public class GLTmSegmentMatch implements TmSegmentMatch {
	private static final long serialVersionUID = -7785913890645497648L;

	private Map<String, String> _attributeMap;
	private String _cleanSourceText;
	private Date _creationDate;
	private String _creationUser;
	private DifferencesEvaluation _differencesEvaluation;
	private MatchEvaluation _evaluation;
	private int _score;
	private boolean _secondary;
	private XliffSource _source;
	private String _sourceContent;
	private Locale _sourceLocale;
	private Range _subRange;
	private String _targetContent;
	private Locale _targetLocale;
	private String _tmName;
	private String _wfSourceContent;
	/**
	 * Tag map filled by source decoding and read by target decoding; it stays null until the
	 * source has been decoded.
	 */
	private Map<Integer, Integer> _wfTags;
	private String _wfTargetContent;
	private String _workgroup;
	private String _sourceBeforeCorrection;
	private String _targetBeforeCorrection;
	private ExecutionTime _executionTime;

	public GLTmSegmentMatch(String wfSourceContent, String wfTargetContent, Locale sourceLocale, Locale targetLocale,
			String tmName, boolean isSecondaryTm, String creationUser, Date creationDate, int score, String workgroup,
			Map<String, String> attributeMap, ExecutionTime executionTime) {
		_wfSourceContent = wfSourceContent;
		_wfTargetContent = wfTargetContent;
		_sourceLocale = sourceLocale;
		_targetLocale = targetLocale;
		_tmName = tmName;
		_secondary = isSecondaryTm;
		_creationUser = creationUser;
		_creationDate = creationDate;
		_score = score;
		_workgroup = workgroup;
		_attributeMap = attributeMap;
		// The before-correction values keep the encoded Wordfast strings, not the decoded XLIFF
		// content.
		_sourceBeforeCorrection = wfSourceContent;
		_targetBeforeCorrection = wfTargetContent;
		_executionTime = executionTime;
	}

	@Override
	public Map<String, String> getAttributeMap() {
		return _attributeMap;
	}

	/**
	 * Computed once from the parsed source element and cached, so later calls return the same
	 * text.
	 */
	public String getCleanSourceText() {
		if (_cleanSourceText == null) {
			_cleanSourceText = getSource().extractTextOnly();
		}
		return _cleanSourceText;
	}

	@Override
	public Date getCreationDate() {
		return _creationDate;
	}

	@Override
	public String getCreationUser() {
		return _creationUser;
	}

	public DifferencesEvaluation getDifferencesEvaluation() {
		return _differencesEvaluation;
	}

	@Override
	public MatchEvaluation getEvaluation() {
		return _evaluation;
	}

	/**
	 * No separate modification data is kept; modification user and date mirror the creation
	 * values.
	 */
	public Date getModificationDate() {
		return getCreationDate();
	}

	public String getModificationUser() {
		return getCreationUser();
	}

	public String getNextMd5Checksum() {
		return null;
	}

	public String getPreviousMd5Checksum() {
		return null;
	}

	@Override
	public int getScore() {
		return _score;
	}

	public Locale getSourceLocale() {
		return _sourceLocale;
	}

	public Range getSubRange() {
		return _subRange;
	}

	public Locale getTargetLocale() {
		return _targetLocale;
	}

	public String getTmId() {
		return "";
	}

	public String getTmName() {
		return _tmName;
	}

	@Override
	public String getWfSourceContent() {
		return _wfSourceContent;
	}

	public String getWfTargetContent() {
		return _wfTargetContent;
	}

	public String getWorkgroup() {
		return _workgroup;
	}

	@Override
	public String getXliffSourceContent() {
		return getSourceContent();
	}

	@Override
	public String getXliffTargetContent() {
		return getTargetContent();
	}

	public boolean isMt() {
		return false;
	}

	@Override
	public boolean isPrivate() {
		// A match counts as private whenever it has a non-empty workgroup; a null or empty
		// workgroup means public.
		return StringUtils.isNotEmpty(getWorkgroup());
	}

	public boolean isRemote() {
		return true;
	}

	public boolean isSecondary() {
		return _secondary;
	}

	public void setDifferencesEvaluation(DifferencesEvaluation differencesEvaluation) {
		_differencesEvaluation = differencesEvaluation;
	}

	@Override
	public void setEvaluation(MatchEvaluation evaluation) {
		_evaluation = evaluation;
	}

	@Override
	public void setScore(int score) {
		// Only the stored score changes; toXliffTmSegment reads it when building the target, so
		// later conversions use the new value.
		_score = score;
	}

	public void setSubRange(Range subRange) {
		_subRange = subRange;
	}

	@Override
	public XliffTmSegment toXliffTmSegment() throws TmException {
		// Building the target decodes the source as well, since getTargetContent depends on the
		// tag map that source decoding fills.
		Element _targetElement = XliffUtils.createTargetElement(getTargetContent());
		XliffTarget xliffTarget = new XliffTarget(_targetElement, null);
		// The current score is written onto the target element, and the segment is flagged remote
		// and non-MT to agree with isRemote and isMt.
		xliffTarget.updateScore(getScore());
		XliffTmSegment xliffTmSegment = new XliffTmSegment(getSource(), getSourceLocale(), xliffTarget,
				getTargetLocale());
		xliffTmSegment.setAttributeMap(getAttributeMap());
		xliffTmSegment.setCreationUser(getCreationUser());
		xliffTmSegment.setCreationDate(getCreationDate());
		xliffTmSegment.setWorkgroup(getWorkgroup());
		xliffTmSegment.setDifferencesEvaluation(getDifferencesEvaluation());
		xliffTmSegment.setEvaluation(getEvaluation());
		xliffTmSegment.setSubRange(getSubRange());
		xliffTmSegment.setTmName(getTmName());
		xliffTmSegment.setSecondary(isSecondary());
		xliffTmSegment.setRemote(true);
		xliffTmSegment.setMt(false);
		xliffTmSegment.setSourceBeforeCorrection(getSourceBeforeCorrection());
		xliffTmSegment.setTargetBeforeCorrection(getTargetBeforeCorrection());
		// The execution time passed at construction is carried over unchanged.
		xliffTmSegment.setExecutionTime(_executionTime);
		xliffTmSegment.setTargetEngine(XliffTargetEngine.WF_GL_SERVER_TM);
		return xliffTmSegment;
	}

	public XliffTargetEngine getTargetEngine() {
		return XliffTargetEngine.WF_GL_SERVER_TM;
	}

	public ExecutionTime getExecutionTime() {
		return _executionTime;
	}

	private XliffSource getSource() {
		if (_source == null) {
			// Parses the decoded source into a segment element once; later calls reuse the same
			// XliffSource.
			Element _sourceElement = XliffUtils.createSegmentElement(getSourceContent());
			_source = new XliffSource(_sourceElement, null);
		}
		return _source;
	}

	private String getSourceContent() {
		if (_sourceContent == null) {
			// A fresh tag map is created for the decoding pass and filled by decodeSource;
			// getWfTags hands it to target decoding.
			_wfTags = new HashMap<>();
			_sourceContent = WordFastCodec.decodeSource(getWfSourceContent(), _wfTags);
		}
		return _sourceContent;
	}

	private String getTargetContent() {
		if (_targetContent == null) {
			// decoding the source fills the tag map the target decoding relies on
			getSourceContent();
			_targetContent = WordFastCodec.decodeTarget(getWfTargetContent(), getWfTags());
		}
		return _targetContent;
	}

	private Map<Integer, Integer> getWfTags() {
		return _wfTags;
	}

	public String getSourceBeforeCorrection() {
		return _sourceBeforeCorrection;
	}

	public String getTargetBeforeCorrection() {
		return _targetBeforeCorrection;
	}
}
