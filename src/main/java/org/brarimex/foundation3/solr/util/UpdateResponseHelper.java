/*
 * Carries per-request update results between Solr's server and client sides as a three-level tree:
 * an UpdateProcessorInfo, its sub-infos, and their command infos. Processing code grows the tree
 * with newSubInfo, newCmdInfo and addUnhandledException. addUpdateProcessorInfo then writes the
 * tree into the response as nested NamedLists under "updateProcessorInfo", and
 * getUpdateProcessorInfo rebuilds it from a SolrJ response. The writer leaves out zero, null and
 * false fields, and the reader turns missing keys back into 0, null and false.
 */
package org.brarimex.foundation3.solr.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.response.SolrResponseBase;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.response.SolrQueryResponse;
import org.brarimex.foundation3.solr.model.update.UpdateProcessorCommandInfo;
import org.brarimex.foundation3.solr.model.update.UpdateProcessorInfo;
import org.brarimex.foundation3.solr.model.update.UpdateProcessorSubInfo;

public class UpdateResponseHelper {

  private static final String UPDATE_PROCESSOR_INFO = "updateProcessorInfo";

  private static final String ERROR = "error";
  private static final String INFOS = "infos";
  private static final String PARTIAL = "partial";

  private static final String PAYLOAD = "payload";
  private static final String SKIP = "skip";
  private static final String TOTAL = "total";
  private static final String VERSION = "version";

  /**
   * Appends an empty command info to subInfo's list, creating the list on first use, and returns
   * it for the caller to fill in; newSubInfo follows the same pattern one level up.
   */
  public static UpdateProcessorCommandInfo newCmdInfo(final UpdateProcessorSubInfo subInfo) {
    final UpdateProcessorCommandInfo cmdInfo = new UpdateProcessorCommandInfo();

    List<UpdateProcessorCommandInfo> list = subInfo.getCommandInfos();
    if (list == null) {
      list = new ArrayList<UpdateProcessorCommandInfo>(1);
      subInfo.setCommandInfos(list);
    }

    list.add(cmdInfo);
    return cmdInfo;
  }

  public static UpdateProcessorSubInfo newSubInfo(final UpdateProcessorInfo info) {
    final UpdateProcessorSubInfo subInfo = new UpdateProcessorSubInfo();

    List<UpdateProcessorSubInfo> list = info.getSubInfos();
    if (list == null) {
      list = new ArrayList<UpdateProcessorSubInfo>(1);
      info.setSubInfos(list);
    }

    list.add(subInfo);
    return subInfo;
  }

  public static void addUnhandledException(final UpdateProcessorInfo info, final String error) {
    List<String> list = info.getUnhandledExceptions();
    if (list == null) {
      list = new ArrayList<String>(1);
      info.setUnhandledExceptions(list);
    }

    list.add(error);
  }

  /**
   * Replaces any earlier entry. An existing NamedList is cleared and refilled rather than added
   * again, so repeated calls leave one current copy instead of duplicate "updateProcessorInfo"
   * keys.
   */
  public static void addUpdateProcessorInfo(final SolrQueryResponse rsp, final UpdateProcessorInfo info) {
    @SuppressWarnings("unchecked")
    NamedList<Object> infoObject = (NamedList<Object>) rsp.getValues().get(UPDATE_PROCESSOR_INFO);
    if (infoObject == null) {
      infoObject = new NamedList<Object>();
      rsp.add(UPDATE_PROCESSOR_INFO, infoObject);
    } else {
      infoObject.clear();
    }

    // partial is the only top-level field written unconditionally.
    infoObject.add(PARTIAL, info.isPartial());

    final List<String> unhandledExceptions = info.getUnhandledExceptions();
    if (CollectionUtils.isNotEmpty(unhandledExceptions)) {
      // The list object itself goes into the response. At this level "error" holds a list of
      // strings, while at the lower levels it holds a single value.
      infoObject.add(ERROR, unhandledExceptions);
    }

    final List<UpdateProcessorSubInfo> subInfos = info.getSubInfos();
    if (CollectionUtils.isNotEmpty(subInfos)) {
      final List<NamedList<Object>> subInfosList = new ArrayList<NamedList<Object>>(subInfos.size());
      infoObject.add(INFOS, subInfosList);

      for (final UpdateProcessorSubInfo subInfo : subInfos) {
        final NamedList<Object> subInfoObject = new NamedList<Object>();
        // Zero totals and null errors are left out, and getLong and getString read the missing
        // keys back as 0 and null.
        if (subInfo.getTotal() != 0) {
          subInfoObject.add(TOTAL, subInfo.getTotal());
        }

        if (subInfo.getError() != null) {
          subInfoObject.add(ERROR, subInfo.getError());
        }

        final List<UpdateProcessorCommandInfo> cmdInfos = subInfo.getCommandInfos();
        if ((cmdInfos != null) && (cmdInfos.isEmpty() == false)) {
          final List<NamedList<Object>> cmdInfosList = new ArrayList<NamedList<Object>>(cmdInfos.size());
          subInfoObject.add(INFOS, cmdInfosList);

          for (final UpdateProcessorCommandInfo cmdInfo : cmdInfos) {
            final NamedList<Object> cmdInfoObject = new NamedList<Object>();
            if (cmdInfo.getVersion() != 0) {
              cmdInfoObject.add(VERSION, cmdInfo.getVersion());
            }

            if (cmdInfo.getPayload() != null) {
              cmdInfoObject.add(PAYLOAD, cmdInfo.getPayload());
            }

            if (cmdInfo.getError() != null) {
              cmdInfoObject.add(ERROR, cmdInfo.getError());
            }

            // Only true is written, and getBool maps the absent key back to false.
            if (cmdInfo.isSkip()) {
              cmdInfoObject.add(SKIP, true);
            }

            cmdInfosList.add(cmdInfoObject);
          }
        }

        subInfosList.add(subInfoObject);
      }
    }
  }

