/*
 * Escapes '/', line feed and carriage return into two-character sequences led by '/', and
 * unescapeNewLine parses them back, so unescaping an escaped string returns the input. Null passes
 * through both methods unchanged.
 */
package org.brarimex.tm3.commonlayer.util;

import org.brarimex.tm3.api.TmParseException;

public class NewLineHelper {

  public static String escapeNewLine(String source) {
    if (source == null) {
      return null;
    }

    StringBuilder result = new StringBuilder();
    int count = source.length();
    for (int i = 0; i < count; i++) {
      char currentCh = source.charAt(i);
      switch (currentCh) {
      case '/':
        result.append("//"); //$NON-NLS-1$
        break;
      case '\n':
        result.append("/n"); //$NON-NLS-1$
        break;
      case '\r':
        result.append("/r"); //$NON-NLS-1$
        break;
      default:
        result.append(currentCh);
        break;
      }
    }
    return result.toString();
  }

  public static String unescapeNewLine(String source) throws TmParseException {
    if (source == null) {
      return null;
    }

    StringBuilder result = new StringBuilder();
    int i = 0;
    // The loop stops one character short of the end, so a '/' always has a following character to
    // read; the i++ below consumes that character.
    int count = source.length() - 1;
    for (; i < count; i++) {
      char currentCh = source.charAt(i);
      if (currentCh == '/') {
        i++;
        switch (source.charAt(i)) {
        case 'n':
          result.append('\n');
          break;
        case 'r':
          result.append('\r');
          break;
        case '/':
          result.append('/');
          break;
        default:
          throw new TmParseException(String.format(Messages.getString("NewLineHelper.0"), "/" + source.charAt(i), //$NON-NLS-1$ //$NON-NLS-2$
              source));
        }
      } else {
        result.append(currentCh);
      }
    }
    // i equals count only when the last character was not consumed by an escape. "a/n" ends with i
    // at 3, past count 2, and skips this block; "ab" reaches it and appends 'b'. An empty string
    // gives count -1 and returns empty.
    if (i == count) {
      char lastCh = source.charAt(count);
      // A trailing '/' with nothing after it is a parse error.
      if (lastCh == '/') {
        throw new TmParseException(String.format(Messages.getString("CommonLayerUtils.15"), "/", source)); //$NON-NLS-1$ //$NON-NLS-2$
      }
      result.append(lastCh);
    }

    return result.toString();
  }
}
