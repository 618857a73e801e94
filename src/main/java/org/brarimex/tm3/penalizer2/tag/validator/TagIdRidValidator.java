/*
 * Checks the tags of a match with static rules, each returning false at the first failure. One
 * compares two tag lists by size and membership. The other requires unique ids, exactly two tags
 * per paired rid, and each closing tag after an opening tag of its rid.
 */
package org.brarimex.tm3.penalizer2.tag.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class TagIdRidValidator
{
  public static boolean checkIsIdsAndRidsSame(List<Tag> queryTags, List<Tag> targetTags)
  {
    // Unequal sizes fail before any membership test.
    if (queryTags.size() != targetTags.size())
    {
      return false;
    }

    // Membership uses Tag equality and ignores order, so [a,b] matches [b,a].
    for (Tag queryTag : queryTags)
    {
      if (!targetTags.contains(queryTag))
      {
        return false;
      }
    }
    return true;
  }

  public static boolean validateTags(List<Tag> matchTargetTags)
  {
    // check same id has only one tag
    Map<String, List<String>> tagId = matchTargetTags.stream().filter(tag -> !Objects.isNull(tag.getId())).collect(
        Collectors.groupingBy(Tag::getId, Collectors.mapping(Tag::getName, Collectors.toList())));
    if (MapUtils.isNotEmpty(tagId))
    {
      for (String id : tagId.keySet())
      {
        if (tagId.get(id).size() > 1)
        {
          return false;
        }
      }
    }

    // check same rid has two tags
    Map<String, List<String>> tagRId = matchTargetTags.stream().filter(tag -> tag.isPaired())
        .collect(Collectors.groupingBy(Tag::getRid, Collectors.mapping(Tag::getContent, Collectors.toList())));
    if (MapUtils.isNotEmpty(tagRId))
    {
      for (String rid : tagRId.keySet())
      {
        // An opening tag with no closing tag gives a list of size one and fails.
        if (tagRId.get(rid).size() != 2)
        {
          return false;
        }
      }
    }

    // check every closing rid tag follows its opening rid tag
    if (MapUtils.isNotEmpty(tagRId))
    {
      List<String> openRids = new ArrayList<>();
      for (Tag t : matchTargetTags)
      {
        if (t.isOpenTag())
        {
          openRids.add(t.getRid());
          continue;
        }
        else if (t.isClosedTag())
        {
          // List order matters: a closing tag scanned before its opening tag fails.
          if (!openRids.contains(t.getRid()))
          {
            return false;
          }
        }

      }
    }

    return true;
  }
}
