package org.brarimex.foundation3.solr.analyzer;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.BreakIterator;
import com.ibm.icu.text.UTF16;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.io.Reader;
import java.text.CharacterIterator;
import java.util.ArrayList;

import org.brarimex.foundation3.solr.model.analyzer.CharacterType;
import org.brarimex.foundation3.solr.model.analyzer.LocaleHolder;
import org.brarimex.foundation3.solr.util.ComponentCache;
import org.brarimex.foundation3.solr.util.ICUHelper;
import org.brarimex.foundation3.solr.util.SimpleCharacterIterator;

/**
 * Consumer for n-gram tokenizers.
 */
class NgramConsumer {

    /** Holder of the locale to use */
    private final LocaleHolder _holder;

    /**
     * Finite state machine for n-gram.
     */
    private static enum ConsumerState {

        /** Beginning of the normal tokenizing process */
        RESET,

        /** Generate n-gram from the current position */
        CHECK,

        /** Go forward to generate a new n-gram */
        FORWARD,

        /** Yield a token for n-gram */
        SUCCESS,

        /** No more n-grams */
        DONE

    }

    /** Iterator for the input buffer */
    private final SimpleCharacterIterator _iterator = SimpleCharacterIterator.newInstance();

    /** Word break iterator */
    private BreakIterator _wordBreaker;

    /** Location separator for word breaking */
    private int _word;

    /**
     * Last code point in UTF-32.
     */
    private int _currentCharVal;

    /**
     * Surrogate count for the last code point (1 or 2).
     */
    private int _currentCharSize;

    /** Start offset for a successful candidate */
    private int _start;

    /** End offset for a successful candidate */
    private int _end;

    /** Number of characters */
    private int _charCount;

    /**
     * Flag whether this instance is first time generating n-gram
     */
    private boolean _first = false;

    /** State of the current n-gram */
    private ConsumerState _state;

    /** The next state after the current n-gram */
    private ConsumerState _newState = ConsumerState.DONE;

    /** Locale object to create break iterators */
    private ULocale _locale;

    /** First character type for concordance tokens */
    private CharacterType _startType;

    NgramConsumer(LocaleHolder holder) {
        _holder = holder;
    }

    ULocale getLocale() {
        return _locale;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(64);
        builder.append(getCurrentToken());

        ArrayList<String> list = new ArrayList<>();
        if (isFirst()) {
            list.add("first");
        }

        if (isWordStart()) {
            String s = "start";
            if (isStartSkipped()) {
                s = "start-skip";
            }

            list.add(s);
        }

        if (isWordEnd()) {
            String s = "end";
            if (isEndSkipped()) {
                s = "end-skip";
            }

            list.add(s);
        }

        builder.append(list.toString());
        return builder.toString();
    }

    /**
     * 
     * Check current state and return corresponding {@link ConsumerState} object.
     */
    private ConsumerState check() {
        // Emission rule: a gram is emitted when it has 3 or 4 code points, covers a whole word, or
        // is special. For the word "abcde" the output is abc, abcd, bcd, bcde and cde. For the
        // word "ab" the output is only ab.
        ConsumerState temp = ConsumerState.FORWARD;

        // Check upper bound
        if (_charCount >= 4 || isWordEnd()) {
            temp = ConsumerState.RESET;
        }

        // Check if it qualifies for a single n-gram
        if (_charCount < 3 && (!isWordStart() || !isWordEnd())) {
            if (!isSpecial()) {
                return temp;
            }
        }

        // _newState is changed only on success and tells the next consume() whether to extend this
        // gram or move the start.
        _newState = temp;
        return ConsumerState.SUCCESS;
    }

    /**
     * 
     * Check if it has special characters
     */
    private boolean isSpecial() {
        if (_charCount == 1) {
            // A single HAN or HANGUL code point is emitted on its own.
            return _startType == CharacterType.HAN || _startType == CharacterType.HANGUL;
        } else if (_charCount == 2) {
            // Two code points are special only when both have the same type and that type is HAN,
            // HANGUL or KANA.
            return (_startType == CharacterType.HAN || _startType == CharacterType.HANGUL || _startType == CharacterType.KANA)
                    && ICUHelper.getCharacterType(_currentCharVal) == _startType;
        }

        return false;
    }

    /**
     * 
     * Go forward to generate next n-gram
     */
    private ConsumerState forward() {
        // Once the end of the text is reached, the gram cannot grow and the start moves on.
        if (_end >= _iterator.length()) {
            return ConsumerState.RESET;
        }

        setCurrent(_end);
        _end += _currentCharSize;
        _charCount++;

        return ConsumerState.CHECK;
    }

    /**
     * 
     * Init stage check
     */
    private void init() {
        ULocale newLocale = _holder.getLocale();
        // A missing locale leaves the consumer DONE, so consume() keeps returning false after the
        // exception.
        if (newLocale == null) {
            _newState = ConsumerState.DONE;
            throw new IllegalArgumentException();
        }

        // Short-circuit empty input
        if (_iterator.length() == 0) {
            _newState = ConsumerState.DONE;
            return;
        }

        // Locale check and reset
        if (!newLocale.equals(_locale)) {
            // A break iterator is fetched only when the locale changes.
            _wordBreaker = ComponentCache.getWordBreakIterator(newLocale);
            _locale = newLocale;
        }

        _wordBreaker.setText((CharacterIterator) _iterator);
        _newState = ConsumerState.RESET;
        // Start -1 with size 1 makes the first reset() land on offset 0.
        _start = -1;
        _currentCharSize = 1;
        // _word holds the start of the current word and current() holds its end.
        _word = _wordBreaker.first();
        _wordBreaker.next();
    }

