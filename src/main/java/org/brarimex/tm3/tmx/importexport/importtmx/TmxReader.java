/*
 * Reads a TMX file for import as the producer side of a ReaderResultQueue. analyse detects the
 * encoding, then rewrites the file in place with a ".bak" backup: it drops blank lines, escapes
 * bare ampersands and fixes invalid XML characters. It then streams the file through a dom4j
 * SAXReader whose path handlers copy the tmx version and header values into the ImportOptions.
 * Each tu puts two entries on the queue: one at its start tag carrying the bare element, and one
 * at its end carrying a TU wrapper with its tuv and prop elements. SAX warnings and errors, and a
 * DocumentException from the read, also go on the queue as error entries, and producerDone is
 * called after a read that returns or fails with DocumentException.
 */
package org.brarimex.tm3.tmx.importexport.importtmx;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.tm3.tmx.common.EditUtil;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.importexport.ImportOptions;
import org.brarimex.tm3.tmx.importexport.util.ReaderError;
import org.brarimex.tm3.tmx.importexport.util.ReaderResult;
import org.brarimex.tm3.tmx.importexport.util.ReaderResultQueue;
import org.brarimex.tm3.tmx.utils.XmlEncodingDetector;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Lecteur SAX.
 */
public class TmxReader implements ErrorHandler {

  /**
   * Platform line separator, written after every line kept by preProcess, so the rewritten file
   * uses this platform's line endings whatever the input used.
   */
  public static final String EOL = System.getProperty("line.separator");

  /**
   * Receives every result built here: tu start and end entries and error entries; producerDone
   * marks the end of the stream.
   */
  private ReaderResultQueue _queue;

  /**
   * Filled during analyse with the detected encoding, the tmx version and the header values.
   */
  private ImportOptions _importOptions;

  public TmxReader(ReaderResultQueue queue, ImportOptions importOptions) {
    _queue = queue;
    _importOptions = importOptions;
  }

  /**
   * Snapshot of a finished tu taken at its end event: the element plus the tuv and prop lists
   * selected at that moment, sent as the end-of-tu queue entry.
   */
  static class TU {
    Element tu;

    List<Element> tuvs;

    List<Element> props;

    public TU(Element element) {
      this.tu = element;
    }

    public Element getTu() {
      return tu;
    }

    public List<Element> getTuvs() {
      return tuvs;
    }

    public void setTuvs(List<Element> tuvs) {
      this.tuvs = tuvs;
    }

    public List<Element> getProps() {
      return props;
    }

    public void setProps(List<Element> props) {
      this.props = props;
    }
  }

