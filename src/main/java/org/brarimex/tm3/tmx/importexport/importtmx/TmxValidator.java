/*
 * Consumes the ReaderResultQueue filled by TmxReader and turns the stream of tu and tuv elements
 * into an import analysis. validate takes entries until the queue returns null or processElement
 * returns false. A fatal error entry or a failing progress call stops the loop early.
 * processElement tallies tus and tuvs, languages, users, encodings, tools, data types, segment
 * types, original formats and prop types in a TmxBody, and adds warning and error messages about
 * suspicious segments. After the loop validate copies those tallies into the ImportOptions, marks
 * the fatal flag, applies the option rules, closes the consumer side of the queue and reports
 * 100%.
 */
package org.brarimex.tm3.tmx.importexport.importtmx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;
import org.brarimex.foundation3.core.progress.ProcessStatus;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.tmx.importexport.ImportOptions;
import org.brarimex.tm3.tmx.importexport.util.ReaderError;
import org.brarimex.tm3.tmx.importexport.util.ReaderResult;
import org.brarimex.tm3.tmx.importexport.util.ReaderResultQueue;
import org.brarimex.tm3.util.wordfast.WordFastCodecTmx;

public class TmxValidator {

  /**
   * Source of the reader's entries; consumerDone is called on normal end, on a fatal error and on
   * cancel.
   */
  private ReaderResultQueue _queue;

  /**
   * Receives a progress note after each processed entry; an exception from it is treated as a
   * cancel by the user.
   */
  private ProcessStatus _processStatus;

  private ImportOptions _importOptions;

  /**
   * Accumulates every count, map and message during consumption; validate reads it only after the
   * loop ends.
   */
  private TmxBody _body;

  /**
   * Valideur TMX.
   */
  public TmxValidator(ReaderResultQueue queue, ProcessStatus processStatus, ImportOptions importOptions)
         throws Exception {
    _queue = queue;
    _processStatus = processStatus;
    _importOptions = importOptions;
    _body = new TmxBody();
  }

  public void validate() throws Exception {
    ReaderResult data = _queue.get();
    // A null entry or a false result from processElement ends consumption; the summary below is
    // still built from whatever was tallied up to that point.
    while (data != null && processElement(data)) {
      data = _queue.get();
    }

    _importOptions.setResultMessages(_body.getMessages());

    // Analyse des langues source
    String srcLang;
    TmxBody.TuSrcLang tuSrcLang;
    ImportOptions.SrcLanguage srcLocale;
    Iterator<String> it = _body.getTuSrcLangs().keySet().iterator();
    while (it.hasNext()) {
      srcLang = it.next();
      tuSrcLang = _body.getTuSrcLangs().get(srcLang);
      // Keys were lowercased when counted, so for example "en-US" and "EN-us" share one entry and
      // come out here as "EN-US".
      srcLocale = new ImportOptions.SrcLanguage(srcLang.toUpperCase(Locale.ROOT), tuSrcLang.getCount());
      _importOptions.getTuSrcLanguages().add(srcLocale);
    }

    // Analyse des langues cible
    String slocale;
    TmxBody.TuvLang tuvLang;
    ImportOptions.Language locale;
    it = _body.getTuvLangs().keySet().iterator();
    while (it.hasNext()) {
      slocale = it.next();
      tuvLang = _body.getTuvLangs().get(slocale);
      // Same lowercasing and upper-casing as the source languages, with tuv language keys also
      // trimmed before counting.
      locale = new ImportOptions.Language(slocale.toUpperCase(Locale.ROOT), tuvLang.getCount());
      _importOptions.getTuvLanguages().add(locale);
    }

    // Traitement des valeurs analysees
    _importOptions.setTuCount(_body.getTuCount());
    _importOptions.setTuvCount(_body.getTuvCount());
    // Each of these values is the header value followed by a space and the collection of distinct
    // values found on tus and tuvs.
    _importOptions.setDeclaredEncoding(_importOptions.getDeclaredEncoding() + " " + _body.getEncodings());
    _importOptions.setTools(_importOptions.getTools() + " " + _body.getTools());
    _importOptions.setTypeOfData(_importOptions.getTypeOfData() + " " + _body.getDataTypes());
    _importOptions.setKindOfSegmentation(_importOptions.getKindOfSegmentation() + " " + _body.getSegTypes());
    _importOptions.setOriginalTmFormat(_importOptions.getOriginalTmFormat() + " " + _body.getOTmFs());

    // liste des users createur/modificateur du TMX
    String suser;
    TmxBody.User oUser;
    ImportOptions.User user;
    for (Iterator<String> iter = _body.getUsers().keySet().iterator(); iter.hasNext();) {
      suser = iter.next();
      oUser = _body.getUsers().get(suser);
      user = new ImportOptions.User(suser, oUser.getTuCount(), oUser.getTuvCount(), oUser.getCreationCount(),
             oUser.getModificationCount());

      _importOptions.getUsers().add(user);
    }

    // liste des props
    String prop;
    ImportOptions.Attribute attribute;
    TmxBody.Prop pr;
    for (Iterator<String> iter = _body.getProps().keySet().iterator(); iter.hasNext();) {
      prop = iter.next();
      pr = _body.getProps().get(prop);
      // Each prop type keeps the value of the first prop of that type met and the number of tus
      // counted for it.
      attribute = new ImportOptions.Attribute(prop, pr.getValue(), pr.getTuCount());
      _importOptions.getAttributes().add(attribute);
    }

    // Traitement des erreurs
    _importOptions.setFatalError(_body.isIrrecoverableError());

    // applique les regles et ferme la file d'attente
    _importOptions.applyRulesAfterAnalyse();
    _queue.consumerDone();
    _processStatus.setPercentage(100);
  }

