/*
 * Consumes the raw Wordfast lines queued by the reader and gathers import statistics in a TmxBody
 * without building any TUs. processElement is called once per queued result. Error results become
 * messages, and data lines are split on tabs to count TUs, TUVs, source and TUV languages, users
 * and attribute values, and to record warnings and errors as text. When the queue is exhausted,
 * validate copies those totals and messages into the shared ImportOptions and then applies its
 * rules. Processing stops early on a "fatalerror" result or when the progress listener throws,
 * which is treated as cancellation by the user.
 */
package org.brarimex.tm3.tmx.importexport.importwf;

import java.util.Iterator;
import java.util.Locale;

import org.brarimex.foundation3.core.progress.ProcessStatus;
import org.brarimex.tm3.tmx.importexport.ImportOptions;
import org.brarimex.tm3.tmx.importexport.importtmx.TmxBody;
import org.brarimex.tm3.tmx.importexport.util.ReaderError;
import org.brarimex.tm3.tmx.importexport.util.ReaderResult;
import org.brarimex.tm3.tmx.importexport.util.ReaderResultQueue;

/**
 * WordFastValidator.
 */
public class WfValidator
{
    /**
     * Consumer side of the reader's queue; consumerDone is called on it when validation ends or is
     * stopped.
     */
    private ReaderResultQueue _queue;
    /**
     * Receives a progress text per result and is set to 100 percent on every way out; an exception
     * from listen counts as cancellation.
     */
    private ProcessStatus _processStatus;
    private ImportOptions _importOptions;
    /**
     * Created once in the constructor, so all counts and messages build up over every result this
     * validator sees.
     */
    private TmxBody _body;

    /**
     * WordFastValidator Constructor.
     *
     * @param  queue
     * The queue to validate
     * @param  processStatus
     * The process status object
     * @param  importOptions
     * The tmx analyse result
     */
    public WfValidator(ReaderResultQueue queue, ProcessStatus processStatus, ImportOptions importOptions)
    {
        _queue = queue;
        _processStatus = processStatus;
        _importOptions = importOptions;
        _body = new TmxBody();
    }

    /**
     * Validate all the TUs from the read queue.
     */
    public void validate()
    {
        try
        {
            // The loop ends when get returns null or processElement returns false, the latter on a
            // fatalerror result or on cancellation; in both cases the summary below still runs.
            ReaderResult data = _queue.get();
            while (data != null
                   && processElement(data))
            {
                data = _queue.get();
            }

            // Copied only after the loop, so messages from every result, including the one that
            // stopped processing, are included.
            _importOptions.setResultMessages(_body.getMessages());

            // Languages
            Iterator<String> myIterator = _body.getTuSrcLangs().keySet().iterator();
            String srcLang;
            while (myIterator.hasNext())
            {
                srcLang = myIterator.next();
                TmxBody.TuSrcLang tuSrcLang = _body.getTuSrcLangs().get(srcLang);
                // Keys were lower-cased while counting, so variants such as "en-us" and "EN-US"
                // share one count; they are reported upper-cased here with Locale.ROOT to avoid
                // locale-specific case rules.
                org.brarimex.tm3.tmx.importexport.ImportOptions.SrcLanguage srcLocale = new org.brarimex.tm3.tmx.importexport.ImportOptions.SrcLanguage(srcLang.toUpperCase(Locale.ROOT), tuSrcLang.getCount());
                _importOptions.getTuSrcLanguages().add(srcLocale);
            }
            myIterator = _body.getTuvLangs().keySet().iterator();
            String slocale;
            while (myIterator.hasNext())
            {
                slocale = myIterator.next();
                TmxBody.TuvLang tuvLang = _body.getTuvLangs().get(slocale);
                ImportOptions.Language locale = new ImportOptions.Language(slocale.toUpperCase(Locale.ROOT), tuvLang.getCount());
                _importOptions.getTuvLanguages().add(locale);
            }

            _importOptions.setTuCount(_body.getTuCount());
            _importOptions.setTuvCount(_body.getTuvCount());
            // The body's values are appended to whatever the options already hold, separated by
            // one space, rather than replacing them.
            _importOptions.setDeclaredEncoding(_importOptions.getDeclaredEncoding() + " " + _body.getEncodings());
            _importOptions.setTools(_importOptions.getTools() + " " + _body.getTools());
            _importOptions.setTypeOfData(_importOptions.getTypeOfData() + " " + _body.getDataTypes());
            _importOptions.setKindOfSegmentation(_importOptions.getKindOfSegmentation() + " " + _body.getSegTypes());
            _importOptions.setOriginalTmFormat(_importOptions.getOriginalTmFormat() + " " + _body.getOTmFs());

            // Users
            myIterator = _body.getUsers().keySet().iterator();
            String suser;
            while (myIterator.hasNext())
            {
                suser = myIterator.next();
                TmxBody.User oUser = _body.getUsers().get(suser);
                org.brarimex.tm3.tmx.importexport.ImportOptions.User user = new org.brarimex.tm3.tmx.importexport.ImportOptions.User(suser, oUser.getTuCount(), oUser.getTuvCount(), oUser.getCreationCount(),oUser.getModificationCount());
                _importOptions.getUsers().add(user);
            }

            // Attributes
            myIterator = _body.getProps().keySet().iterator();
            String prop;
            while (myIterator.hasNext())
            {
                prop = myIterator.next();
                TmxBody.Prop oProp = _body.getProps().get(prop);
                org.brarimex.tm3.tmx.importexport.ImportOptions.Attribute attribute = new org.brarimex.tm3.tmx.importexport.ImportOptions.Attribute(prop, oProp.getValue(), oProp.getTuCount());
                _importOptions.getAttributes().add(attribute);
            }

            // Set last among the results, so applyRulesAfterAnalyse runs on options that already
            // hold every count, list and the fatal flag.
            _importOptions.setFatalError(_body.isIrrecoverableError());
            // apply the rules to the results
            _importOptions.applyRulesAfterAnalyse();
        }
        finally
        {
            // Runs even if an exception escapes the loop or summary, so the queue and progress are
            // closed out in every case.
            _queue.consumerDone();
            _processStatus.setPercentage(100);
        }
    }

