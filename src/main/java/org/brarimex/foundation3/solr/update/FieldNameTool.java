/*
 * Builds matchers that decide whether a Solr field name is selected by patterns, and that write a
 * value under a name derived from the pattern. A pattern is an exact name, a prefix before an
 * asterisk, a suffix after one, a prefix and suffix around one asterisk, or a lone asterisk.
 * Comma-separated text yields several matchers, which newInstanceFromList joins so that any match
 * counts. The newInstance factories read patterns from a NamedList, from SolrParams or from one
 * string, and fall back to NONE when nothing usable is found. wrapForbidden adds a veto for the
 * reserved names in FORBIDDEN.
 */
package org.brarimex.foundation3.solr.update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;

abstract class FieldNameTool {
	/**
	 * Matches every name; setField writes the value under the given name unchanged, using tmp only
	 * as scratch space.
	 */
	static final FieldNameTool ALL = new FieldNameTool() {
		@Override
		public boolean check(String fieldName) {
			return true;
		}
		
		@Override
		boolean isAll() {
			return true;
		}
		
		@Override
		void setField(SolrInputDocument doc, StringBuilder tmp, String name, Object value) {
			tmp.setLength(0);
			tmp.append(name);
			UpdateProcessorHelper.field(doc, tmp.toString(), value);
		}
	};
	
	/**
	 * Reserved names, filled by the static block; wrapForbidden and the history merger never treat
	 * them as ordinary fields.
	 */
	static final Set<String> FORBIDDEN = new HashSet<String>();
	
	/**
	 * Matches nothing and writes nothing; factories return it instead of null when no valid
	 * pattern was found, so callers test isNone.
	 */
	static final FieldNameTool NONE = new FieldNameTool() {
		@Override
		public boolean check(String fieldName) {
			return false;
		}
		
		@Override
		boolean isNone() {
			return true;
		}
		
		@Override
		void setField(SolrInputDocument doc, StringBuilder tmp, String name, Object value) {
			;
		}
	};
	
	static {
		FORBIDDEN.add("_id_");
		
		FORBIDDEN.add("_history_");
		FORBIDDEN.add("_session_");
		FORBIDDEN.add("_context_");
		FORBIDDEN.add("_revision_");
		
		FORBIDDEN.add("_version_");
	}
	
	@Deprecated
	public static boolean isValidChar(CharSequence source, int offset) {
		char c = source.charAt(offset);
		
		return c == '_' || c == '-' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
				//
				(offset != 0 && ((c >= '0' && c <= '9') || c == '.'));
	}
	
	/**
	 * Appends one matcher per non-empty comma-separated entry. An entry with a second asterisk or
	 * a disallowed character is skipped silently, but whitespace between two characters of one
	 * entry throws IllegalArgumentException. For " foo_*, *_s ,bar" it adds prefix foo_, suffix _s
	 * and exact bar.
	 */
	private static void addToList(final List<FieldNameTool> result, final Object patterns) {
		if (patterns == null) {
			return;
		}
		
		String pattern = patterns.toString();
		// point is the absolute index of the entry's asterisk or -1, start is the index of the
		// entry's first non-space character, and spaces counts the whitespace seen after it.
		int point = -1;
		int start = 0;
		int spaces = 0;
		boolean invalid = false;
		char c;
		
		for (int i = 0; i <= pattern.length(); ++i) {
			if (pattern.length() == i) {
				// treat the end of the text as a final comma
				c = ',';
			} else {
				c = pattern.charAt(i);
			}
			
			if (Character.isWhitespace(c)) {
				if (i - start > 0) {
					// count trailing spaces so they can be cut off
					spaces += 1;
				} else {
					// trim beginning spaces
					start += 1;
				}
			} else if (c == ',') {
				if (!invalid) {
					// Inner whitespace throws, so every counted space is trailing and can simply
					// be cut from the end.
					int end = i - spaces;
					int len = end - start;
					
					if (len > 0) {
						if (point < 0) {
							result.add(newExactInstance(pattern.substring(start, end)));
						} else if (point == start) {
							// asterisk either at the beginning
							if (len > 1) {
								// half circumfix
								result.add(newSuffixInstance(pattern.substring(start + 1, end)));
							} else {
								// only a asterisk was found
								result.add(ALL);
							}
						} else if (point == end - 1) {
							// or the end of the string
							// half circumfix
							result.add(newPrefixInstance(pattern.substring(start, point)));
						} else {
							// full circumfix
							result.add(newCircumfixInstance(pattern.substring(start, point),
							        pattern.substring(point + 1, end)));
						}
					}
				}
				
				// restart at new position after comma
				start = i + 1;
				point = -1;
				spaces = 0;
				invalid = false;
			} else {
				if (spaces > 0) {
					// spaces inside a pattern are not allowed
					throw new IllegalArgumentException();
				}
				
				if (c == '*') {
					if (point < 0) {
						// found the beginning
						point = i;
					} else {
						invalid = true;
					}
				} else if (!isValidChar(pattern.subSequence(start, i + 1), i - start)) {
					invalid = true;
				}
			}
		}
	}
	