    /**
     * 
     * Update the current character value
     */
    public void setCurrent(int pos) {
        _currentCharVal = UTF16.charAt(_iterator, pos);
        _currentCharSize = UTF16.getCharCount(_currentCharVal);
    }

    /**
     * 
     * Reset the n-gram consumer
     */
    private ConsumerState reset() {
        if (_start >= _iterator.length()) {
            return ConsumerState.DONE;
        } else if (_start >= 0) {
            // Reads the code point at the old start so that the step below covers a whole
            // surrogate pair.
            setCurrent(_start);
        }

        do {
            _start += _currentCharSize;
            if (_start >= _iterator.length()) {
                // Non-recoverable unless calling reset of this object.
                return ConsumerState.DONE;
            }

            setCurrent(_start);
        } while (UCharacter.isWhitespace(_currentCharVal));

        _startType = ICUHelper.getCharacterType(_currentCharVal);
        _end = _start + _currentCharSize;
        _charCount = 1;

        for (int next = _wordBreaker.current(); next != BreakIterator.DONE; next = _wordBreaker.next()) {
            if (_start >= _word && _start < next) {
                return ConsumerState.CHECK;
            }

            _word = next;
        }

        // A start beyond the last word boundary ends all output.
        return ConsumerState.DONE;
    }

    /**
     * Position increment: 127 for the first n-gram at a word start, 1 for other
     * first n-grams, otherwise 0.
     */
    int getIncrement() {
        boolean start = isWordStart();
        int inc = 0;
        // Grams sharing a start position get increment 0 after the first one, so they stack at one
        // position.
        if (_first) {
            if (start) {
                inc = 127;
            } else {
                inc = 1;
            }
        } else {
            inc = 0;
        }

        return inc;
    }

    /**
     * Consume the next n-gram.
     * 
     * @return true if the consume is successful, or false if this instance reaches
     *         at the end
     */
    boolean consume() {
        _state = _newState;
        // A gram is first when it begins a new start position, that is, when it was not reached by
        // extending the previous gram.
        _first = _newState != ConsumerState.FORWARD;

        while (true) {
            switch (_state) {
            case DONE:
                return false;

            case SUCCESS:
                return true;

            case CHECK:
                _state = check();
                break;

            case FORWARD:
                _state = forward();
                break;

            case RESET:
            default:
                _state = reset();
                break;
            }
        }
    }

    /**
     * 
     * Attach a {@link Reader} as input
     * 
     * @param in
     *               {@link Reader} object to read the text from
     */
    NgramConsumer fill(Reader in) throws IOException {
        _iterator.fill(in);

        init();
        return this;
    }

    /**
     * 
     * Attach a {@link String} as input
     * 
     * @param in
     *               input text
     */
    NgramConsumer fill(String in) throws IOException {
        _iterator.fill(in);

        init();
        return this;
    }

    /**
     * 
     * Return the current token output as {@link String}
     */
    String getCurrentToken() {
        CharSequence seq = _iterator.subSequence(_start, _end);
        return seq.toString();
    }

    /** Last location */
    int getEnd() {
        return _end;
    }

    /**
     * Getter for internal iterator
     */
    SimpleCharacterIterator getIterator() {
        return _iterator;
    }

    /** Current location */
    int getStart() {
        return _start;
    }

    /**
     * Return true if the end offset is skipped to the next token
     */
    boolean isEndSkipped() {
        if (!isWordEnd()) {
            return false;
        }

        // The end of the text counts as a skipped end.
        return _end >= _iterator.length() || UCharacter.isWhitespace(UTF16.charAt(_iterator, _end));
    }

    /** Flag to indicate the first n-grams */
    boolean isFirst() {
        return _first;
    }

    /**
     * Return true if the start offset is skipped from the previous token
     */
    boolean isStartSkipped() {
        if (!isWordStart()) {
            return false;
        }

        // The start of the text counts as a skipped start.
        if (_start <= 0) {
            return true;
        } else {
            int c;
            // A trail surrogate before the start means the preceding code point is a pair
            // beginning two chars back.
            if (UTF16.isTrailSurrogate(_iterator.charAt(_start - 1))) {
                c = UTF16.charAt(_iterator, _start - 2);
            } else {
                c = UTF16.charAt(_iterator, _start - 1);
            }

            return UCharacter.isWhitespace(c);
        }
    }

    /** If the current offset is matched with the last location of the word */
    boolean isWordEnd() {
        return _end == _wordBreaker.current();
    }

    /** If the first offset is the first character of the word */
    boolean isWordStart() {
        return _start == _word;
    }

    /**
     * 
     * Update the first byte of the payload buffer for this token.
     */
    void payload(Appendable app, byte[] bytes) throws IOException {
        int start = getStart();
        int end = getEnd();
        int mask = 0;

        // The flag bits below are ORed into whatever the case fold mask returns.
        mask = ICUHelper.getCaseFoldMask(app, _iterator, start, end, _locale);

        if (isStartSkipped()) {
            mask |= 0x08;
        }

        if (isEndSkipped()) {
            mask |= 0x04;
        }

        if (isWordStart()) {
            mask |= 0x02;
        }

        if (isWordEnd()) {
            mask |= 0x01;
        }

        // Only a one-byte payload is written; buffers of any other length are left untouched. A
        // whole word at the start of the text followed by a space sets 0x0F on top of the fold
        // mask.
        if (bytes.length == 1) {
            bytes[0] = (byte) mask;
        }
    }

}
