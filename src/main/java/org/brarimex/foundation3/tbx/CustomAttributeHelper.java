package org.brarimex.foundation3.tbx;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;

/**
 * Separates custom attributes from the predefined ones (matched by local name).
 */
public class CustomAttributeHelper {

	private Map<String, String> _customAttributes;
	private final TbxElement _element;
	private final Set<String> _preDefinedAttributes = new HashSet<String>();

	public CustomAttributeHelper(TbxElement element) {
		_element = element;
	}

	public void addCustomAttributes(Map<String, String> customAttributes) {
		for (Map.Entry<String, String> entry : customAttributes.entrySet()) {
			_element.addAttribute(entry.getKey(), entry.getValue());
			getCustomAttributes().put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Read from the element on the first call; the same live map is returned afterwards.
	 */
	public Map<String, String> getCustomAttributes() {
		if (_customAttributes == null) {
			_customAttributes = new LinkedHashMap<String, String>();
			for (Attribute attribute : _element.attributes()) {
				if (!_preDefinedAttributes.contains(attribute.getName())) {
					_customAttributes.put(attribute.getQualifiedName(), attribute.getValue());
				}
			}
		}
		return _customAttributes;
	}

	/**
	 * Mutable: element kinds add their predefined attribute names to it.
	 */
	public Set<String> getPreDefinedAttributes() {
		return _preDefinedAttributes;
	}
}
