/*
 * Hands out the begin and end character runs of a target in pieces, one call at a time, keeping
 * separate cursors _beginIndex and _index. setTargetBeginChars and setTargetEndChars load the
 * runs, and reset clears both. Each append call without last returns at most text.length()
 * characters. A call with last also returns everything still left.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import com.ibm.icu.lang.UCharacter;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

class PunctuationAppender {
  private int _beginIndex = 0;
  private char[] _targetBeginChars;
  private int _index = 0;
  private char[] _targetEndChars;
  private int _queryBeginSize;
  private int _queryEndSize;

  private boolean isWhiteSpace(char c) {
    return UCharacter.isSpaceChar(c) || UCharacter.isWhitespace(c) || c == '\t';
  }

  /**
   * Sums the before and after text lengths of tags at position 0, or at position 1 when end is
   * true.
   */
  private int size(List<Tag> queryTags, boolean end) {
    int size = 0;
    for (Tag t : queryTags) {
      if (end && t.getPosition() == 1) {
        size += t.getBeforeTag().length();
        size += t.getAfterTag().length();
      } else if (end == false && t.getPosition() == 0) {
        size += t.getBeforeTag().length();
        size += t.getAfterTag().length();
      }
    }
    return size;
  }

  /**
   * Example: with begin chars ". " and text "a", the first call returns "." once its
   * non-whitespace count reaches 1; a later call with last returns " ".
   */
  String appendAtBegin(String text, boolean last) {
    StringBuilder builder = new StringBuilder();
    if (_targetBeginChars != null) {
      int sizeWWS = getWWS(text).length();
      if (StringUtils.isNotEmpty(text) && _beginIndex < _targetBeginChars.length) {
        for (int i = 0; i < text.length() && _beginIndex < _targetBeginChars.length; i++) {
          builder.append(_targetBeginChars[_beginIndex]);
          _beginIndex++;
          // The early stop applies only when the run length differs from the query's before and
          // after size; otherwise exactly text.length() characters go out.
          if (_queryBeginSize != _targetBeginChars.length && last == false) {
            if (sizeWWS == getWWS(builder.toString()).length()) {
              break;
            }
          }
        }

      }
      // The last call flushes what is left even for empty text, so no begin character is lost.
      if (last && _beginIndex < _targetBeginChars.length) {
        while (_beginIndex < _targetBeginChars.length) {
          builder.append(_targetBeginChars[_beginIndex]);
          _beginIndex++;
        }

      }
    }

    return builder.toString();
  }

  /**
   * Same as appendAtBegin, using the end run, _index and _queryEndSize.
   */
  String appendAtEnd(String text, boolean last) {
    StringBuilder builder = new StringBuilder();
    if (_targetEndChars != null) {
      int sizeWWS = getWWS(text).length();
      if (StringUtils.isNotEmpty(text) && _index < _targetEndChars.length) {
        for (int i = 0; i < text.length() && _index < _targetEndChars.length; i++) {
          builder.append(_targetEndChars[_index]);
          _index++;
          if (_queryEndSize != _targetEndChars.length && last == false) {
            if (sizeWWS == getWWS(builder.toString()).length()) {
              break;
            }
          }
        }
      }
      if (last && _index < _targetEndChars.length) {
        while (_index < _targetEndChars.length) {
          builder.append(_targetEndChars[_index]);
          _index++;
        }
      }

    }
    return builder.toString();
  }

  String getWWS(String text) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (isWhiteSpace(c) == false) {
        builder.append(text.charAt(i));
      }
    }
    return builder.toString();
  }

  void reset() {
    _beginIndex = 0;
    _index = 0;
    _queryBeginSize = 0;
    _queryEndSize = 0;
    _targetEndChars = null;
    _targetBeginChars = null;
  }

  void setTargetBeginChars(String text, List<Tag> queryTags) {
    if (StringUtils.isNotEmpty(text)) {
      _targetBeginChars = text.toCharArray();
      _beginIndex = 0;
      _queryBeginSize = size(queryTags, false);
    } else {
      // An empty or null text leaves the cursor and query size as they were.
      _targetBeginChars = new char[0];
    }
  }

  void setTargetEndChars(String text, List<Tag> queryTags) {
    if (StringUtils.isNotEmpty(text)) {
      _targetEndChars = text.toCharArray();
      _index = 0;
      _queryEndSize = size(queryTags, true);
    } else {
      _targetEndChars = new char[0];
    }
  }
}
