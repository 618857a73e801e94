/*
 * Converts an XLIFF-based TM segment into a TMX translation unit. xliffToTmx(XliffTmSegment)
 * copies the dates, user ids and a usage count, and builds one Tuv for the source and, when a
 * target exists, one for the target. It then writes the attribute map, workgroup and checksum
 * values as prop strings in key order. Each Tuv comes from the private overload. That overload
 * parses the XLIFF fragment, re-escapes its text and rewrites each inline element into TMX form:
 * bx, ex and x are renamed, id, rid and ctype move into x, i and type, and attributes and child
 * elements that TMX lacks are dropped. The rewritten content is serialised into a seg string.
 */
package org.brarimex.tm3.xliff.utils;

import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;

public class XliffTuToTmxTu {

	/**
	 * Null dates are left unset, while the creator and modifier ids are copied even when null. A
	 * null cleanup counter gives usage count "0"; otherwise its decimal string is used, so a
	 * counter of 7 becomes "7".
	 */
	public Tu xliffToTmx(XliffTmSegment tu) {
		Tu result = new Tu();

		if (tu.getCreationDate() != null) {
			result.setCreationDate(tu.getCreationDate());
		}
		if (tu.getModificationDate() != null) {
			result.setChangeDate(tu.getModificationDate());
		}
		result.setCreationId(tu.getCreationUser());
		result.setChangeId(tu.getModificationUser());

		if (tu.getCleanupCounter() != null) {
			result.setUsageCount(String.valueOf(tu.getCleanupCounter()));
		} else {
			result.setUsageCount("0");
		}

		// The source Tuv is added before the target, so it comes first in the unit. A segment
		// without a target yields a unit with a single Tuv.
		Tuv srcTuv = xliffToTmx(tu.getSource(), tu.getSourceLocale());
		result.addTuv(srcTuv);

		XliffTarget target = tu.getTarget();
		if (target != null) {
			Tuv trgTuv = xliffToTmx(tu.getTarget(), tu.getTargetLocale());
			result.addTuv(trgTuv);
		}

		// The TreeMap orders the props alphabetically by key. The three named values are put after
		// the map is copied, so they replace entries of the same name. Blank values (null, empty
		// or whitespace) are skipped.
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

			// The key sits inside a quoted attribute and the value is element text, so each is
			// escaped before the prop string is assembled by hand.
			result.addProp("<prop type=\"" + XmlUtils.encodeXmlEntitiesFull(key) + "\">"
					+ XmlUtils.encodeXmlEntities(value) + "</prop>");
		}

