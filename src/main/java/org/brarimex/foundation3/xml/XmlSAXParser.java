/*
 * Parses XML from a file, InputSource, stream or URI into a caller's SAX handler, using parsers
 * from a shared pool whose factory turns off external general and parameter entities. Each public
 * parse overload wraps its source in a ParseCallback and hands it to parseInternal. parseInternal
 * borrows a parser, optionally switches reader features for the call, runs the callback, then
 * restores the old feature values and returns the parser. The pool starts empty; prePopulate fills
 * it ahead of use.
 */
package org.brarimex.foundation3.xml;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.StackObjectPool;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class to handle parsing
 */
public class XmlSAXParser {

    /**
     * Created at class load; getInstance returns this one object, so every caller draws from the
     * same pool.
     */
    private final static XmlSAXParser _instance = new XmlSAXParser();

	private static final Log _logger = LogFactory.getLog(XmlSAXParser.class);
	
    private static final int MAX_IDLE = 128;

    /**
     * Lets each parse overload pass its source-specific parse call into parseInternal, which owns
     * borrowing, feature handling and returning of the parser.
     */
    private interface ParseCallback {
    	void parseInternal(SAXParser parser) throws Exception;
    }
    
    public static XmlSAXParser getInstance() {
        return _instance;
    }

    private ObjectPool _pool;

    private XmlSAXParser() {
        // Both maxIdle and the initial idle capacity are MAX_IDLE; the constructor does not
        // prePopulate, so parsers are made lazily on borrow.
        _pool = new StackObjectPool(new BasePoolableObjectFactory() {
            // should this synchronized?
            @Override
            public Object makeObject() throws Exception {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // external entities are off by default to prevent XXE
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                return factory.newSAXParser();
            }

            @Override
            public boolean validateObject(Object obj) {
                return obj instanceof SAXParser;
            }
        }, MAX_IDLE, MAX_IDLE);
    }

    /**
     * Null features means parseInternal neither fetches the XMLReader nor changes or restores any
     * feature.
     */
    public void parse(final File f, final DefaultHandler dh) {
        parseInternal(null, new ParseCallback() {
            @Override
            public void parseInternal(SAXParser parser) throws Exception {
				parser.parse(f, dh);
            }
        });
    }
    
	/**
	 * Each map entry names a SAX feature and the value to use for this call only; the parser's
	 * prior values are put back afterwards.
	 */
	public void parse(final File f, final DefaultHandler dh, Map<String, Boolean> features) {
    	parseInternal(features, new ParseCallback() {
            @Override
            public void parseInternal(SAXParser parser) throws Exception {
				parser.parse(f, dh);
            }
        });
	}
	
    public void parse(final InputSource is, final DefaultHandler dh) {
        parseInternal(null, new ParseCallback() {
            @Override
            public void parseInternal(SAXParser parser) throws Exception {
				parser.parse(is, dh);
            }
        });
    }

	public void parse(final InputSource is, final DefaultHandler dh, Map<String, Boolean> features) {
    	parseInternal(features, new ParseCallback() {
            @Override
            public void parseInternal(SAXParser parser) throws Exception {
            	parser.parse(is, dh);
            }
        });
	}

    public void parse(final InputStream is, final DefaultHandler dh) {
        parseInternal(null, new ParseCallback() {
            @Override
            public void parseInternal(SAXParser parser) throws Exception {
				parser.parse(is, dh);
            }
        });
    }

	public void parse(final InputStream is, final DefaultHandler dh, Map<String, Boolean> features) {
    	parseInternal(features, new ParseCallback() {
            @Override
            public void parseInternal(SAXParser parser) throws Exception {
				parser.parse(is, dh);
            }
        });
	}
	
    public void parse(final String uri, final DefaultHandler dh) {
        parseInternal(null, new ParseCallback() {
            @Override
            public void parseInternal(SAXParser parser) throws Exception {
				parser.parse(uri, dh);
            }
        });
    }
    