  /**
   * Returns null when the response has no "updateProcessorInfo" entry. Otherwise it walks the same
   * levels addUpdateProcessorInfo writes, using unchecked casts that assume that layout.
   */
  public static UpdateProcessorInfo getUpdateProcessorInfo(final SolrResponseBase rsp) {
    final NamedList<Object> infoObject = (NamedList<Object>) rsp.getResponse().get(UPDATE_PROCESSOR_INFO);
    if (infoObject != null) {
      final UpdateProcessorInfo info = new UpdateProcessorInfo();
      info.setPartial(getBool(infoObject, PARTIAL));
      // Stays null when no "error" key was written, since the writer left out empty lists.
      info.setUnhandledExceptions((List<String>) infoObject.get(ERROR));

      final List<NamedList<Object>> subInfosList = (List<NamedList<Object>>) infoObject.get(INFOS);
      if (CollectionUtils.isNotEmpty(subInfosList)) {
        final List<UpdateProcessorSubInfo> subInfos = new ArrayList<UpdateProcessorSubInfo>(subInfosList.size());
        info.setSubInfos(subInfos);

        for (final NamedList<Object> subInfoObject : subInfosList) {
          final UpdateProcessorSubInfo subInfo = new UpdateProcessorSubInfo();
          subInfo.setError(getString(subInfoObject, ERROR));
          // getLong accepts a number or numeric text, and the result is narrowed to int for
          // setTotal.
          subInfo.setTotal((int) getLong(subInfoObject, TOTAL));

          final List<NamedList<Object>> cmdInfosList = (List<NamedList<Object>>) subInfoObject.get(INFOS);
          if (CollectionUtils.isNotEmpty(cmdInfosList)) {
            final List<UpdateProcessorCommandInfo> cmdInfos = new ArrayList<UpdateProcessorCommandInfo>(cmdInfosList.size());
            subInfo.setCommandInfos(cmdInfos);

            for (final NamedList<Object> entry : cmdInfosList) {
              final UpdateProcessorCommandInfo cmdInfoObject = new UpdateProcessorCommandInfo();
              cmdInfoObject.setVersion(getLong(entry, VERSION));
              cmdInfoObject.setError(getString(entry, ERROR));
              cmdInfoObject.setPayload(entry.get(PAYLOAD));
              cmdInfoObject.setSkip(getBool(entry, SKIP));
              cmdInfos.add(cmdInfoObject);
            }
          }

          subInfos.add(subInfo);
        }
      }

      return info;
    }

    return null;
  }

  // @formatter:off
  public static String makeExceptionText(final Exception e,
                                         final String type,
                                         final String collection,
                                         final String payload) {
    // Builds text such as "java.lang.IllegalStateException:'boom', collection=c1, type=add,
    // payload=42."; with a null exception the text starts at ", collection=", and null fields
    // print as empty.
    final StringBuilder builder = new StringBuilder(64);
    if (e != null) {
      builder.append(e.getClass().getName());
      if (e.getMessage() != null) {
        builder.append(':').append('\'');
        builder.append(e.getMessage()).append('\'');
      }
    }

    builder.append(',').append(' ');
    builder.append("collection=").append((collection == null) ? "" : collection).append(',').append(' ');
    builder.append("type=").append((type == null) ? "" : type).append(',').append(' ');
    builder.append("payload=").append((payload == null) ? "" : payload).append('.');
    return builder.toString();
  }
  // @formatter:on

  private static boolean getBool(final NamedList<Object> list, final String name) {
    // Returns a Boolean as it is, or parses other values by their text, where only a
    // case-insensitive "true" gives true; a missing key gives false.
    final Object arg = list.get(name);
    if (arg instanceof Boolean) {
      return (Boolean) arg;
    } else if (arg != null) {
      try {
        return Boolean.parseBoolean(arg.toString());
      } catch (final Exception e) {
        return false;
      }
    }
    return false;
  }

  private static long getLong(final NamedList<Object> list, final String name) {
    // Accepts any Number or numeric text; a missing key or text such as "12x" gives 0.
    final Object arg = list.get(name);
    if (arg instanceof Number) {
      return ((Number) arg).longValue();
    } else if (arg != null) {
      try {
        return Long.parseLong(arg.toString());
      } catch (final Exception e) {
        return 0;
      }
    }
    return 0;
  }

  private static String getString(final NamedList<Object> list, final String name) {
    // Returns null only when the key is absent or its value is null; any other object becomes its
    // toString().
    final Object arg = list.get(name);
    if (arg != null) {
      return arg.toString();
    }
    return null;
  }
}
