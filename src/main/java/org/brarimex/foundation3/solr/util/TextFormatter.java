/*
 * Builds text where one place can hold two variants, written as (raw|clean), with ^ escaping the
 * characters ^ ( ) and |. The add(char) and add(CharSequence) methods escape text, start, separate
 * and end write the group syntax, and unescaped appends text as is. add(text, action) reads such
 * text back through a small state machine, keeping the outside text plus the raw or the clean side
 * of each group. One StringBuilder holds the result, and reset or close empties it for reuse.
 */
package org.brarimex.foundation3.solr.util;

import org.brarimex.foundation3.solr.IReusable;

/**
 * Used to format a text with parenthesis grouping. This class is not thread
 * safe.
 */
public class TextFormatter implements IReusable<TextFormatter> {
  public static enum FormatAction {
    NONE, CLEAN, FORMAT;
  }

  private StringBuilder _builder = new StringBuilder(256);

  TextFormatter() {
  }

  /**
   * Puts ^ before the four syntax characters, so a(b becomes a^(b and add(text, action) later
   * copies it back as plain a(b.
   */
  public TextFormatter add(char c) {
    if (c == '^' || c == ')' || c == '(' || c == '|') {
      _builder.append('^');
    }
    _builder.append(c);
    return this;
  }

  public TextFormatter add(CharSequence text) {
    if (text != null) {
      for (int i = 0; i < text.length(); i++) {
        add(text.charAt(i));
      }
    }
    return this;
  }

  /**
   * NONE appends the text unchanged. Otherwise the states are 0 outside a group, 1 in the raw
   * side, 2 in the clean side, and 5, 6 and 7 right after a ^ in each. FORMAT keeps raw sides and
   * CLEAN keeps clean sides, so x(ab|cd)y gives xaby or xcdy, and escaped characters lose their ^.
   */
  public TextFormatter add(CharSequence text, FormatAction action) {
    if (text == null || text.length() == 0) {
      return this;
    }

    if (action == FormatAction.NONE) {
      _builder.append(text);
      return this;
    }

    char c;
    int state = 0;

    for (int i = 0; i < text.length(); i++) {
      c = text.charAt(i);

      if (state == 0) {
        state = handleState0(c);
      } else if (state == 1) {
        state = handleState1(c, action);
      } else if (state == 2) {
        state = handleState2(c, action);
      } else if (state == 5) {
        state = handleState5(c);
      } else if (state == 6) {
        state = handleState6(c, action);
      } else if (state == 7) {
        state = handleState7(c, action);
      }
    }

    // The text must end outside any group with no trailing ^, or IllegalArgumentException is
    // thrown. Characters already copied stay in the buffer, as they do when a handler throws
    // midway.
    if (state == 0) {
      return this;
    }
    throw new IllegalArgumentException();
  }

  /**
   * Replaces a buffer whose capacity has grown past 1024 so that a reused instance doesn't keep a
   * large array, then empties it.
   */
  @Override
  public TextFormatter close() {
    if (_builder.capacity() > 1024) {
      _builder = new StringBuilder(1024);
    }
    return reset();
  }

  public TextFormatter end() {
    _builder.append(')');
    return this;
  }

  /**
   * Returns the live buffer, so edits through it change this formatter's content.
   */
  public StringBuilder internal() {
    return _builder;
  }

  public TextFormatter place(CharSequence raw) {
    return start().add(raw).end();
  }

  /**
   * place("a|b", "c") writes (a^|b|c), which FORMAT reads back as a|b and CLEAN as c.
   */
  public TextFormatter place(CharSequence raw, CharSequence clean) {
    return start().add(raw).separate().add(clean).end();
  }

  @Override
  public TextFormatter reset() {
    _builder.setLength(0);
    return this;
  }

  public TextFormatter separate() {
    _builder.append('|');
    return this;
  }

  public TextFormatter start() {
    _builder.append('(');
    return this;
  }

  @Override
  public String toString() {
    return _builder.toString();
  }

  public String toText() {
    return _builder.toString();
  }

  /**
   * Nothing is escaped here, so any ( ) | ^ in the text acts as group syntax for a later add(text,
   * action).
   */
  public TextFormatter unescaped(CharSequence text) {
    if (text != null) {
      _builder.append(text);
    }
    return this;
  }

  /**
   * Outside a group, a bare ) or | is rejected.
   */
  private int handleState0(char c) {
    if (c == ')' || c == '|') {
      throw new IllegalArgumentException();
    } else if (c == '(') {
      return 1;
    } else if (c == '^') {
      return 5;
    } else {
      _builder.append(c);
      return 0;
    }
  }

  private int handleState1(char c, FormatAction action) {
    if (c == '(') {
      throw new IllegalArgumentException();
    } else if (c == ')') {
      return 0;
    } else if (c == '|') {
      return 2;
    } else if (c == '^') {
      return 6;
    } else {
      if (action == FormatAction.FORMAT) {
        _builder.append(c);
      }
      return 1;
    }
  }

  private int handleState2(char c, FormatAction action) {
    if (c == '(' || c == '|') {
      throw new IllegalArgumentException();
    } else if (c == ')') {
      return 0;
    } else if (c == '^') {
      return 7;
    } else {
      if (action == FormatAction.CLEAN) {
        _builder.append(c);
      }
      return 2;
    }
  }

  /**
   * A character escaped outside a group is copied whatever the action.
   */
  private int handleState5(char c) {
    _builder.append(c);
    return 0;
  }

  private int handleState6(char c, FormatAction action) {
    if (action == FormatAction.FORMAT) {
      _builder.append(c);
    }
    return 1;
  }

  private int handleState7(char c, FormatAction action) {
    if (action == FormatAction.CLEAN) {
      _builder.append(c);
    }
    return 2;
  }
}