	public void parse(final String uri, final DefaultHandler dh, Map<String, Boolean> features) {
    	parseInternal(features, new ParseCallback() {
            @Override
            public void parseInternal(SAXParser parser) throws Exception {
				parser.parse(uri, dh);
            }
        });
	}

    /**
     * Pre-populate the object pool in order to avoid delay on first use.
     * Default pool size is 128
     */
    public void prePopulate()
    {
    	prePopulate(MAX_IDLE);
    }
    
    /**
     * Borrows poolSize parsers before returning any, so the pool must create each one. A poolSize
     * of 0 does nothing, and a negative one throws NegativeArraySizeException at the array
     * allocation. The pool's maxIdle of MAX_IDLE bounds how many stay idle.
     */
    public void prePopulate(int poolSize)
    {
        Object[] items = new Object[poolSize];
        for (int i = 0; i < poolSize; ++i)
            try
            {
                items[i] = _pool.borrowObject();
            }
            catch (Exception e)
            {
                throw new RuntimeException(Messages.getString("XmlSAXParser.4"), e); //$NON-NLS-1$
            }

        for (int i = 0; i < poolSize; ++i)
            try
            {
                _pool.returnObject(items[i]);
            }
            catch (Exception e)
            {
                throw new RuntimeException(Messages.getString("XmlSAXParser.4"), e); //$NON-NLS-1$
            }
    }

	private void parseInternal(final Map<String, Boolean> features, ParseCallback parseCallback) {
		SAXParser parser;
		
        try {
            parser = (SAXParser) _pool.borrowObject();
        } catch (Exception e) {
            throw new RuntimeException(Messages.getString("XmlSAXParser.1"), e); //$NON-NLS-1$
        }
        
        // Stays null unless features were given, which tells the finally block there is nothing to
        // restore; reader is set under the same condition.
        Map<String, Boolean> oldFeatures = null;
        XMLReader reader = null;
		if (features != null) {
			oldFeatures = new HashMap<String, Boolean>();
			try {
				reader = parser.getXMLReader();
			}
			catch (SAXException e) {
				throw new RuntimeException(Messages.getString("XmlSAXParser.5"), e); //$NON-NLS-1$
			}
			
			for (Map.Entry<String, Boolean> feature : features.entrySet()) {
				String key = feature.getKey();
				try {
					// The old value is recorded before the change so the finally block can undo
					// it. If getFeature throws, no entry is kept and the key is never restored. If
					// only setFeature throws, the recorded value is still written back later.
					oldFeatures.put(key, reader.getFeature(key));
					reader.setFeature(key, feature.getValue());
				}
				catch (Exception e) {
					_logger.error(String.format(
							Messages.getString("XmlSAXParser.6"), key));
				}
			}
		}
		
		try {
			parseCallback.parseInternal(parser);
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("XmlSAXParser.2"), e); //$NON-NLS-1$
		} finally {
			// Needed because the parser returns to a shared pool and the next borrower would
			// otherwise inherit these features; for example, a feature read as false and set true
			// above is set back to false here.
			if (oldFeatures != null) {
				for (Map.Entry<String, Boolean> feature : oldFeatures
						.entrySet()) {
					String key = feature.getKey();
					try {
						reader.setFeature(key, feature.getValue());
					} catch (Exception e) {
						_logger.error(String.format(
								Messages.getString("XmlSAXParser.7"), key));
					}
				}
			}

			try {
				// Runs even when parsing failed. If the return fails, the parser is invalidated,
				// and only a failure of that too throws, replacing any parse exception already in
				// flight.
				_pool.returnObject(parser);
			} catch (Exception e) {
				try {
					_pool.invalidateObject(parser);
				} catch (Exception e1) {
					throw new RuntimeException(Messages
							.getString("XmlSAXParser.3"), e1); //$NON-NLS-1$
				}
			}
		}
	}
	
}