		return result;
	}

	/**
	 * Only text and element nodes at the top level of the fragment are written into the seg; other
	 * node types there are dropped. The language comes from the locale's TMX normalisation.
	 */
	private Tuv xliffToTmx(XliffContent segment, Locale locale) {

		Tuv result = new Tuv();
		result.setLanguage(locale.normalizeTmxLocale());

		StringBuffer sb = new StringBuffer("<seg>");

		// parse XLIFF...
		String xliffXml = segment.getXliffContent();

		// The fragment carries no declaration of the XLIFF extension
		// namespace, so it is supplied when parsing.
		Element xliff = XmlParser.parseXliffFragment(xliffXml, "xmlns:gs4tr=\"http://www.brarimex.org/schema/xliff-ext\"");

		// extract the text and all sub nodes
		List<Node> nodes = xliff.content();

		for (Node node : nodes) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				// getText returns decoded characters, so they are escaped again. For example,
				// "a<b" is written as "a&lt;b".
				sb.append(XmlUtils.encodeXmlEntities(node.getText()));
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element tag = (Element) node;

				// map the XLIFF inline tags to their TMX counterparts
				if (tag.getName().equals("bpt") || tag.getName().equals("bx")) {
					// Here id moves to x, and i takes rid when present, or the id value otherwise.
					// For example, bx with id="3" and rid="1" becomes bpt with x="3" and i="1",
					// and ctype becomes type through mapXliffType.
					tag.setName("bpt");

					Attribute idAttr = tag.attribute("id");
					tag.remove(idAttr);
					tag.addAttribute("x", idAttr.getValue());

					Attribute ridAttr = tag.attribute("rid");
					if (ridAttr != null) {
						tag.remove(ridAttr);
						tag.addAttribute("i", ridAttr.getValue());
					} else {
						tag.addAttribute("i", idAttr.getValue());
					}

					Attribute ctypeAttr = tag.attribute("ctype");
					if (ctypeAttr != null) {
						tag.remove(ctypeAttr);
						tag.addAttribute("type", mapXliffType(ctypeAttr.getValue()));
					}
				} else if (tag.getName().equals("ept") || tag.getName().equals("ex")) {
					tag.setName("ept");
					// In dom4j, adding an attribute with a null value removes it. The ept keeps
					// only i, taken from rid, or from id when rid is absent.
					String idValue = tag.attributeValue("id");
					tag.addAttribute("id", null);

					Attribute ridAttr = tag.attribute("rid");
					if (ridAttr != null) {
						tag.remove(ridAttr);
						tag.addAttribute("i", ridAttr.getValue());
					} else {
						tag.addAttribute("i", idValue);
					}

					// The ept ends with no type, because its ctype is dropped rather than mapped.
					tag.addAttribute("ctype", null);
				} else if (tag.getName().equals("ph")) {
					// For a ph, id moves to x and ctype is mapped to type. An assoc of "preceding"
					// becomes "p", "following" becomes "f", and any other value becomes "b".
					Attribute idAttr = tag.attribute("id");
					tag.remove(idAttr);
					tag.addAttribute("x", idAttr.getValue());

					Attribute ctypeAttr = tag.attribute("ctype");
					if (ctypeAttr != null) {
						tag.remove(ctypeAttr);
						tag.addAttribute("type", mapXliffType(ctypeAttr.getValue()));
					}

					Attribute assocAttr = tag.attribute("assoc");
					if (assocAttr != null) {
						if ("preceding".equals(assocAttr.getValue())) {
							assocAttr.setText("p");
						} else if ("following".equals(assocAttr.getValue())) {
							assocAttr.setText("f");
						} else {
							assocAttr.setText("b");
						}
					}
				} else if (tag.getName().equals("it")) {
					// For an it, id moves to x and rid is dropped entirely, so an isolated tag
					// carries no i.
					Attribute idAttr = tag.attribute("id");
					tag.remove(idAttr);
					tag.addAttribute("x", idAttr.getValue());

					tag.addAttribute("rid", null);

					Attribute ctypeAttr = tag.attribute("ctype");
					if (ctypeAttr != null) {
						tag.remove(ctypeAttr);
						tag.addAttribute("type", mapXliffType(ctypeAttr.getValue()));
					}

					// TMX uses begin/end where XLIFF uses open/close
					Attribute posAttr = tag.attribute("pos");
					// Any pos other than "open", including "close", becomes "end".
					if ("open".equals(posAttr.getValue())) {
						posAttr.setText("begin");
					} else {
						posAttr.setText("end");
					}
				} else if (tag.getName().equals("x")) {
					// An XLIFF x placeholder becomes a TMX ph carrying x and, when ctype was set,
					// a mapped type.
					tag.setName("ph");

					Attribute idAttr = tag.attribute("id");
					tag.remove(idAttr);
					tag.addAttribute("x", idAttr.getValue());

					Attribute ctypeAttr = tag.attribute("ctype");
					if (ctypeAttr != null) {
						tag.remove(ctypeAttr);
						tag.addAttribute("type", mapXliffType(ctypeAttr.getValue()));
					}
				} else if (tag.getName().equals("mrk")) {
					throw new RuntimeException("FIXME: <mrk> not handled by TMX exporter");
				}

				// drop XLIFF attributes that have no TMX equivalent
				tag.addAttribute("ts", null);
				tag.addAttribute("crc", null);
				tag.addAttribute("xid", null);
				tag.addAttribute("equiv-text", null);
				tag.addAttribute("fake", null);

				// remove all namespaced (extension) attributes
				Iterator<Attribute> iter = tag.attributes().iterator();
				Attribute attr;

				while (iter.hasNext()) {
					attr = iter.next();
					// Attributes in any namespace, such as those of the extension prefix, are
					// removed through the iterator while the list is walked.
					if (attr.getNamespace() != Namespace.NO_NAMESPACE) {
						iter.remove();
					}
				}

				// remove sub-contents (currently not supported in TMX)
				removeSubs(tag);

				sb.append(XmlUtils.asXmlNoNamespace(tag));
			}
		}

		sb.append("</seg>");

		result.setSegment(sb.toString());

		return result;
	}

	/**
	 * Walks the content backwards so that, as each detach shortens the list, the indexes not yet
	 * visited stay valid. Only element and processing-instruction children are removed, so the tag
	 * keeps its own text.
	 */
	@SuppressWarnings("unchecked")
	private void removeSubs(Element tag) {
		List<Node> nodes = tag.content();

		for (int i = (nodes.size() - 1); i >= 0; i--) {
			Node node = nodes.get(i);

			if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
				node.detach();
			}
		}
	}

	/**
	 * Strips the x- prefix from the listed formatting and structure types, for example "x-bold"
	 * becomes "bold". Any other value, including an unlisted x- value, is returned unchanged.
	 */
	private String mapXliffType(String type) {
		if (type.equals("x-bold")) {
			return "bold";
		}
		if (type.equals("x-italic")) {
			return "italic";
		}
		if (type.equals("x-ulined")) {
			return "ulined";
		}
		if (type.equals("x-dulined")) {
			return "dulined";
		}
		if (type.equals("x-font")) {
			return "font";
		}
		if (type.equals("x-color")) {
			return "color";
		}
		if (type.equals("x-link")) {
			return "link";
		}
		if (type.equals("x-scap")) {
			return "scap";
		}
		if (type.equals("x-struct")) {
			return "struct";
		}
		if (type.equals("x-image")) {
			return "image";
		}
		if (type.equals("x-pb")) {
			return "pb";
		}
		if (type.equals("x-lb")) {
			return "lb";
		}
		if (type.equals("x-cb")) {
			return "cb";
		}
		if (type.equals("x-inset")) {
			return "inset";
		}
		if (type.equals("x-index")) {
			return "index";
		}
		if (type.equals("x-date")) {
			return "date";
		}
		if (type.equals("x-time")) {
			return "time";
		}
		if (type.equals("x-fnote")) {
			return "fnote";
		}
		if (type.equals("x-enote")) {
			return "enote";
		}
		if (type.equals("x-alt")) {
			return "alt";
		}
		return type;
	}
}
