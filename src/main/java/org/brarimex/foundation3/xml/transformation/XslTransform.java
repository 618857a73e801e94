package org.brarimex.foundation3.xml.transformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wraps one compiled Transformer and one SAX parser. Neither may be used by two threads at once,
 * so an instance should serve one transformation at a time.
 */
public class XslTransform {

  /**
   * Errors and fatal errors are logged and rethrown, which aborts compilation or transformation.
   * Warnings are only logged.
   */
  private class XslErrorListener implements ErrorListener {

    @Override
    public void error(final TransformerException exception)
        throws TransformerException {
      XslTransform._logger.error(exception.getMessage());
      throw exception;
    }

    @Override
    public void fatalError(final TransformerException exception)
        throws TransformerException {
      XslTransform._logger.error(exception.getMessage());
      throw exception;
    }

    @Override
    public void warning(final TransformerException exception)
        throws TransformerException {
      XslTransform._logger.warn(exception.getMessage());
    }
  }

  private static final Log _logger = LogFactory.getLog(XslTransform.class);

  private static final String DEFAULT_ENCODING = "UTF-8";

  private SAXParser _parser;

  private Transformer _transformer;

  private String NONVALIDATING_FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

  /**
   * Creates new XslTransform instance. The XslTransform object incorporates
   * the XML Transformers and XML Readers needed to perform source XML
   * document transformation to some text.
   * 
   * @param xsl
   *          source xsl
   * @throws RuntimeException
   *           in case of TransformerFactory Configuration problems
   */
  public XslTransform(final InputStream xsl) {
    this(xsl, null);
  }

  /**
   * Creates new XslTransform instance. The XslTransform object incorporates
   * the XML Transformers and XML Readers needed to perform source XML
   * document transformation to some text.
   * 
   * @param xsl
   *          source xsl
   * @param uriMap
   *          maps used to resolve URI references for Transformer
   * @throws RuntimeException
   *           in case of TransformerFactory Configuration problems
   */
  public XslTransform(final InputStream xsl, final Map<String, File> uriMap) {
    // A null sheet gives a pass-through instance with no transformer and no parser. The parameter
    // methods then throw.
    if (xsl == null) {
      _transformer = null;
    }
    else {
      // Creates new error listener, transformer and parser
      Transformer transformer;
      try {
        transformer = createTransformer(new StreamSource(xsl), uriMap);
        // newTemplates compiles the whole sheet, so the stream is no longer needed once it
        // returns.
        xsl.close();
      }
      catch (TransformerException e) {
        e.printStackTrace();
        try {
          xsl.close();
        }
        catch (IOException ignored) {
          // the compile error below is the one reported
        }
        throw new RuntimeException(String.format(
            Messages.getString("XslTransform.0"), e.getMessage())); //$NON-NLS-1$
      }
      catch (IOException e) {
        throw new RuntimeException(String.format(
            Messages.getString("XslTransform.2"), e.getMessage())); //$NON-NLS-1$
      }

      SAXParser parser;
      try {
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        // XSLT matches elements by namespace URI, so the source must be parsed namespace-aware.
        saxFactory.setNamespaceAware(true);
        // External entities in the source documents are not resolved
        saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser = saxFactory.newSAXParser();
        // Turning off this Xerces feature stops the external DTD from being loaded. A parser that
        // does not recognise the feature throws a SAXException, which is reported as a
        // RuntimeException.
        parser.getXMLReader().setFeature(NONVALIDATING_FEATURE, false);
      }
      catch (ParserConfigurationException e) {
        throw new RuntimeException(String.format(
            Messages.getString("XslTransform.1"), e.getMessage())); //$NON-NLS-1$
      }
      catch (SAXException e) {
        throw new RuntimeException(String.format(
            Messages.getString("XslTransform.2"), e.getMessage())); //$NON-NLS-1$
      }

      // Registers error listener to the transformer
      transformer.setErrorListener(new XslErrorListener());

      // Saves transformer and parser instances
      _transformer = transformer;
      _parser = parser;
    }
  }

  private void modifyUriResolver(final TransformerFactory tf,
      final Map<String, File> fileMap) {
    // If we have some file in the uri map then we will replace old
    // URIResolver by new with some files having priority
    if ((fileMap != null) && !fileMap.isEmpty()) {
      // we need the old resolver instance be accessible inside of an
      // anonymous class
      final URIResolver oldResolver = tf.getURIResolver();
      // replace default URIResolver with our own
      URIResolver modifiedResolver = new URIResolver() {
        @Override
        public Source resolve(final String href, final String base)
            throws TransformerException {
          Source source = null;
          // Lookup uses href exactly as written in the sheet. base is not consulted for map
          // entries.
          File xslFile = fileMap.get(href);
          if (xslFile != null) {
            // we have some sheet in the map with a higher priority then
            // default one
            try {
              FileInputStream fis = new FileInputStream(xslFile);
              source = new StreamSource(fis);
            }
            catch (FileNotFoundException e) {
              e.printStackTrace();
              throw new TransformerException(e);
            }
          }
          else if (oldResolver != null) {
            // the sheet wasn't found in our map of resolvers so we will
            // return default one
            source = oldResolver.resolve(href, base);
          }
          // a null source lets the processor resolve the URI itself
          return source;
        }
      };
      tf.setURIResolver(modifiedResolver);
    }
  }

  /**
   * Resets all the parameters set to the transformer.
   * 
   * @throws RuntimeException
   *           when some error occurred
   */
  public void clearParameters() {
    // Only an instance built with a null sheet has no transformer.
    if (_transformer == null) {
      _logger
          .error(String.format(Messages.getString("XslTransform.3"))); //$NON-NLS-1$
      throw new RuntimeException(
          String.format(Messages.getString("XslTransform.4"))); //$NON-NLS-1$
    }
    _transformer.clearParameters();
  }