	private static boolean findAll(List<FieldNameTool> tmp) {
		for (FieldNameTool item : tmp) {
			if (item.isAll()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The length test keeps prefix and suffix from overlapping, so a*a rejects "a" but accepts
	 * "aa"; setField writes under prefix + name + suffix.
	 */
	private static FieldNameTool newCircumfixInstance(final String prefix, final String suffix) {
		return new FieldNameTool() {
			@Override
			public boolean check(String fieldName) {
				return fieldName != null && fieldName.length() >= prefix.length() + suffix.length() &&
				//
				        fieldName.endsWith(suffix) && fieldName.startsWith(prefix);
			}
			
			@Override
			void setField(SolrInputDocument doc, StringBuilder tmp, String name, Object value) {
				tmp.setLength(0);
				tmp.append(prefix);
				tmp.append(name);
				tmp.append(suffix);
				
				UpdateProcessorHelper.field(doc, tmp.toString(), value);
			}
		};
	}
	
	/**
	 * setField ignores name and always writes under the pattern itself.
	 */
	private static FieldNameTool newExactInstance(final String pattern) {
		return new FieldNameTool() {
			@Override
			public boolean check(String fieldName) {
				return pattern.equals(fieldName);
			}
			
			@Override
			void setField(SolrInputDocument doc, StringBuilder tmp, String name, Object value) {
				UpdateProcessorHelper.field(doc, pattern, value);
			}
		};
	}
	
	/**
	 * If any item matches everything, check is always true; otherwise it is true when any item
	 * matches, trying items in order. Either way setField lets every item write, so one value can
	 * land in several fields.
	 */
	private static FieldNameTool newInstanceFromList(final List<FieldNameTool> items) {
		final boolean all = findAll(items);
		
		if (all) {
			return new FieldNameTool() {
				@Override
				public boolean check(String fieldName) {
					return true;
				}
				
				@Override
				boolean isAll() {
					return true;
				}
				
				@Override
				void setField(SolrInputDocument doc, StringBuilder tmp, String name, Object value) {
					for (FieldNameTool item : items) {
						item.setField(doc, tmp, name, value);
					}
				}
			};
		}
		
		return new FieldNameTool() {
			@Override
			public boolean check(String fieldName) {
				for (FieldNameTool item : items) {
					if (item.check(fieldName)) {
						return true;
					}
				}
				
				return false;
			}
			
			@Override
			void setField(SolrInputDocument doc, StringBuilder tmp, String name, Object value) {
				for (FieldNameTool item : items) {
					item.setField(doc, tmp, name, value);
				}
			}
		};
	}
	
	/**
	 * setField writes under prefix + name: prefix attr_ with name color gives attr_color.
	 */
	private static FieldNameTool newPrefixInstance(final String prefix) {
		return new FieldNameTool() {
			@Override
			public boolean check(String fieldName) {
				return fieldName != null && fieldName.length() >= prefix.length() && fieldName.startsWith(prefix);
			}
			
			@Override
			void setField(SolrInputDocument doc, StringBuilder tmp, String name, Object value) {
				tmp.setLength(0);
				tmp.append(prefix);
				tmp.append(name);
				
				UpdateProcessorHelper.field(doc, tmp.toString(), value);
			}
		};
	}
	
	private static FieldNameTool newSuffixInstance(final String suffix) {
		return new FieldNameTool() {
			@Override
			public boolean check(String fieldName) {
				return fieldName != null && fieldName.length() >= suffix.length() && fieldName.endsWith(suffix);
			}
			
			@Override
			void setField(SolrInputDocument doc, StringBuilder tmp, String name, Object value) {
				tmp.setLength(0);
				tmp.append(name);
				tmp.append(suffix);
				
				UpdateProcessorHelper.field(doc, tmp.toString(), value);
			}
		};
	}
	
	/**
	 * A NamedList may repeat keys, so patterns are collected from every entry named key.
	 * Collections and arrays contribute each element's text, and each text may itself hold commas.
	 * The result is NONE when the first entry for key is absent or null, or when no valid pattern
	 * results.
	 */
	static FieldNameTool newInstance(NamedList<Object> params, String key) {
		if (params.get(key) != null) {
			List<FieldNameTool> tmp = new ArrayList<FieldNameTool>(3);
			
			for (Map.Entry<String, Object> param : params) {
				if (param.getKey().equals(key)) {
					Object obj = param.getValue();
					
					if (obj instanceof Collection) {
						for (Object item : (Collection<?>) obj) {
							addToList(tmp, item.toString());
						}
					} else if (obj instanceof Object[]) {
						for (Object item : (Object[]) obj) {
							addToList(tmp, item.toString());
						}
					} else {
						if (obj != null) {
							addToList(tmp, obj.toString());
						}
					}
				}
			}
			
			if (!tmp.isEmpty()) {
				return newInstanceFromList(tmp);
			}
		}
		
		return NONE;
	}
	
	/**
	 * Parses every value given for key; the result is NONE when the parameter is absent or yields
	 * no valid pattern.
	 */
	static FieldNameTool newInstance(final SolrParams solrParams, final String key) {
		String[] values = solrParams.getParams(key);
		
		if (values != null && values.length > 0) {
			List<FieldNameTool> tmp = new ArrayList<FieldNameTool>(values.length);
			
			for (String value : values) {
				addToList(tmp, value);
			}
			
			if (!tmp.isEmpty()) {
				return newInstanceFromList(tmp);
			}
		}
		
		return NONE;
	}
	
	/**
	 * Parses one pattern without splitting on commas. Unlike addToList, a bad character or a
	 * second asterisk turns the whole result into NONE, as do null and empty input. isValidChar
	 * sees the full name here, so only index 0 refuses a digit or dot.
	 */
	static FieldNameTool newInstance(String fieldName) {
		if (fieldName != null) {
			int length = fieldName.length();
			
			if (length > 0) {
				int point = -1;
				
				for (int i = 0; i < length; ++i) {
					char c = fieldName.charAt(i);
					
					if (c == '*') {
						if (point < 0) {
							point = i;
						} else {
							// more than one asterisk found
							return NONE;
						}
					} else if (!isValidChar(fieldName, i)) {
						// invalid character found
						return NONE;
					}
				}
				
				if (point < 0) {
					// exact match
					return newExactInstance(fieldName);
				}
				
				if (point == 0) {
					// asterisk either at the beginning
					if (length > 1) {
						// half circumfix
						return newSuffixInstance(fieldName.substring(1, length));
					}
					
					// only a asterisk was found
					return ALL;
				}
				
				if (point == length - 1) {
					// or the end of the string
					// half circumfix
					return newPrefixInstance(fieldName.substring(0, point));
				}
				
				// full circumfix
				return newCircumfixInstance(fieldName.substring(0, point), fieldName.substring(point + 1, length));
			}
		}
		
		return NONE;
	}
	
	/**
	 * Only matching is vetoed for reserved names; setField passes through to internal unchanged.
	 */
	static FieldNameTool wrapForbidden(final FieldNameTool internal) {
		return new FieldNameTool() {
			@Override
			boolean check(String fieldName) {
				if (FORBIDDEN.contains(fieldName)) {
					return false;
				}
				
				return internal.check(fieldName);
			}
			
			@Override
			void setField(SolrInputDocument doc, StringBuilder tmp, String name, Object value) {
				internal.setField(doc, tmp, name, value);
			}
		};
	}
	
	/**
	 * Every implementation here returns false for null, except those that match everything.
	 */
	abstract boolean check(String fieldName);
	
	boolean isAll() {
		return false;
	}
	
	boolean isNone() {
		return false;
	}
	
	@Deprecated
	abstract void setField(SolrInputDocument doc, StringBuilder tmp, String name, Object value);
}
