/*
 * Shared helpers for translation-check components: they turn XLIFF content into lightweight tag
 * records, pick characters and words out of target text, decide whether a segment should be
 * checked given the skip options for unedited matches, and append SegmentError entries to a list
 * the caller owns. Subclasses call these helpers from their own check methods. The class keeps no
 * per-check state, only a constant set of characters that are ignored at the end of text.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.solr.analyzer.TokenExtractor;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;

public class BaseErrorChecker {
  /**
   * Characters that getLastChar skips, along with blanks and non-breaking spaces, when it looks
   * for the last real character of a string.
   */
  private static final Set<Character> IGNORABLE_CHARACTERS = Set.of(
      Character.valueOf('\u202c'),
      Character.valueOf('\u200b'));

  /**
   * Snapshot of one inline placeable: its tag name, index, reference id, content type and required
   * flag. The derived flags are computed once, in the constructor, so checks can compare tags
   * without walking the content again.
   */
  protected static class MiniTag {
    String  ctype;
    String  id;
    boolean isFormatting;
    boolean isPairedClose;
    boolean isPairedOpen;
    String  name;
    String  rid;
    boolean required;

    public MiniTag(final String name,
        final String id,
        final String rid,
        final String ctype,
        final boolean required) {
      this.name = name;
      this.id = id;
      this.rid = rid;
      this.ctype = ctype;
      this.required = required;

      // The flags are fixed here: bpt and bx count as paired openers, ept and ex as paired
      // closers, and any other tag name leaves both false. The name must not be null, because
      // equals is called on it.
      isFormatting = XliffUtils.isRenderableFormattingType(ctype);
      isPairedOpen = name.equals(PlaceableTagName.BPT.tagName())
          || name.equals(PlaceableTagName.BX.tagName());

      isPairedClose = name.equals(PlaceableTagName.EPT.tagName())
          || name.equals(PlaceableTagName.EX.tagName());

      // A paired opener or closer with a blank rid cannot be linked to its partner, so
      // construction fails with a RuntimeException that carries a localized message.
      if ((isPairedOpen || isPairedClose) && StringUtils.isBlank(rid))
        throw new RuntimeException(Messages.getString("BaseErrorChecker.1")); //$NON-NLS-1$
    }

    /**
     * Equality looks only at id, so tags with the same id are equal even when their names or rids
     * differ.
     */
    @Override
    public boolean equals(final Object o) {
      final MiniTag tag = (MiniTag) o;
      return id.equals(tag.id);
    }
  }

  protected BaseErrorChecker() {
  }

  /**
   * Each addError overload builds one SegmentError from its arguments and appends it to the given
   * list. Only this form also returns the new error to the caller.
   */
  protected SegmentError addError(
      final List<SegmentError> errors,
      final ValidationCheckType type,
      final ValidationResultType severity,
      final String comment,
      final String explanation) {
    final SegmentError result = new SegmentError(type, severity, comment, explanation);

    errors.add(result);

    return result;
  }

  protected void addError(
      final List<SegmentError> errors,
      final ValidationCheckType type,
      final ValidationResultType severity,
      final String comment,
      final String explanation,
      final List<XliffAltTranslation> revisions) {
    errors.add(new SegmentError(type, severity, comment, explanation, revisions));
  }

  protected void addError(
      final List<SegmentError> errors,
      final ValidationCheckType type,
      final ValidationResultType severity,
      final String comment,
      final String explanation,
      final SegmentError.Highlights highlights) {
    errors.add(new SegmentError(type, severity, comment, explanation, highlights));
  }

  protected void addError(
      final List<SegmentError> errors,
      final ValidationCheckType type,
      final ValidationResultType severity,
      final String comment,
      final String explanation,
      final String sourceWord,
      final String targetWord,
      final String incorrectTargetWord,
      final SegmentError.Highlights highlights) {
    errors.add(
        new SegmentError(type, severity, comment, explanation, sourceWord, targetWord, incorrectTargetWord, highlights));
  }

  /**
   * Returns false only when a skip flag applies. With skipUneditedContexts, an in-context match
   * whose edit status is not MODIFIED is skipped; with skipUneditedExacts, an exact or golden
   * match that is not MODIFIED is skipped. For example, EXACT_MATCH with an unedited status and
   * skipUneditedExacts true gives false, while the same segment with status MODIFIED gives true. A
   * segment without a target is always checked.
   */
  protected boolean canCheckSegment(
      final XliffSegment segment,
      final boolean skipUneditedExacts,
      final boolean skipUneditedContexts) {
    // When both skip flags are off, nothing is filtered, so the target is never read.
    if (!skipUneditedExacts && !skipUneditedContexts)
      return true;

    final XliffTarget xliffTarget = segment.getTarget();
    if (xliffTarget == null)
      return true;

    final XliffTargetStateQualifierEnum targetMatch = xliffTarget.getStateQualifier();
    final XliffSegmentEditStatus status = segment.getEditStatus();

    if (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(targetMatch))
      if (!XliffSegmentEditStatus.MODIFIED.equals(status) && skipUneditedContexts)
        return false;

    if (XliffTargetStateQualifierEnum.EXACT_MATCH.equals(targetMatch)
        || XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(targetMatch))
      if (!XliffSegmentEditStatus.MODIFIED.equals(status) && skipUneditedExacts)
        return false;

    return true;
  }

  /**
   * Keeps only paired openers and closers, in their original order, in a new list; the input list
   * is not modified.
   */
  protected ArrayList<MiniTag> filterByPairedTags(final ArrayList<MiniTag> tags) {
    final ArrayList<MiniTag> result = new ArrayList<>();

    for (int i = 0, max = tags.size(); i < max; i++) {
      final MiniTag tag = tags.get(i);

      if (tag.isPairedOpen || tag.isPairedClose)
        result.add(tag);
    }

    return result;
  }

  /**
   * Returns the first character that is neither blank nor a non-breaking space, or the sentinel
   * 0xffff when no such character is found.
   */
  protected char getFirstChar(final String segment) {
    for (int i = 0, max = segment.length() - 1; i < max; i++) {
      final char ch = segment.charAt(i);

      if (!Text.isBlankOrNbsp(ch))
        return ch;
    }

    return 0xffff;
  }

  /**
   * Works like getTags but keeps only the placeables that XliffUtils treats as renderable
   * formatting tags. Null content gives an empty list.
   */
  protected ArrayList<MiniTag> getFormattingTags(final XliffContent segment) {
    final ArrayList<MiniTag> result = new ArrayList<>();

    if (segment == null)
      return result;

    for (final TextHolder obj : segment.getTextHolderIterator())
      if (obj instanceof TypedPlaceable) {
        final TypedPlaceable tag = (TypedPlaceable) obj;

        if (XliffUtils.isRenderableFormattingTag(tag))
          result.add(new MiniTag(tag.getTagName(),
              tag.getIndex(),
              tag.getReferenceId(),
              tag.getType().getType(),
              tag.isRequired()));
      }

    return result;
  }

  protected char getLastChar(final String segment) {
    int offset = segment.length() - 1;

    char lastChar = segment.charAt(offset);
    while ((Text.isBlankOrNbsp(lastChar) || IGNORABLE_CHARACTERS.contains(lastChar)) && offset > 0) {
      lastChar = segment.charAt(--offset);
    }

    return lastChar;
  }

  /**
   * Collects every typed placeable in the content as a MiniTag, in iteration order. Null content
   * gives an empty list.
   */
  protected ArrayList<MiniTag> getTags(final XliffContent segment) {
    return (segment == null) ? new ArrayList<>() : getTagsInternal(segment.getTextHolderIterator());
  }

  /**
   * Same as getTags, but walks the content's accepted-changes text holder iterator instead of the
   * plain one.
   */
  protected ArrayList<MiniTag> getTagsWithAcceptedTags(final XliffContent segment) {
    return (segment == null) ? new ArrayList<>() : getTagsInternal(segment.getAcceptedChangesTextHolderIterator());
  }

  /**
   * Returns every tag whose id equals the given id, in list order. An empty result means no match.
   * The id must not be null.
   */
  protected List<MiniTag> getTagsById(final List<MiniTag> tags, final String id) {
    final List<MiniTag> result = new ArrayList<>();
    for (final MiniTag tag : tags) {
      if (id.equals(tag.id)) {
        result.add(tag);
      }
    }
    return result;
  }

  /**
   * Splits the text into tokens with the standard Solr-based extractor for the locale, appending
   * them to a fresh list in the order the analyzer emits them.
   */
  protected List<String> getWords(
      final String segment,
      final Locale locale) {
    final List<String> result = new ArrayList<>();
    final TokenExtractor tokenizer = SolrAnalyzerHelper.getStandardExtractor(locale, false, false, false);

    tokenizer.tokensFromAnalysis(result, segment);

    return result;
  }

  private ArrayList<MiniTag> getTagsInternal(final Iterable<TextHolder> iterator) {
    final ArrayList<MiniTag> result = new ArrayList<>();
    // The iterable must be an AbstractXliffContent.TextHolderIterator, or this cast throws
    // ClassCastException. Both callers pass iterables obtained from XliffContent getters.
    final AbstractXliffContent.TextHolderIterator it = (AbstractXliffContent.TextHolderIterator) iterator;

    for (final TextHolder obj : it)
      if (obj instanceof TypedPlaceable) {
        final TypedPlaceable tag = (TypedPlaceable) obj;

        result.add(new MiniTag(tag.getTagName(),
            tag.getIndex(),
            tag.getReferenceId(),
            tag.getType().getType(),
            tag.isRequired()));
      }

    return result;
  }
}
