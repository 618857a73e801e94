/*
 * Runs a configurable set of quality checks over one XLIFF segment and gathers every reported
 * problem into a single list. The config supplies a map from check type to the severity at which
 * that check reports. doCheck walks the map, builds a new checker component for each recognised
 * type, and passes it the severity, the segment and the same config. Three of the checks run only
 * when the caller asks for the slow pass, so one config can serve both a quick and a full check of
 * a segment.
 */
package org.brarimex.tm3.transcheck;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.components.ErrorCheckerBlacklist;
import org.brarimex.tm3.transcheck.components.ErrorCheckerCapitalization;
import org.brarimex.tm3.transcheck.components.ErrorCheckerEditedContext;
import org.brarimex.tm3.transcheck.components.ErrorCheckerEditedExact;
import org.brarimex.tm3.transcheck.components.ErrorCheckerEditedSource;
import org.brarimex.tm3.transcheck.components.ErrorCheckerEmptyTarget;
import org.brarimex.tm3.transcheck.components.ErrorCheckerForbiddenChars;
import org.brarimex.tm3.transcheck.components.ErrorCheckerMistranslated;
import org.brarimex.tm3.transcheck.components.ErrorCheckerNotes;
import org.brarimex.tm3.transcheck.components.ErrorCheckerNumbers;
import org.brarimex.tm3.transcheck.components.ErrorCheckerParagraphLength;
import org.brarimex.tm3.transcheck.components.ErrorCheckerPunctuation;
import org.brarimex.tm3.transcheck.components.ErrorCheckerRepeatedWords;
import org.brarimex.tm3.transcheck.components.ErrorCheckerSegmentLength;
import org.brarimex.tm3.transcheck.components.ErrorCheckerSourceCopiedToTarget;
import org.brarimex.tm3.transcheck.components.ErrorCheckerSpelling;
import org.brarimex.tm3.transcheck.components.ErrorCheckerTags;
import org.brarimex.tm3.transcheck.components.ErrorCheckerTerminology;
import org.brarimex.tm3.transcheck.components.ErrorCheckerTrackChanges;
import org.brarimex.tm3.transcheck.components.ErrorCheckerUnconfirmed;
import org.brarimex.tm3.transcheck.components.ErrorCheckerUneditedAligned;
import org.brarimex.tm3.transcheck.components.ErrorCheckerUneditedClientProvided;
import org.brarimex.tm3.transcheck.components.ErrorCheckerUneditedExact;
import org.brarimex.tm3.transcheck.components.ErrorCheckerUneditedFuzzy;
import org.brarimex.tm3.transcheck.components.ErrorCheckerUneditedMT;
import org.brarimex.tm3.transcheck.components.ErrorCheckerUntranslatableText;
import org.brarimex.tm3.transcheck.components.ErrorCheckerUntranslatedText;
import org.brarimex.tm3.transcheck.components.ErrorCheckerWhitespace;
import org.brarimex.tm3.transcheck.smartcomponents.SmartErrorCheckerPunctuation;

/**
 * Holds only the config, so one instance can check many segments; nothing from one doCheck call is
 * kept for the next.
 */
public class TransCheck {

    /**
     * Set once in the constructor and never replaced. A null config is not rejected here and only
     * surfaces as a NullPointerException at the first doCheck call.
     */
    private TransCheckConfig _config;

    // sourceLocale and targetLocale are currently not used
    public TransCheck(Locale sourceLocale, Locale targetLocale, TransCheckConfig config) {
        _config = config;
    }

