/*
 * Contract for one tag correction over a source, target and their parsed tags; callers read
 * getCorrectedSource, getCorrectedTarget and getNewTargetTags after apply. One overload adds a
 * locale-area flag.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier;

import java.util.List;

import org.brarimex.tm3.penalizer2.parser.model.Tag;

public interface ICorrectionRuleApplier {

    void apply(String source, String target, List<Tag> queryTags, List<Tag> matchSourceTags,
               List<Tag> matchTargetTags);

    void apply(String source, String target, List<Tag> queryTags, List<Tag> matchSourceTags, List<Tag> matchTargetTags,
               boolean differentLocaleArea);

    String getCorrectedSource();

    String getCorrectedTarget();

    List<Tag> getNewTargetTags();
}
