/*
 * Base for highlight match post-processors, with a factory that picks the concordance or
 * subdocument variant from the configured type. The public match, query and process calls wrap the
 * subclass hooks. They store the last match and query text and wrap any exception in a
 * MatchPostProcessorException carrying a message from Messages. process only reaches the subclass
 * once a non-null query is stored, and under debug logging it reports timing, score, configuration
 * and every collected range with its tags.
 */
package org.brarimex.foundation3.solr.highlight;

import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.solr.IMatchPostProcessor;
import org.brarimex.foundation3.solr.model.MatchPostProcessorException;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorConfiguration;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorContext;
import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorType;
import org.brarimex.foundation3.solr.model.highlight.MatchRange;
import org.brarimex.foundation3.solr.model.highlight.TagType;

public abstract class MatchPostProcessor implements IMatchPostProcessor {

    private static final Log LOG = LogFactory.getLog(MatchPostProcessor.class);

    public static IMatchPostProcessor newInstance(Configuration prop) {
        return null;
    }

    public static IMatchPostProcessor newInstance(MatchPostProcessorConfiguration conf) {

        // Any other type, including null, ends in an IllegalArgumentException.
        if (conf.getType() == MatchPostProcessorType.CONCORDANCE) {
            return ConcordanceMatchPostProcessor.newInstanceConcordance(conf);
        } else if (conf.getType() == MatchPostProcessorType.SUBDOCUMENT) {
            return SubdocumentMatchPostProcessor.newSubdocumentInstance(conf);
        } else {
            throw new IllegalArgumentException();
        }
    }

    private String _match;

    private String _query;

    private final MatchPostProcessorConfiguration _conf;

    MatchPostProcessor(MatchPostProcessorConfiguration conf) {
        _conf = conf;
    }

    @Override
    public IMatchPostProcessor match(String text) {
        try {
            // A null text skips the hook but still clears the stored match, so subclass state from
            // an earlier match is kept.
            if (text != null) {
                matchInternal(text);
            }

            _match = text;

            return this;
        } catch (Exception e) {
            throw new MatchPostProcessorException(Messages.getString("MatchPostProcessor.0"), e);
        }
    }

    @Override
    public IMatchPostProcessor process(MatchPostProcessorContext context) {
        try {
            // The time is taken before processing so the debug log can report elapsed
            // milliseconds.
            long time = System.currentTimeMillis();

            // Without a stored query nothing is processed and the context is returned untouched.
            if (_query != null) {
                processInternal(context);

                if (LOG.isDebugEnabled()) {
                    StringBuilder builder = new StringBuilder();

                    builder.append("Match post process.");
                    builder.append('\n').append("    ").append("Finished in ")
                            .append(System.currentTimeMillis() - time)
                            .append(" millis with score ").append(context.getScore()).append('.');

                    if (_match != null) {
                        builder.append('\n').append("    ").append("Match '").append(_match).append("'");
                    }

                    if (_query != null) {
                        builder.append('\n').append("    ").append("Query '").append(_query).append("'");
                    }

                    builder.append('\n').append("    ").append("Config '");
                    builder.append('[');
                    builder.append(_conf.getType().name()).append(',');
                    builder.append(_conf.getLocale().getCode()).append(',').append(
                            _conf.isScore() ? "score" : "noscore");

                    // Lists the name of each TagType enabled in the configuration after type,
                    // locale code and the score flag.
                    for (TagType type : TagType.values()) {
                        if (_conf.is(type)) {
                            builder.append(',').append(type.name());
                        }
                    }

                    builder.append(']').append("'");

                    // One line per collected range, followed by its merged tag bits.
                    for (Map.Entry<MatchRange, MutableInt> entry : context.getInfos().entrySet()) {
                        builder.append('\n').append("      ").append(entry.getKey());

                        TagType.append(builder, entry.getValue()
                                .intValue());
                    }

                    LOG.debug(builder);
                }
            }

            return this;
        } catch (Exception e) {
            throw new MatchPostProcessorException(Messages.getString("MatchPostProcessor.17"), e);
        }
    }

    @Override
    public IMatchPostProcessor query(String text) {
        try {
            // As with match, a null text leaves the last built query in the subclass but clears
            // _query, which turns process into a no-op.
            if (text != null) {
                queryInternal(text);
            }

            _query = text;

            return this;
        } catch (Exception e) {
            throw new MatchPostProcessorException(Messages.getString("MatchPostProcessor.18"), e);
        }
    }

    MatchPostProcessorConfiguration getConf() {
        return _conf;
    }

    String getMatch() {
        return _match;
    }

    String getQuery() {
        return _query;
    }

    /**
     * Called only with non-null text.
     */
    abstract void matchInternal(String text) throws Exception;

    /**
     * Called only while a non-null query is stored.
     */
    abstract void processInternal(MatchPostProcessorContext context) throws Exception;

    /**
     * Called only with non-null text.
     */
    abstract void queryInternal(String text) throws Exception;
}
