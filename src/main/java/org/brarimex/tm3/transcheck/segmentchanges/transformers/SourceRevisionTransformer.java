/*
 * Converts one source revision into a map of its user, phase name, date, source content and
 * segment state. Each highlighted content piece goes through a ContentHolderTransformer, and the
 * target state is mapped by an XliffTargetStateReportEnumParser. Both helpers are held for the
 * life of the instance.
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.transcheck.segmentchanges.XliffTargetStateReportEnumParser;
import org.brarimex.tm3.transcheck.segmentchanges.data.HighlightedContentHolder;
import org.brarimex.tm3.transcheck.segmentchanges.data.SourceRevision;

public class SourceRevisionTransformer {

	private static final String USER = "user";
	private static final String PHASE = "phase";
	private static final String DATE = "date";
	private static final String SOURCE = "source";
	private static final String SEGMENT_STATE = "segmentState";

	private final ContentHolderTransformer _contentHolderTransformer;
	private final XliffTargetStateReportEnumParser _targetStateEnumParser;

	/**
	 * The no-argument constructor gets its own ContentHolderTransformer through the null fallback
	 * below.
	 */
	public SourceRevisionTransformer() {
		this(null);
	}

	/**
	 * Lets a caller share one ContentHolderTransformer between this transformer and its own
	 * content; null means a new one is created.
	 */
	protected SourceRevisionTransformer(ContentHolderTransformer contentHolderTransformer) {
		_contentHolderTransformer = contentHolderTransformer != null ? contentHolderTransformer
				: new ContentHolderTransformer();
		_targetStateEnumParser = new XliffTargetStateReportEnumParser();
	}

	public Object transform(SourceRevision sourceRevision) {
		Map<String, Object> transformedSourceRevision = new HashMap<>();
		transformedSourceRevision.put(USER, sourceRevision.getUsername());
		transformedSourceRevision.put(PHASE, sourceRevision.getPhaseName());
		transformedSourceRevision.put(DATE, sourceRevision.getDate());
		transformedSourceRevision.put(SOURCE, transformSourceContent(sourceRevision.getSource()));
		transformedSourceRevision.put(SEGMENT_STATE, getTargetStateEnumParser().parse(sourceRevision.getTargetState()));

		return transformedSourceRevision;
	}

	private ContentHolderTransformer getContentHolderTransformer() {
		return _contentHolderTransformer;
	}

	private XliffTargetStateReportEnumParser getTargetStateEnumParser() {
		return _targetStateEnumParser;
	}

	/**
	 * Keeps the order of the content pieces; an empty list gives an empty list, and the list must
	 * not be null.
	 */
	private List<Object> transformSourceContent(List<HighlightedContentHolder> sourceContent) {
		List<Object> transformedContent = new LinkedList<>();

		sourceContent.forEach(contentHolder -> {
			transformedContent.add(getContentHolderTransformer().transform(contentHolder));
		});

		return transformedContent;
	}
}