  /**
   * Gets a Parameter set to the transformer.
   * 
   * @param parameterName
   *          name of the parameter
   * @return the value of the specified parameter
   * @throws RuntimeException
   *           when some errors occurred
   */
  public Object getParameter(final String parameterName) {
    if (_transformer == null) {
      _logger.error(String.format(Messages.getString("XslTransform.5"))); //$NON-NLS-1$
      throw new RuntimeException(
          String.format(Messages.getString("XslTransform.6"))); //$NON-NLS-1$
    }
    return _transformer.getParameter(parameterName);
  }

  /**
   * Sets a parameter to the transformer.
   * 
   * @param parameterName
   *          name of the parameter
   * @param parameterValue
   *          a new parameter value
   * @throws RuntimeException
   *           when some error occurred
   */
  public void setParameter(final String parameterName,
      final Object parameterValue) {
    if (_transformer == null) {
      _logger.error(String.format(Messages.getString("XslTransform.7"))); //$NON-NLS-1$
      throw new RuntimeException(
          String.format(Messages.getString("XslTransform.8"))); //$NON-NLS-1$
    }
    _transformer.setParameter(parameterName, parameterValue);
  }

  /**
   * Transforms the source file to the string with the existing Transformer.
   * 
   * @param source
   *          an InputStream that should be transformed
   * @return result of transformation
   * @throws TransformerException
   */
  public String transform(final InputStream source)
      throws TransformerException, IOException {
    if (_transformer == null) {
      // Pass-through: bytes are decoded with the platform default charset and lines are rejoined
      // with "\n". So "\r\n" becomes "\n", and a final newline is added when missing.
      BufferedReader reader = new BufferedReader(new InputStreamReader(source));
      StringBuilder sb = new StringBuilder();
      String line = null;
      while ((line = reader.readLine()) != null) {
        sb.append(line + "\n");
      }
      source.close();
      return sb.toString();
    }
    else {
      return _transform(new InputSource(source), null);
    }
  }

  /**
   * Transforms the source file to the string with the existing Transformer.
   * 
   * @param source
   *          the Reader that should be transformed
   * @return result of transformation
   * @throws TransformerException
   */
  public String transform(final Reader source) throws TransformerException,
      IOException {
    if (_transformer == null) {
      // Same pass-through as the InputStream variant, with "\n" line endings on every line.
      BufferedReader reader = new BufferedReader(source);
      StringBuilder sb = new StringBuilder();
      String line = null;
      while ((line = reader.readLine()) != null) {
        sb.append(line + "\n");
      }
      source.close();
      return sb.toString();
    }
    else {
      return _transform(new InputSource(source), null);
    }
  }

  /**
   * Transforms the source file with the existing Transformer.
   * 
   * @param source
   *          source file
   * @param encoding
   *          encoding that should be set for the result
   * @return result of transformation
   * @throws TransformerException
   */
  private String _transform(final InputSource source, final String encoding)
      throws TransformerException {
    if (_transformer == null) {
      _logger
          .error(String.format(Messages.getString("XslTransform.9")));
      throw new RuntimeException(
          String.format(Messages.getString("XslTransform.10"))); //$NON-NLS-1$
    }

    // Converts source to the SAX; if some problems happened in the process,
    // they are rethrown as a TransformerException
    SAXSource saxSource = null;
    try {
      saxSource = convertToSax(source);
    }
    catch (SAXException e) {
      throw new TransformerException(
          e.getLocalizedMessage());
    }

    // Saves the result of transformation to the output stream and then converts
    // the stream to the string
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Parameters set via setParameter stay on the transformer after this call until
    // clearParameters runs.
    _transformer.transform(saxSource, new StreamResult(output));
    try {
      String result;
      if (encoding == null) {
        // The output bytes are decoded as UTF-8 here. A sheet whose xsl:output declares another
        // encoding must be given a matching encoding for the text to decode correctly.
        result = output.toString(DEFAULT_ENCODING);
      }
      else {
        result = output.toString(encoding);
      }
      return result;
    }
    catch (UnsupportedEncodingException e) {
      throw new TransformerException(e);
    }
  }

  /**
   * Converts InputSource to SAXSource.
   * 
   * @param source
   *          souce that should be converted.
   * @return SAX source
   * @throws SAXException
   */
  private SAXSource convertToSax(final InputSource source) throws SAXException {
    // SAXParser returns the same XMLReader on every call, so this instance's transformations share
    // one reader.
    return new SAXSource(_parser.getXMLReader(), source);
  }

  /**
   * Creates transformer.
   * 
   * @param source
   *          source used for transformer creation
   * @param uriMap
   *          a map in which the resolver's keys are uri's reference and value
   *          is a file with a sheet
   * @return the created transformer
   * @throws TransformerConfigurationException
   */
  private Transformer createTransformer(final StreamSource source,
      final Map<String, File> uriMap) throws TransformerConfigurationException {
    Templates template = null;
    Transformer transformer = null;
    // The listener on the factory reports sheet compile errors. The one set later on the
    // transformer covers errors during transformation.
    ErrorListener listen = new XslErrorListener();
    TransformerFactory tf = TransformerFactory.newInstance();
    tf.setErrorListener(listen);
    // The resolver must be installed before newTemplates, because includes and imports are
    // resolved while compiling.
    modifyUriResolver(tf, uriMap);
    template = tf.newTemplates(source);
    transformer = template.newTransformer();
    return transformer;
  }

}
