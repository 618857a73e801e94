/*
 * Provides a reusable CharacterIterator over text that comes either from a String or from a Reader
 * read to its end into a private growable char buffer. fill() must run before the other methods,
 * since _text starts null; each fill resets the position to 0, and fill(Reader) refills an
 * existing Buffer in place. Iteration uses begin index 0 and end index equal to the text length,
 * and returns DONE whenever the position lies outside the text. clone() copies a Buffer so the
 * copy survives a later refill of the original.
 */
package org.brarimex.foundation3.solr.util;

import java.io.IOException;
import java.io.Reader;
import java.text.CharacterIterator;
import java.util.Arrays;

public class SimpleCharacterIterator implements CharacterIterator,
                                                CharSequence, Cloneable
{

    /**
     * Growable char array of which only the first _length chars are text; the capacity can exceed
     * _length.
     */
    static class Buffer implements CharSequence, Cloneable
    {

        private char[] _buff;
        private int    _length;

        @Override
        public char charAt(int index)
        {
            return _buff[index];
        }
        
        @Override
        public Buffer clone()
        {
            Buffer result = new Buffer();
            result._length = _length;
            if (_buff == null)
            {
                result._buff = null;
            }
            else
            {
                result._buff = Arrays.copyOf(_buff, _buff.length);
            }
            return result;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            Buffer other = (Buffer) obj;
            if (!Arrays.equals(_buff, other._buff))
            {
                return false;
            }
            if (_length != other._length)
            {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = (prime * result) + Arrays.hashCode(_buff);
            result = (prime * result) + _length;
            return result;
        }

        @Override
        public int length()
        {
            return _length;
        }

        @Override
        public CharSequence subSequence(int begin, int end)
        {
            // Bounds are checked against _length rather than the array size, so chars left in the
            // array past the text are never exposed; a bad range gives IllegalArgumentException.
            if (begin >= 0 && end <= _length && begin <= end)
            {
                return String.valueOf(_buff, begin, end - begin);
            }
            throw new IllegalArgumentException();
        }

        void fill(Reader in) throws IOException
        {
            _length = 0;
            // A buffer grown past SIZE by an earlier read is swapped for a fresh SIZE-char array,
            // so one large input does not keep a large array alive.
            if (_buff == null || _buff.length > SIZE)
            {
                _buff = new char[SIZE];
            }
            for (;;)
            {
                // Reads into the free tail until the reader returns -1. The requested count never
                // reaches zero because the array doubles as soon as it is full; for example, 1024
                // chars read grows it to 2048.
                int length = in.read(_buff, _length, _buff.length - _length);
                if (length < 0)
                {
                    break;
                }
                _length += length;
                if (_length == _buff.length)
                {
                    _buff = Arrays.copyOf(_buff, _length * 2);
                }
            }
        }
    }

    private static final String EMPTY = "";

    private static final int    SIZE  = 1024;

    public static SimpleCharacterIterator newInstance()
    {
        return new SimpleCharacterIterator();
    }

    private CharSequence _text;
    private int          _position;

    private SimpleCharacterIterator()
    {
        // cannot instantiate directly
        // use newInstance() instead
    }

    @Override
    public char charAt(int index)
    {
        return _text.charAt(index);
    }

    @Override
    public SimpleCharacterIterator clone()
    {
        SimpleCharacterIterator result = new SimpleCharacterIterator();
        result._position = _position;
        // fill(Reader) refills a Buffer in place, so the clone needs its own copy; a String is
        // immutable and can be shared.
        if (_text instanceof Buffer)
        {
            result._text = ((Buffer) _text).clone();
        }else{
            result._text = _text;
        }
        return result;
    }

    @Override
    public char current()
    {
        if (_position < 0 || _position >= _text.length())
        {
            return DONE;
        }
        return _text.charAt(_position);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        SimpleCharacterIterator other = (SimpleCharacterIterator) obj;
        if (_position != other._position)
        {
            return false;
        }
        if (_text == null)
        {
            if (other._text != null)
            {
                return false;
            }
        }
        else if (!_text.equals(other._text))
        {
            return false;
        }
        return true;
    }

    public SimpleCharacterIterator fill(Reader in) throws IOException
    {
        _position = 0;
        // A null reader or string gives empty text, so getEndIndex() is 0 and current() returns
        // DONE.
        if (in == null)
        {
            _text = EMPTY;
        }
        else
        {
            Buffer buffer = null;
            // Reuses the buffer from an earlier fill(Reader); after fill(String), a new Buffer is
            // created.
            if (_text instanceof Buffer)
            {
                buffer = (Buffer) _text;
            }
            else
            {
                buffer = new Buffer();
                _text = buffer;
            }
            buffer.fill(in);
        }
        return this;
    }

    public SimpleCharacterIterator fill(String text)
    {
        _position = 0;
        if (text == null)
        {
            _text = EMPTY;
        }
        else
        {
            _text = text;
        }
        return this;
    }

    @Override
    public char first()
    {
        _position = 0;
        return current();
    }

    @Override
    public int getBeginIndex()
    {
        return 0;
    }

    @Override
    public int getEndIndex()
    {
        return _text.length();
    }

    @Override
    public int getIndex()
    {
        return _position;
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + _position;
        result = (prime * result) + ((_text == null) ? 0 : _text.hashCode());
        return result;
    }

    @Override
    public char last()
    {
        _position = _text.length() - 1;
        return current();
    }

    @Override
    public int length()
    {
        return _text.length();
    }

    @Override
    public char next()
    {
        // Moving past the last char parks the position at the end index, so previous() from there
        // returns the last char again.
        if (_position < _text.length() - 1)
        {
            return _text.charAt(++_position);
        }
        _position = _text.length();
        return DONE;
    }

    @Override
    public char previous()
    {
        // At index 0 the position stays where it is and DONE is returned.
        if (_position > 0)
        {
            return _text.charAt(--_position);
        }
        return DONE;
    }

    @Override
    public char setIndex(int index)
    {
        // The index is not checked; any position outside the text just makes current() return
        // DONE.
        _position = index;
        return current();
    }

    @Override
    public CharSequence subSequence(int begin, int end)
    {
        return _text.subSequence(begin, end);
    }

    @Override
    public String toString()
    {
        // For a Buffer this builds a String of exactly the first _length chars; for a String it
        // yields an equal String.
        return _text.subSequence(0, _text.length()).toString();
    }

}