  /**
   * Replaces the file contents before parsing: the original is renamed to the backup and read line
   * by line into a new file of the same name, both in the given encoding; if the rename fails
   * nothing is rewritten and the original is parsed unchanged.
   */
  private void preProcess(File tmxFile, String encoding) throws Exception {
    File bakFile = new File(tmxFile.getCanonicalPath() + ".bak");
    if (tmxFile.renameTo(bakFile)) {
      FileInputStream fis = new FileInputStream(bakFile.getCanonicalPath());
      InputStreamReader isr = new InputStreamReader(fis, Charset.forName(encoding));
      BufferedReader in = new BufferedReader(isr);
      FileOutputStream fos = new FileOutputStream(tmxFile.getCanonicalPath());
      OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.forName(encoding));
      BufferedWriter bw = new BufferedWriter(osw);
      String str;
      while ((str = in.readLine()) != null) {
        // Blank or whitespace-only lines are dropped entirely, not copied as empty lines.
        if (StringUtils.isBlank(str)) {
          continue;
        }
        // A '&' is escaped only when no ';' follows it anywhere later on the same line, e.g. "R&D"
        // becomes "R&amp;D", but "R&D;x" is kept.
        int ampPosition = str.indexOf("&");
        while (ampPosition > -1) {
          if (str.indexOf(";", ampPosition + 1) == -1) {
            str = str.substring(0, ampPosition) + "&amp;" + str.substring(ampPosition + 1);
          }
          // Steps past the five characters of an "&amp;" so that its own '&' is not visited again;
          // after a kept '&' the search goes on from the next character.
          ampPosition = str.indexOf("&", ampPosition + (str.startsWith("&amp;", ampPosition) ? 5 : 1));
        }
        // Runs on the line after ampersand escaping, so the inserted "&amp;" text is what it sees.
        str = EditUtil.fixInvalidXmlChars(str);
        bw.write(str);
        bw.write(EOL);
      }
      in.close();
      isr.close();
      fis.close();
      bw.close();
      osw.close();
      fos.close();
    }
  }

  /**
   * Analyse le fichier et renseigne la file d'attente.
   */
  public void analyse(File tmxFile) throws Exception {
    // The stream is opened only to detect the encoding and is closed before preProcess renames the
    // file.
    InputStream is = new BufferedInputStream(new FileInputStream(tmxFile.getAbsolutePath()));

    String encoding = XmlEncodingDetector.getEncoding(is);
    is.close();

    // With no detected encoding the encoding option keeps its earlier value.
    if (encoding != null) {
      _importOptions.setEncoding(encoding);
    }

    // Must run before reader.read, since parsing reads the rewritten file at the original path.
    preProcess(tmxFile, encoding);

    SAXReader reader = new SAXReader("org.apache.xerces.parsers.SAXParser", true);
    reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
    reader.setEntityResolver(new TmxDtdResolver());
    reader.setErrorHandler(this);
    // The constructor asked for validation; this turns it off, so the DTD is not enforced and only
    // well-formedness problems reach the error handler.
    reader.setValidation(false);
    // External general entities are not expanded; the DTD itself is supplied through
    // TmxDtdResolver.
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);

    // The version attribute is read at the start event, which is enough because attributes are
    // complete when the start tag is seen.
    reader.addHandler("/tmx", new ElementHandler() {
      public void onStart(ElementPath path) {
        Element element = path.getCurrent();
        TmxReader.this._importOptions.setVersion(element.attributeValue("version"));
      }

      public void onEnd(ElementPath path) {
      }
    });

    reader.addHandler("/tmx/header", new ElementHandler() {
      public void onStart(ElementPath path) {
      }

      // Handled at the end event so the header's children, including its props, are present; it is
      // detached afterwards so it does not stay in the tree.
      public void onEnd(ElementPath path) {
        Element element = path.getCurrent();
        element.detach();
        TmxHeader tmxHeader = new TmxHeader();
        tmxHeader.init(element);
        // Each header field overwrites its option only when non-blank, so empty header attributes
        // keep the defaults.
        if (StringUtils.isNotBlank(tmxHeader.getDeclaredEncoding())) {
          TmxReader.this._importOptions.setDeclaredEncoding(tmxHeader.getDeclaredEncoding());
        }
        if (StringUtils.isNotBlank(tmxHeader.getCreationTool())) {
          String tool = tmxHeader.getCreationTool();
          if (StringUtils.isNotBlank(tmxHeader.getCreationToolVersion())) {
            // A tool and version are joined by a space, e.g. tool "Editor" with version "2.1"
            // gives "Editor 2.1"; a blank version leaves the tool name alone.
            tool = tool + " " + tmxHeader.getCreationToolVersion();
          }
          TmxReader.this._importOptions.setTools(tool);
        }
        if (StringUtils.isNotBlank(tmxHeader.getDatatype())) {
          TmxReader.this._importOptions.setTypeOfData(tmxHeader.getDatatype());
        }
        if (StringUtils.isNotBlank(tmxHeader.getSegtype())) {
          TmxReader.this._importOptions.setKindOfSegmentation(tmxHeader.getSegtype());
        }
        if (StringUtils.isNotBlank(tmxHeader.getOriginalFormat())) {
          TmxReader.this._importOptions.setOriginalTmFormat(tmxHeader.getOriginalFormat());
        }
        if (StringUtils.isNotBlank(tmxHeader.getSourceLang())) {
          TmxReader.this._importOptions.setDeclaredSourceLanguage(tmxHeader.getSourceLang().toUpperCase());
        }
        // Unlike the fields above, these five header props are set unconditionally with whatever
        // getPropValue returns.
        TmxReader.this._importOptions.setHeaderUser(tmxHeader.getPropValue("header-user"));
        TmxReader.this._importOptions.setHeaderAttribute1(tmxHeader.getPropValue("header-attribute1"));
        TmxReader.this._importOptions.setHeaderAttribute2(tmxHeader.getPropValue("header-attribute2"));
        TmxReader.this._importOptions.setHeaderAttribute3(tmxHeader.getPropValue("header-attribute3"));
        TmxReader.this._importOptions.setHeaderAttribute4(tmxHeader.getPropValue("header-attribute4"));
      }
    });

    reader.addHandler("/tmx/body/tu", new ElementHandler() {
      // At the start event the tu element carries its attributes but none of its children, so the
      // consumer can only read tu-level attributes from this entry.
      public void onStart(ElementPath path) {
        ReaderResult rr = new ReaderResult();
        rr.setResultObject(path.getCurrent());
        rr.setOnStart(true);
        // Both branches end the method, so the result of put does not change what happens next.
        if (_queue.put(rr)) {
        } else {
          return;
        }
      }

      public void onEnd(ElementPath path) {
        ReaderResult rr = new ReaderResult();
        Element tu = path.getCurrent();
        // The "//" paths are absolute and search the tu's whole document; they yield only this
        // tu's tuvs and props because the header and every earlier tu were detached at their end
        // events.
        List<Element> tuvs = tu.selectNodes("//tuv");
        List<Element> props = tu.selectNodes("//prop");

        TU otu = new TU(tu);
        otu.setTuvs(tuvs);
        otu.setProps(props);

        rr.setResultObject(otu);
        rr.setOnStart(false);
        _queue.put(rr);
        // Detached after it is queued so that finished tus do not pile up in the in-memory
        // document while a large file streams.
        tu.detach();
      }
    });

    try {
      reader.read(tmxFile);
    } catch (DocumentException e) {
      ReaderError error = new ReaderError(e.getMessage());
      ReaderResult rr = new ReaderResult();
      rr.setResultObject(error);
      rr.setError("fatalerror");
      _queue.put(rr);
    }

    // Lets the consumer see the end of the stream.
    _queue.producerDone();
  }

  // ------------------- handle sax error
  public void error(SAXParseException parseException) throws SAXException {
    // Builds a message such as "Ligne : 12<br>Uri : file:/x.tmx<br>Message : ..." with the "<br>"
    // separators kept as text; the same format is used by fatalError and warning.
    String message = "Ligne : " + parseException.getLineNumber() + "<br>Uri : " + parseException.getSystemId()
        + "<br>Message : " + parseException.getMessage();
    ReaderError error = new ReaderError(message);
    ReaderResult rr = new ReaderResult();
    rr.setResultObject(error);
    // Queued without throwing, so parsing continues; TmxValidator only records entries at this
    // level.
    rr.setError("error");
    _queue.put(rr);
  }

  public void fatalError(SAXParseException parseException) throws SAXException {
    String message = "Ligne : " + parseException.getLineNumber() + "<br>Uri : " + parseException.getSystemId()
        + "<br>Message : " + parseException.getMessage();
    ReaderError error = new ReaderError(message);
    ReaderResult rr = new ReaderResult();
    rr.setResultObject(error);
    // TmxValidator stops consuming when it receives an entry at this level.
    rr.setError("fatalerror");
    _queue.put(rr);
  }

  public void warning(SAXParseException parseException) throws SAXException {
    String message = "Ligne : " + parseException.getLineNumber() + "<br>Uri : " + parseException.getSystemId()
        + "<br>Message : " + parseException.getMessage();
    ReaderError error = new ReaderError(message);
    ReaderResult rr = new ReaderResult();
    rr.setResultObject(error);
    // Queued and parsing continues; the consumer only adds it to its messages.
    rr.setError("warning");
    _queue.put(rr);
  }
}