    /**
     * Validate one TU.
     *
     * @param  data
     * The data from the queue.
     *
     * @return true to continue processing, false to stop
     */
    public boolean processElement(ReaderResult data)
    {
        // Status 1 results carry a ReaderError rather than a line; the result's message, compared
        // below with "warning", "error" and "fatalerror", is put between asterisks before the
        // error text.
        if (data.getStatus() == 1)
        {
            // It is an error
            ReaderError error = (ReaderError)data.getResultObject();
            String message = "***" + data.getMessage() + "*** " + error.getMessage();
            _body.getMessages().add(message);
            if (data.getMessage().equals("warning"))
            {
            }
            if (data.getMessage().equals("error"))
            {
            }
            // A fatalerror stops validation: the body is marked irrecoverable, which validate
            // later copies into the options, and false ends its loop.
            if (data.getMessage().equals("fatalerror"))
            {
                _body.setIrrecoverableError(true);
                _queue.consumerDone();
                _processStatus.setPercentage(100);
                return false;
            }
        }
        else
        {
            // It is not an error
            _body.incrementTu();

            // Validate the data
            String line = (String)data.getResultObject();
            // The TU counter was incremented before any check, so getTuCount in the messages below
            // is the 1-based number of the current data line. A negative split limit keeps
            // trailing empty fields, so "a\tb\t\t" gives 4 fields instead of 2.
            String[] fields = line.split("\t", -1);
            // Wordfast date : yyyyMMdd~HHmmss
            // Wordfast user
            // Wordfast usagecount
            // Wordfast source locale
            // Wordfast sourceText
            // Wordfast target locale
            // Wordfast targetText
            // Wordfast attribute 1
            // Wordfast attribute 2
            // Wordfast attribute 3
            // Wordfast attribute 4

            if (fields.length < 7)
            {
                // The number reported is the field count, not the tab count. Trailing empty fields
                // are counted too, because the negative limit keeps them.
                String message = "***warning*** TU " + _body.getTuCount() + " is invalid (" + fields.length  + " tab(s))";
                _body.getMessages().add(message);
            }
            else
            {
                // Every line with at least seven fields counts as two TUVs, source and target,
                // even if a language or text check below fails.
                _body.incrementTuv();
                _body.incrementTuv();

                // Languages
                String srcLang = fields[3];
                String trgLang = fields[5];
                // An empty value has length 0, so at most one of the two messages below is added
                // for a given language.
                if (srcLang.trim().equals("") || (srcLang.trim().length() > 5))
                {
                    if (srcLang.trim().equals(""))
                    {
                        String message = "***error*** TU " + _body.getTuCount() + " with empty source language will be ignored";
                        _body.getMessages().add(message);
                    }
                    if (srcLang.trim().length() > 5)
                    {
                        String message = "***error*** TU " + _body.getTuCount() + " with invalid source language will be ignored";
                        _body.getMessages().add(message);
                    }
                }
                else
                {
                    // Trimmed and lower-cased before use as a key; the first occurrence creates
                    // the entry and each later one increments it.
                    srcLang = srcLang.trim().toLowerCase();
                    if (_body.getTuSrcLangs().get(srcLang) == null)
                          _body.getTuSrcLangs().put(srcLang, new TmxBody.TuSrcLang(srcLang));
                    else
                          _body.getTuSrcLangs().get(srcLang).increment();

                    // consider language in Tuv
                    String locale = srcLang;
                    // The source language is also counted among TUV languages, since the line's
                    // source segment is a TUV in that language.
                    if (_body.getTuvLangs().get(locale) == null)
                          _body.getTuvLangs().put(locale, new TmxBody.TuvLang(locale));
                    else
                          _body.getTuvLangs().get(locale).increment();
                }

                if (trgLang.trim().equals("") || (trgLang.trim().length() > 5))
                {
                    if (trgLang.trim().equals(""))
                    {
                        String message = "***error*** TU " + _body.getTuCount() + " with empty target language will be ignored";
                        _body.getMessages().add(message);
                    }
                    if (trgLang.trim().length() > 5)
                    {
                        String message = "***error*** TU " + _body.getTuCount() + " with invalid target language will be ignored";
                        _body.getMessages().add(message);
                    }
                }
                else
                {
                    // Target languages are counted only as TUV languages, keyed the same way as
                    // the source.
                    String locale = trgLang.trim().toLowerCase();
                    if (_body.getTuvLangs().get(locale) == null)
                          _body.getTuvLangs().put(locale, new TmxBody.TuvLang(locale));
                    else
                          _body.getTuvLangs().get(locale).increment();
                }

                // Text
                String source = fields[4];
                String target = fields[6];
                // An empty source is reported as an error, while an empty target is only a
                // warning, matching how the corrector drops or keeps such TUs.
                if (source.trim().equals(""))
                {
                    String message = "***error*** TU " + _body.getTuCount() + " has empty source";
                    _body.getMessages().add(message);
                }
                if (target.trim().equals(""))
                {
                    String message = "***warning*** TU " + _body.getTuCount() + " has empty target";
                    _body.getMessages().add(message);
                }
                if (source.indexOf("\r") > -1 || source.indexOf("\n") > -1 ||
                      target.indexOf("\r") > -1 || target.indexOf("\n") > -1)
                {
                    String message = "***warning*** TU " + _body.getTuCount() + " contains carriage return";
                    _body.getMessages().add(message);
                }
                // Users
                String creationid = "";
                // Field 1 holds the Wordfast user. A user not yet seen is added and given one TU
                // increment; a repeat gets one modification and one TU increment.
                String changeid = fields[1];
                if(!creationid.trim().equals(""))
                {
                    if (_body.getUsers().get(creationid) == null)
                    {
                          _body.getUsers().put(creationid, new TmxBody.User(creationid, 2));
                          _body.getUsers().get(creationid).incrementTu();
                    }
                    else
                    {
                          _body.getUsers().get(creationid).incrementCreation();
                          _body.getUsers().get(creationid).incrementTu();
                    }
                }
                if(!changeid.trim().equals(""))
                {
                    if (_body.getUsers().get(changeid) == null)
                    {
                          _body.getUsers().put(changeid, new TmxBody.User(changeid, 3));
                          _body.getUsers().get(changeid).incrementTu();
                    }
                    else
                    {
                          _body.getUsers().get(changeid).incrementModification();
                          _body.getUsers().get(changeid).incrementTu();
                    }
                }
            }
            // Attributes
            for(int i = 7; i < 11; i++)
            {
                // attribute fields are optional
                if (fields.length >= i + 1)
                {
                    // Fields 7 to 10 are optional and only fields present are read, so a line with
                    // fewer than eight fields adds no attribute. Keys are the untrimmed field
                    // text, so values differing by spaces count separately.
                    String attribute = fields[i];
                    if (!attribute.trim().equals(""))
                    {
                        // The first sighting creates the Prop; later identical values increment
                        // its TU count.
                        if (_body.getProps().get(attribute) == null)
                              _body.getProps().put(attribute, new TmxBody.Prop(attribute));
                        else
                        {
                              _body.getProps().get(attribute).incrementTu();
                        }
                    }
                }
            }
        }

        // Warn the user of the validation progression
        try
        {
            // Any exception from listen is treated as a cancel request by the user.
            _processStatus.listen(0, 0, _body.getTuCount() + " TUs read");
            return true;
        }
        catch (Exception ex)
        {
            // Stops like a fatalerror but records only a fatalerror message; the irrecoverable
            // flag stays as it was.
            _queue.consumerDone();
            _processStatus.setPercentage(100);
            _body.getMessages().add("***fatalerror***" +"<br>" + "Cancel by user");
            return false;
        }
    }
}
