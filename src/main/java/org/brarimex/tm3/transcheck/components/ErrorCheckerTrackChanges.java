/*
 * Flags segments where tracked-change revision tags appear in only one of source and target.
 * checkSegment finds revision tags through the inherited getTags and reports the side that lacks
 * them. prepareTcHighlights walks the side that has them and records each revision's type,
 * character offset and length. parseTcType reads that type from the opening tag's content.
 */
package org.brarimex.tm3.transcheck.components;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckComponent;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.transcheck.segment.SegmentContentExtractor;

public class ErrorCheckerTrackChanges extends BaseErrorChecker implements TransCheckComponent {
  
  public static final ValidationCheckType s_check = ValidationCheckType.CHECKTRACKCHANGES;
    
  private static final String REVISION_TAG = "x-revision";
  
  protected static final String TARGET_ERROR_COMMENT = Messages.getString("TransCheck.15");
    
  protected static final String SOURCE_ERROR_COMMENT = Messages.getString("TransCheck.16");
  
  /**
   * Captures the quoted value of a revisionType attribute; for revisionType="x", group 1 is x.
   */
  private static final Pattern REVISION_TYPE_PATTERN = Pattern.compile("revisionType=\"([^\"]*)\"");
  
  private final SegmentContentExtractor _segmentContentExtractor = new SegmentContentExtractor();

  @Override
  public List<SegmentError> checkSegment(ValidationResultType severity, XliffSegment segment, TransCheckConfig config) {
    ArrayList<SegmentError> result = new ArrayList<>();
    
    XliffSource source = segment.getSource();
    XliffTarget target = segment.getTarget();
    
    // Presence is tested with a case-insensitive substring match on each tag's ctype, whereas
    // prepareTcHighlights compares the tag type to REVISION_TAG exactly.
    ArrayList<MiniTag> srcTags = getTags(source);
    ArrayList<MiniTag> tgtTags = getTags(target);
    
    boolean sourceContainsTC = srcTags.stream().anyMatch(t -> t.ctype.toLowerCase().contains(REVISION_TAG));
    boolean targetContainsTC = tgtTags.stream().anyMatch(t -> t.ctype.toLowerCase().contains(REVISION_TAG));

    List<TextHolder> sourceContent = getSegmentContentExtractor().extractContentElements(source);    
    List<TextHolder> targetContent = getSegmentContentExtractor().extractContentElements(target);
    
    // An error is raised only when exactly one side has revisions; if both or neither do, the list
    // stays empty. The location names the side missing the revisions, while the highlights come
    // from the side that has them.
    if (sourceContainsTC && !targetContainsTC) {          
      List<TrackChangesHighlights> highlights = prepareTcHighlights(source);
      result
        .add(new TrackChangesSegmentError(s_check, severity, 
                                          TCErrorLocation.TARGET.getValue(), TARGET_ERROR_COMMENT, 
                                          Messages.getString("TransCheckExplanation.223"), highlights, sourceContent, targetContent));
    } else if (targetContainsTC && !sourceContainsTC) {
      List<TrackChangesHighlights> highlights = prepareTcHighlights(target);
      result
        .add(new TrackChangesSegmentError(s_check, severity,
                                          TCErrorLocation.SOURCE.getValue(), SOURCE_ERROR_COMMENT, 
                                          Messages.getString("TransCheckExplanation.223"), highlights, sourceContent, targetContent));
    }
    
    return result;
  }

  @Override
  public String getDescription() {
    return Messages.getString("TransCheckComponentDescription.30");
  }

  @Override
  public String getDisplayName() {
    return Messages.getString("TransCheckComponent.30");
  }

  @Override
  public String getName() {
    return s_check.name();
  }

  @Override
  public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
    // no config required
    return null;
  }

  public SegmentContentExtractor getSegmentContentExtractor() {
    return _segmentContentExtractor;
  }
  
  /**
   * Returns the revisionType value from the first content element that carries one, or an empty
   * string when none does.
   */
  private String parseTcType(PlaceableContentBuilder.PlaceableContent content) {
    ListIterator<TextHolder> iterator = content.contentIterator();
    String tcType = StringUtils.EMPTY;
    
    while (iterator.hasNext()) {
      TextHolder holder = iterator.next();
      Matcher matcher = REVISION_TYPE_PATTERN.matcher(holder.getText());
      if (matcher.find()) {
        tcType = matcher.group(1);
        break;
      }
    }
          
    return tcType;
  }
  
  /**
   * offset counts the characters of text and tag equivalent text before the current revision,
   * including earlier revisions' text, so positions refer to the flattened content. Example: "ab",
   * an opening tag, "cd", a closing tag, then "e" (tags with no equivalent text) gives one
   * highlight at offset 2 with length 2, and offset is 4 afterwards. A revision still open at the
   * end adds no highlight.
   */
  private List<TrackChangesHighlights> prepareTcHighlights(XliffContent content) {   
    List<TrackChangesHighlights> highlights = new ArrayList<>();
    
    StringBuilder tcTextBuilder = new StringBuilder();
    String tcType = StringUtils.EMPTY;
            
    boolean collectText = false;
    int offset = 0;
    
    for (TextHolder holder : content.getTextHolderIterator()) {
      if (holder instanceof TypedPlaceable) {                         
        TypedPlaceable tag = (TypedPlaceable) holder;                   
        
        String tagType = tag.getType().getType();                      
        String equvText = tag.getEquivText(); 
        
        // collectText is set before the equivalent-text step below, so an opening revision tag's
        // own equivalent text counts toward the revision length.
        if (REVISION_TAG.equals(tagType) && tag.isOpeningTag()) {         
          tcType = parseTcType(tag.getContent());
          collectText = true;                        
        } else if (REVISION_TAG.equals(tagType) && tag.isClosingTag()) {     
          // The length is taken before this closing tag's equivalent text is handled. Because
          // collectText is false by then, that text advances offset instead.
          int length = tcTextBuilder.length();          
          highlights.add(new TrackChangesHighlights(tcType, new TCPosition(offset, length)));          
          offset += length;                    
          tcTextBuilder.setLength(0); 
          
          tcType = StringUtils.EMPTY;
          collectText = false;          
        }       
                 
        if (StringUtils.isNotEmpty(equvText)) {        
          if (collectText) {
            tcTextBuilder.append(equvText);
          } else {
            offset += equvText.length();              
          }
        }
      } else {
        // Plain text is added to the current revision, or, outside a revision, only advances the
        // offset.
        String text = holder.getText();
        if (collectText) {
          tcTextBuilder.append(text);          
        } else {
          offset += text.length();
        }
      } 
    }
          
    return highlights;
  }    
}