  /**
   * Traite les Tu et Tuv de l'element.
   */
  @SuppressWarnings("unchecked")
  public boolean processElement(ReaderResult data) throws Exception {
    // Status 1 is handled as an error entry: its result object is a ReaderError and its message is
    // the level string, "warning", "error" or "fatalerror".
    if (data.getStatus() == 1) {
      // erreurs survenues
      ReaderError error = (ReaderError) data.getResultObject();
      String message = "***" + data.getMessage() + "*** " + error.getMessage();
      _body.getMessages().add(message);
      if (data.getMessage().equals("warning")) {
      }
      if (data.getMessage().equals("error")) {
      }
      // A fatal error ends consumption at once: the queue is closed from this side and progress is
      // set to complete before validate builds the summary.
      if (data.getMessage().equals("fatalerror")) {
        _body.setIrrecoverableError(true);
        _queue.consumerDone();
        _processStatus.setPercentage(100);
        return false;
      }
    } else {
      // pas d'erreurs
      if (data.isOnStart()) {
        // balise de tu
        _body.incrementTu();

        Element element = null;
        element = (Element) data.getResultObject();

        // srclang is lowercased but not trimmed, unlike the tuv lang below; the first sighting
        // creates the entry and later ones increment it.
        String srcLang = element.attributeValue("srclang");
        if (srcLang != null) {
          srcLang = srcLang.toLowerCase(Locale.ROOT);
          if (_body.getTuSrcLangs().get(srcLang) == null) {
            _body.getTuSrcLangs().put(srcLang, new TmxBody.TuSrcLang(srcLang));
          } else {
            _body.getTuSrcLangs().get(srcLang).increment();
          }
        }

        // les utilisateurs created et modifie
        String creationid = element.attributeValue("creationid");
        String changeid = element.attributeValue("changeid");
        // When changeid is present without creationid, nobody is counted for this tu; for example
        // changeid="x" alone adds nothing.
        if (creationid == null && changeid != null) {
        } else {
          if (creationid != null) {
            if (_body.getUsers().get(creationid) == null) {
              // The first sighting of a user creates the entry and counts the tu, but does not
              // call incrementCreation; later sightings call both.
              _body.getUsers().put(creationid, new TmxBody.User(creationid, 2));
              _body.getUsers().get(creationid).incrementTu();
            } else {
              _body.getUsers().get(creationid).incrementCreation();
              _body.getUsers().get(creationid).incrementTu();
            }
          }
          if (changeid != null) {
            if (_body.getUsers().get(changeid) == null) {
              _body.getUsers().put(changeid, new TmxBody.User(changeid, 3));
              _body.getUsers().get(changeid).incrementTu();
            } else {
              _body.getUsers().get(changeid).incrementModification();
              _body.getUsers().get(changeid).incrementTu();
            }
          }
        }

        // les encodings
        String encoding = element.attributeValue("o-encoding");
        if (encoding != null && !encoding.trim().equals("")) {
          _body.addEncoding(encoding.toLowerCase(Locale.ROOT));
        }

        // les creation tools
        String tool = element.attributeValue("creationtool");
        String toolVer = element.attributeValue("creationtoolversion");
        if (tool != null) {
          if (toolVer == null) {
            toolVer = "";
          }
          if (!tool.trim().equals("")) {
            // The tool is lowercased, its version kept as is and the result trimmed, so
            // creationtool "Editor" without a version gives "editor".
            _body.addTools((tool.toLowerCase(Locale.ROOT) + " " + toolVer).trim());
          }
        }

        // les datatype
        String dataType = element.attributeValue("datatype");
        if (dataType != null && !dataType.trim().equals("")) {
          _body.addDataType(dataType.toLowerCase(Locale.ROOT));
        }

        // les segment type
        String segType = element.attributeValue("segtype");
        if (segType != null && !segType.trim().equals("")) {
          _body.addSegTypes(segType.toLowerCase(Locale.ROOT));
        }

        // les origin tmf
        String oTmF = element.attributeValue("o-tmf");
        if (oTmF != null && !oTmF.trim().equals("")) {
          _body.addOTmFs(oTmF.toLowerCase(Locale.ROOT));
        }
      } else {
        // End entries carry the TU snapshot whose tuvs and props were selected by TmxReader when
        // the tu closed.
        TmxReader.TU otu = null;
        otu = (TmxReader.TU) data.getResultObject();

        for (int i = 0; i < otu.getTuvs().size(); i++) {
          // Counted for every tuv, including ones without a lang attribute.
          _body.incrementTuv();
          Element tuv = otu.getTuvs().get(i);

          String locale = tuv.attributeValue("lang");
          if (locale != null) {
            // The lang is trimmed before lowercasing, so " fr-FR" and "fr-fr" count as one
            // language.
            locale = locale.trim().toLowerCase(Locale.ROOT);
            if (_body.getTuvLangs().get(locale) == null) {
              _body.getTuvLangs().put(locale, new TmxBody.TuvLang(locale));
            } else {
              _body.getTuvLangs().get(locale).increment();
            }
          }

          // les utilisateurs created et modifie
          String creationid = tuv.attributeValue("creationid");
          String changeid = tuv.attributeValue("changeid");
          // Same user rule as for tus, but counted through incrementTuv.
          if (creationid == null && changeid != null) {
          } else {
            if (creationid != null) {
              if (_body.getUsers().get(creationid) == null) {
                _body.getUsers().put(creationid, new TmxBody.User(creationid, 2));
                _body.getUsers().get(creationid).incrementTuv();
              } else {
                _body.getUsers().get(creationid).incrementCreation();
                _body.getUsers().get(creationid).incrementTuv();
              }
            }
            if (changeid != null) {
              if (_body.getUsers().get(changeid) == null) {
                _body.getUsers().put(changeid, new TmxBody.User(changeid, 3));
                _body.getUsers().get(changeid).incrementTuv();
              } else {
                _body.getUsers().get(changeid).incrementModification();
                _body.getUsers().get(changeid).incrementTuv();
              }
            }
          }

          // les encodings
          String encoding = tuv.attributeValue("o-encoding");
          if (encoding != null && !encoding.trim().equals("")) {
            _body.addEncoding(encoding.toLowerCase(Locale.ROOT));
          }

          // les creation tools
          String tool = tuv.attributeValue("creationtool");
          String toolVer = tuv.attributeValue("creationtoolversion");
          if (tool != null) {
            if (toolVer == null) {
              toolVer = "";
            }
            if (!tool.trim().equals("")) {
              _body.addTools((tool.toLowerCase(Locale.ROOT) + " " + toolVer).trim());
            }
          }

          // les datatype
          String dataType = tuv.attributeValue("datatype");
          if (dataType != null && !dataType.trim().equals("")) {
            _body.addDataType(dataType.toLowerCase(Locale.ROOT));
          }

          // les origin tmf
          String oTmF = tuv.attributeValue("o-tmf");
          if (oTmF != null && !oTmF.trim().equals("")) {
            _body.addOTmFs(oTmF.toLowerCase(Locale.ROOT));
          }

          // validation du segment
          Element segment = tuv.element("seg");
          String text = XmlUtils.getInnerXml(segment);

          HashMap<String, Character> tags = new HashMap<>();
          // Only the encoded text is used; the tag map is filled by the codec and then dropped.
          String wftext = WordFastCodecTmx.encodeTmxSource(text, tags);
          if (text.trim().equals("")) {
            // The number is the running tu count, which already includes the current tu because
            // its start entry came first; for example a tuv of the third tu reports "TU 3".
            String message = "***warning*** TU " + _body.getTuCount() + " has sempty segment";
            _body.getMessages().add(message);
          }
          // Looks for the "&t=\" and "&t={" markers in the encoded form and reports an error for
          // each such tuv.
          if (wftext.indexOf("&t=\\") > -1 || wftext.indexOf("&t={") > -1) {
            String message = "***error*** TU " + _body.getTuCount() + " has rtf tags";
            _body.getMessages().add(message);
          }
          if (text.indexOf("\t") > -1) {
            String message = "***warning*** TU " + _body.getTuCount() + " contains tabulation";
            _body.getMessages().add(message);
          }
          // A segment with both "\r" and "\n" gives a single message.
          if (text.indexOf("\r") > -1 || text.indexOf("\n") > -1) {
            String message = "***warning*** TU " + _body.getTuCount() + " contains carriage return";
            _body.getMessages().add(message);
          }
        }

        // controle props
        List<Element> props = otu.getProps();
        for (int i = 0; i < props.size(); i++) {
          Element prop = props.get(i);
          String type = prop.attributeValue("type");
          // Props with no type, a blank type, or the tag types x-source-tags and x-target-tags are
          // not counted.
          if (type == null || type.equals("x-source-tags") || type.equals("x-target-tags") || type.trim().equals("")) {
          } else {
            if (_body.getProps().get(type) == null) {
              _body.getProps().put(type, new TmxBody.Prop(prop.getTextTrim()));
            } else {
              _body.getProps().get(type).incrementTu();
            }
          }
        }
      }
    }
    // donner un peu d'info
    try {
      // Runs after every processed entry; an exception from listen is treated as a cancel:
      // consumption stops, the queue is closed from this side and a cancel message is recorded.
      _processStatus.listen(0, 0, _body.getTuCount() + " TUs read");
      return true;
    } catch (Exception ex) {
      _queue.consumerDone();
      _processStatus.setPercentage(100);
      _body.getMessages().add("***fatalerror***" + "<br>Cancel by user");
      return false;
    }
  }
}
