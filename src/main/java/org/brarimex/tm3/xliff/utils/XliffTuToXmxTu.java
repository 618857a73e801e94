/*
 * Builds a TMX-shaped unit from an XLIFF TM segment while keeping the XLIFF inline markup
 * untouched. It copies the same dates, user ids and sorted props as the TMX converter, but sets no
 * usage count. Each side's seg is the raw XLIFF content wrapped in a seg element that declares the
 * extension prefix. The content is neither parsed nor escaped.
 */
package org.brarimex.tm3.xliff.utils;

import java.util.Iterator;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;

public class XliffTuToXmxTu {

	/**
	 * Always adds two Tuvs, source then target, with no check for a missing target. Props are
	 * sorted by key, and the workgroup and checksum values replace any map entries of the same
	 * name.
	 */
	public Tu xliffToXmx(XliffTmSegment tu) {
		Tu result = new Tu();

		if (tu.getCreationDate() != null) {
			result.setCreationDate(tu.getCreationDate());
		}
		if (tu.getModificationDate() != null) {
			result.setChangeDate(tu.getModificationDate());
		}
		result.setCreationId(tu.getCreationUser());
		result.setChangeId(tu.getModificationUser());

		Tuv srcTuv = xliffToXmx(tu.getSource(), tu.getSourceLocale());
		Tuv trgTuv = xliffToXmx(tu.getTarget(), tu.getTargetLocale());

		result.addTuv(srcTuv);
		result.addTuv(trgTuv);

		TreeMap<String, String> sortedAttrs = new TreeMap<String, String>();

		if (tu.getAttributeMap() != null) {
			sortedAttrs.putAll(tu.getAttributeMap());
		}
		if (StringUtils.isNotBlank(tu.getWorkgroup())) {
			sortedAttrs.put("workgroup", tu.getWorkgroup());
		}
		if (StringUtils.isNotBlank(tu.getPreviousMd5Checksum())) {
			sortedAttrs.put("previousMd5Checksum", tu.getPreviousMd5Checksum());
		}
		if (StringUtils.isNotBlank(tu.getNextMd5Checksum())) {
			sortedAttrs.put("nextMd5Checksum", tu.getNextMd5Checksum());
		}

		for (Iterator<String> i = sortedAttrs.keySet().iterator(); i.hasNext();) {
			String key = i.next();
			String value = sortedAttrs.get(key);

			result.addProp("<prop type=\"" + XmlUtils.encodeXmlEntitiesFull(key) + "\">"
					+ XmlUtils.encodeXmlEntities(value) + "</prop>");
		}

		return result;
	}

	private Tuv xliffToXmx(XliffContent segment, Locale locale) {

		Tuv result = new Tuv();
		result.setLanguage(locale.normalizeTmxLocale());

		// The extension prefix is declared on seg so that prefixed attributes in the raw content
		// stay bound. Because the content is appended unparsed, the seg is well-formed only if
		// that content already is.
		StringBuffer sb = new StringBuffer("<seg ").append("xmlns:gs4tr=\"http://www.brarimex.org/schema/xliff-ext\"")
				.append(">");

		sb.append(segment.getXliffContent()).append("</seg>");
		result.setSegment(sb.toString());

		return result;
	}
}