    // public entry point for checking a segment; true enables the slower blacklist, spelling and terminology checks
    public List<SegmentError> doCheck(XliffSegment segment, boolean performSlowTermCheck) {
        // Starts empty, so an empty check map returns an empty list rather than null. The same
        // holds when every entry hits the default branch or is a slow check skipped on the fast
        // pass.
        List<SegmentError> result = new ArrayList<SegmentError>();
        // Shared by all cases, but each case assigns a new component before calling it, so no
        // checker instance is reused between checks or between calls.
        TransCheckComponent component;
        // The key says which check to run and the value is the severity the checker attaches to
        // what it finds. Because check types are map keys, each one appears at most once, so each
        // checker runs at most once per call.
        Map<ValidationCheckType, ValidationResultType> validationChecks = _config.getValidationChecks();
        // The order of the returned errors follows this iteration, so it depends on which Map
        // implementation the config returns. With a hash-based map the order is not the order the
        // checks were configured in.
        Iterator<Map.Entry<ValidationCheckType, ValidationResultType>> checksIt = validationChecks.entrySet().iterator();
        while (checksIt.hasNext()) {
            Map.Entry<ValidationCheckType, ValidationResultType> validationpairs = checksIt.next();
            ValidationCheckType check = validationpairs.getKey();
            ValidationResultType severity = validationpairs.getValue();
            // A switch on a null enum value throws NullPointerException, so the map must not hold
            // a null check type.
            switch (check) {

                // The blacklist, spelling and terminology cases are gated by the flag. When the
                // flag is false they still match here but break without adding anything, so their
                // configured severity has no effect for that call.
                case CHECKBLACKLIST:
                    if (performSlowTermCheck) {
                        component = new ErrorCheckerBlacklist();
                        result.addAll(component.checkSegment(severity, segment, _config));
                    }
                    break;

                // Every ungated case follows the same pattern: create the checker, run it with
                // this entry's severity, and append whatever it returns. ArrayList.addAll throws
                // NullPointerException if a checker hands back null instead of an empty list.
                case CHECKCAPITALIZATION:
                    component = new ErrorCheckerCapitalization();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKDIGITMISMATCH:
                    component = new ErrorCheckerNumbers();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKEDITEDSOURCE:
                    component = new ErrorCheckerEditedSource();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKEMPTYTARGET:
                    component = new ErrorCheckerEmptyTarget();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKFORBIDDENCHARS:
                    component = new ErrorCheckerForbiddenChars();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKMISTRANSLATED:
                    component = new ErrorCheckerMistranslated();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKNOTES:
                    component = new ErrorCheckerNotes();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKPUNCTUATION:
                    component = new ErrorCheckerPunctuation();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKREPEATEDWORDS:
                    component = new ErrorCheckerRepeatedWords();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKSEGMENTLENGTH:
                    component = new ErrorCheckerSegmentLength();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKPARAGRAPHLENGTH:
                    component = new ErrorCheckerParagraphLength();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKSOURCECOPIEDTOTARGET:
                    component = new ErrorCheckerSourceCopiedToTarget();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKSPELLING:
                    // Like the blacklist check, this is skipped entirely on the fast pass.
                    if (performSlowTermCheck) {
                        component = new ErrorCheckerSpelling();
                        result.addAll(component.checkSegment(severity, segment, _config));
                    }
                    break;

                case CHECKTAGS:
                    component = new ErrorCheckerTags();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKTERMINOLOGY:
                    // This is the third and last of the checks gated by the slow-pass flag.
                    if (performSlowTermCheck) {
                        component = new ErrorCheckerTerminology();
                        result.addAll(component.checkSegment(severity, segment, _config));
                    }
                    break;

                case CHECKTRACKCHANGES:
                    component = new ErrorCheckerTrackChanges();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKUNCONFIRMED:
                    component = new ErrorCheckerUnconfirmed();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKUNTRANSLATABLE:
                    component = new ErrorCheckerUntranslatableText();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKUNTRANSLATED:
                    component = new ErrorCheckerUntranslatedText();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                case CHECKWHITESPACE:
                    component = new ErrorCheckerWhitespace();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                // These edited and unedited cases, and the smart punctuation case below, run
                // whatever the flag says, just like the cases above them.
                case CHECKEDITEDEXACT:
                    component = new ErrorCheckerEditedExact();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;
                case CHECKEDITEDCONTEXT:
                    component = new ErrorCheckerEditedContext();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;
                case CHECKUNEDITEDALIGNED:
                    component = new ErrorCheckerUneditedAligned();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;
                case CHECKUNEDITEDCLIENTPROVIDED:
                    component = new ErrorCheckerUneditedClientProvided();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;
                case CHECKUNEDITEDEXACT:
                    component = new ErrorCheckerUneditedExact();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;
                case CHECKUNEDITEDFUZZY:
                    component = new ErrorCheckerUneditedFuzzy();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;
                case CHECKUNEDITEDMT:
                    component = new ErrorCheckerUneditedMT();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;
                // This case is separate from CHECKPUNCTUATION above. If both types are configured,
                // both checkers run and both sets of errors are appended to the result.
                case CHECKSMARTPUNCTUATION:
                    component = new SmartErrorCheckerPunctuation();
                    result.addAll(component.checkSegment(severity, segment, _config));
                    break;

                // A check type with no case here is skipped without any warning. A new
                // ValidationCheckType therefore needs its own case, or it never runs even when the
                // config lists it.
                default:
                    // do nothing by default
                    break;
            }
        }
        // A new list is built on each call and nothing here keeps a reference to it, so the caller
        // may modify it freely.
        return result;
    }
}
