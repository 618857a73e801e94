package org.brarimex.tm3.api;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class DatatypeUtils {

  /**
   * Each datatype appears with and without the "x-" prefix because the lookup is an exact match.
   */
  static String[] datatypesWithoutCRC = { "x-frequents","frequents",
		 "x-po","po",
		 "x-resx","resx",
		 "x-json","json",
		 "x-javaprop","javaprop",
		 "x-javaprop-msg","javaprop-msg",
		 "x-javaprop-html","javaprop-html",
		 "x-javaprop-text","javaprop-text",
		 "x-generic-prop","generic-prop"
  };

  public static boolean datatypeHasNoCRC(final String datatype) {
	// Exact, case-sensitive lookup. Null or an unlisted datatype returns false.
	return ArrayUtils.contains(datatypesWithoutCRC, datatype);
  }

  /**
   * Checks if these attribute keys exist in the paragraph.<br>
   * If at least one key is found, return true.
   * 
   * @param datatype
   *          the datatype to check
   * @param paragraph
   *          the paragraph whose user attributes are checked
   * @param attributeNames
   *          the attribute keys to look for
   * @return True if (1) the datatype is in the exception list or (2) one of the keys exists on the paragraph.
   */
  public static boolean datatypeHasNoCRC(final String datatype,
		 final XliffParagraph paragraph,
		 final List<String> attributeNames) {

  	// attributeNames must not be null. The paragraph is only read when the list has entries.
  	if (attributeNames.size() > 0) {

  	  final Map<String, String> userAttributes = paragraph.getUserAttributes();
  	  if (MapUtils.isNotEmpty(userAttributes)) {
  	    for (final String attributeName : attributeNames) {
  	      // An attribute present with an empty value does not count.
  	      if (StringUtils.isNotEmpty(userAttributes.get(attributeName))) {
  	        return true;
  	      }
  	    }
  	  }
  	}

  	// When no listed attribute is set, only the datatype list decides.
  	return datatypeHasNoCRC(datatype);
  }

  /**
   * This method returns the datatype of the paragraph, falling back to the
   * datatype of the document in which this paragraph is.
   * 
   * @param paragraph
   *          A paragraph.
   * @return The datatype.
   */
  public static String getDatatype(final XliffParagraph paragraph) {

    String type = paragraph.getDatatype();
    // if paragraph has no datatype then get datatype of original document
    if (StringUtils.isEmpty(type)) {
      final XliffDocument doc = paragraph.getDocument();
      if (doc != null) {
        type = doc.getDatatype();
      }
    }

    // if we still could not find the datatype, set it to "unknown"
    if (StringUtils.isEmpty(type)) {
      // From here on the result is never null or empty.
      type = "unknown";
    }
    return type;
  }

}
