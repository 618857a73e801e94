package org.brarimex.foundation3.solr.model.highlight;

/**
 * Tags of a highlighted range, each one bit (1 << ordinal) of an int. The first four describe the
 * shape of the match (phrase, word, part of a word, substring), the others how it matched.
 */
public enum TagType {
	PHRASE, WORD, PARTIAL, SUBSTRING, CASE, EXACT, QUERYUP, MATCHUP, FUZZY, FOLDEXACT, FOLDFUZZY, STEM, FOLDSTEM;

	/**
	 * Appends the names of the tags set in the bits, for example " [PHRASE,EXACT]".
	 */
	public static void append(StringBuilder builder, int tags) {
		builder.append(" [");
		boolean first = true;
		for (TagType type : values()) {
			if (type.is(tags)) {
				if (!first) {
					builder.append(',');
				}
				builder.append(type.name());
				first = false;
			}
		}
		builder.append(']');
	}

	public static int enable(int tags, TagType... types) {
		for (TagType type : types) {
			tags = type.enable(tags);
		}
		return tags;
	}

	public static int newTags(TagType... types) {
		return enable(0, types);
	}

	public int disable(int tags) {
		return tags & ~get();
	}

	public int enable(int tags) {
		return tags | get();
	}

	public int get() {
		return 1 << ordinal();
	}

	public boolean is(int tags) {
		return (tags & get()) != 0;
	}
}
