package org.brarimex.tm3.penalizer2.tag.old;

import java.util.ArrayList;

import org.brarimex.tm3.penalizer.util.TextTagList;
import org.brarimex.tm3.penalizer.util.TextTagList.Tag;
import org.brarimex.tm3.penalizer.util.TextTagList.TextOrTag;
import org.brarimex.tm3.penalizer2.Match;

/**
 * Try to leverage something from a FUZZY or MT match.  The given match should
 * not have any penalty that comes from the tag difference between the doc and
 * the match.
 */
public class TmMatchLeverager1 extends TmMatchLeverager {
	static boolean debug = false;

	public TmMatchLeverager1() {}

	@Override
	public void leverage(Match tu, TextTagList docSegmentList) {

		int iDiff = 0;
		int iHardDiff = 0;
		int HARDVALUE = 1;

		TextTagList doc = docSegmentList;
		TextTagList src = tu.getSourceList();
		TextTagList trg = tu.getTargetList();

		if (debug) {
			System.err.println();
			System.err.println("DOC=" + doc);
			System.err.println("SRC=" + src);
			System.err.println("TRG=" + trg);
		}

		// Stripping wrapper tags first keeps tags that only surround the text from counting as
		// differences during alignment.
		removeSurroundingFormatting(doc, src, trg);

		int iDoc = 0;
		int iSrc = 0;
		while (iDoc < doc.size() && iSrc < src.size()) {
			TextOrTag xDoc = doc.get(iDoc);
			TextOrTag xSrc = src.get(iSrc);

			if (debug) {
				System.err.println("--=? " + xDoc.toString() + " ---- " + xSrc.toString());
			}

			if (xDoc.isText() && xSrc.isText()) {
				iDoc++;
				iSrc++;
				// Both text, continue
			} else if (xDoc.isText() && xSrc.isTag()) {
				// Drops a leading removable src tag only when src has more tags than doc. The loop
				// continues without advancing, so the next src element is compared with the same
				// doc element.
				if (iDoc == 0
						&& ((doc.getTagCount()) < (src.getTagCount())) && src.size() > 1
						&& isRemoveableTag((TextTagList.Tag) xSrc)) {
					src.remove(0);
					removeTagById(trg, xSrc.getId());
					continue;
				} else if (iDoc == doc.size() - 1 && iSrc == src.size() - 1 && src.size() > 1
						&& isRemoveableTag((TextTagList.Tag) xSrc)) {
					src.remove(iSrc);
					removeTagById(trg, xSrc.getId());
					continue;
				} else { // Discrepancy
					if (debug) {
						System.err.println("DIFF text-tag");
					}
					// Text in doc against a tag in src is a hard diff. Both indices advance.
					iDiff++;
					iHardDiff = HARDVALUE;
					iDoc++;
					iSrc++;
					// Doc has text, TM Match has tag, HARDDIFF here
					continue;
				}
			} else if (xDoc.isTag() && xSrc.isText()) {
				if (debug) {
					System.err.println("DIFF tag-text");
				}
				// Only iSrc advances, so the same doc tag is compared against the next src
				// element. This is a soft diff and sets no hard diff.
				iDiff++;
				iSrc++;
				// The other way around, SOFTDIFF, don't increment iDoc in this case
				continue;
			} else { // Both are tags
				// When a generic placeholder in src faces a run of doc tags, the whole run
				// replaces that one src tag. iSrc advances by the run length because src grows by
				// the same amount, which keeps both indices aligned.
				if (((TextTagList.Tag) xSrc).isGenericPlaceholder() && canPushMultipleTags(doc, iDoc, src, iSrc)) {
					ArrayList<TextTagList.Tag> docTags = new ArrayList<TextTagList.Tag>();
					while (iDoc < doc.size() && doc.get(iDoc).isTag()) {
						docTags.add((TextTagList.Tag) doc.get(iDoc));
						iDoc++;
						iSrc++;
					}
					leverage(src, trg, docTags, (TextTagList.Tag) xSrc);
					continue;
				}
				if (canLeverageTag((TextTagList.Tag) xDoc, (TextTagList.Tag) xSrc)) {
					leverage(src, trg, (TextTagList.Tag) xDoc, (TextTagList.Tag) xSrc);
					iDoc++;
					iSrc++;
				} else {
					// Incompatible tag types
					if (debug) {
						System.err.println("--== incompatible tags, HARDDIFF");
					}
					iDiff++;
					iHardDiff = HARDVALUE;
					iDoc++;
					iSrc++;
					// Incompatible tag types, count tag difference
					continue;
				}
			}
		}

		// Check for excess tags
		if (doc.size() > src.size()) {
			// More elements in doc than in src
			for (int i = src.size(), max = doc.size(); i < max; i++) {
				if (doc.get(i).isTag()) {
					if (debug) {
						System.err.println("Excess DOC tag " + i + " = " + doc.get(i));
					}
					iDiff++;
				}
			}
		} else if (src.size() > doc.size()) {
			// More elements in src than in doc
			for (int i = doc.size(), max = src.size(); i < max; i++) {
				if (src.get(i).isTag()) {
					if (debug) {
						System.err.println("Excess SRC tag " + i + " = " + src.get(i));
					}
					iDiff++;
					iHardDiff = HARDVALUE;
				}
			}
		}

		// Try to update the TmSegment and validate it
		if (validateNewTu(tu, src, trg)) {
			// Successfully leveraged, fall through
		} else {
			// Strip all tags from src/trg, and save surrounding text tags
			src = src.getTextOnly();
			trg = trg.getTextOnly();
			salvageSurroundingTags(doc, src, trg);

			// Recalculate iDiff
			iDiff = doc.getTagCount() - src.getTagCount();
		}

		if (debug) {
			System.err.println("LEVDOC=" + doc);
			System.err.println("LEVSRC=" + src);
			System.err.println("LEVTRG=" + trg);
			System.err.println("Tag diffs found: " + iDiff + " hard diff: " + iHardDiff + "\n");
		}

		// Update with differences found
		updateTu(tu, src, trg, iDiff, iHardDiff);

		docSegmentList.reset();

	}

	/**
	 * If the doc starts and ends with text while the src is wrapped in x tags or in a matching
	 * BPT/EPT pair, strip those surrounding tags from src and trg.
	 */
	private void removeSurroundingFormatting(TextTagList doc, TextTagList src, TextTagList trg) {
		// Remove leading and trailing tags of the source (and the same tags in the target), e.g.
		// 1. ... <b> ... </b> ...
		// 2. <u> <b> ... </b> </u>...
		boolean changed = true;
		// The loop repeats so that nested wrappers are peeled one layer at a time. Each pass
		// requires src to be at least two elements longer than doc, and doc must start and end
		// with text.
		while (changed) {
			if (src.size() >= 3 && src.size() >= doc.size() + 2 && doc.get(0).isText()
					&& doc.get(doc.size() - 1).isText() && src.get(0).isTag()
					&& src.get(src.size() - 1).isTag()) {
				Tag leading = (Tag) src.get(0);
				Tag trailing = (Tag) src.get(src.size() - 1);
				if (leading.isX() && trailing.isX()) {
					src.remove(0);
					src.remove(src.size() - 1);
					removeTagById(trg, leading.getId());
					removeTagById(trg, trailing.getId());
					continue;
				} else if ((leading.isBPT() || leading.isBX())
						&& (trailing.isEPT() || trailing.isEX()) && hasSameRid(leading, trailing)) {
					src.remove(0);
					src.remove(src.size() - 1);
					removeTagById(trg, leading.getId());
					removeTagById(trg, trailing.getId());
					continue;
				}
			}
			changed = false;
		}
		if (debug) {
			System.err.println("SRC'=" + src);
			System.err.println("TRG'=" + trg);
		}
	}

	private void removeTagById(TextTagList trg, String id) {
		if (id == null) { return; }
		// Iterates backwards so that removing an element does not skip the one after it. Every tag
		// in trg with this id is removed, not just the first.
		for (int i = trg.size() - 1; i >= 0; i--) {
			TextOrTag obj = trg.get(i);
			if (obj.isTag() && id.equals(obj.getId())) {
				trg.remove(i);
			}
		}
	}

	private boolean hasSameRid(Tag tag1, Tag tag2) {
		String rid1 = tag1.getRid();
		String rid2 = tag2.getRid();

		// A missing rid on either tag never counts as a pair.
		if (rid1 == null || rid2 == null) { return false; }

		return rid1.equals(rid2);
	}

	private boolean isRemoveableTag(Tag tag) {
		return tag.isX() || tag.isPH() || tag.isIT();
	}

	private boolean canPushMultipleTags(TextTagList doc, int iDoc, TextTagList src, int iSrc) {
		// doc has two or more tags without text in between
		if (doc.size() > iDoc + 1 && doc.get(iDoc + 1).isTag() && src.size() > iSrc + 1
		// src has text after the first tags
		&& !src.get(iSrc + 1).isTag()) {
			return true;
		}
		return false;
	}

	/**
	 * @return whether xSrc may be replaced with xDoc
	 */
	private boolean canLeverageTag(Tag xDoc, Tag xSrc) {
		// Note that we may suffer from misalignment of matching BPT/EPT and matching rids
		boolean docBPT = xDoc.isBPT();
		boolean srcBPT = xSrc.isBPT();
		boolean docEPT = xDoc.isEPT();
		boolean srcEPT = xSrc.isEPT();
		boolean docBX = xDoc.isBX();
		boolean srcBX = xSrc.isBX();
		boolean docEX = xDoc.isEX();
		boolean srcEX = xSrc.isEX();
		boolean docPH = xDoc.isPH();
		boolean srcPH = xSrc.isPH();
		boolean docIT = xDoc.isIT();
		boolean srcIT = xSrc.isIT();
		boolean docX = xDoc.isX();
		boolean srcX = xSrc.isX();

		// A doc x tag may only replace a src x tag. Other types match only their own type, except
		// that a src x tag accepts any doc tag.
		if (docX) {
			return srcX;
		}
		// Do not do cross matching of different types, because this
		// will destroy BPT/EPT pairs
		// first try to match exact BPT/EPT types
		if (docBPT && srcBPT) {
			return true;
		}
		if (docBX && srcBX) {
			return true;
		}
		if (docEPT && srcEPT) {
			return true;
		}
		if (docEX && srcEX) {
			return true;
		}
		if (docIT && srcIT) {
			return true;
		}
		if (docPH && srcPH) {
			return true;
		}
		// otherwise only a standalone x tag in the source may take the doc tag
		return srcX;
	}

	/**
	 * Replace xSrc with xDoc in the source and wherever the same tag occurs in the target
	 */
	private void leverage(TextTagList source, TextTagList target, Tag xDoc, Tag xSrc) {
		// Only the first occurrence of xSrc in source is replaced. In target, every tag with the
		// same id that equals xSrc is replaced.
		int index = source.indexOf(xSrc);
		source.set(index, xDoc);
		// Also replace it in target
		String srcId = xSrc.getId();
		for (int i = 0, max = target.size(); i < max; i++) {
			TextOrTag xTrg = target.get(i);
			if (xTrg.isTag() && xTrg.getId().equals(srcId) && xTrg.equals(xSrc)) {
				target.set(i, xDoc);
			}
		}
	}

	private void leverage(TextTagList source, TextTagList target, ArrayList<Tag> xDocs, Tag xSrc) {
		int index = source.indexOf(xSrc);
		// replace matching tag with doc sequence in source
		source.remove(index);
		source.addAll(index, xDocs);

		// replace matching tag with doc sequence in target
		ArrayList<TextOrTag> newTarget = new ArrayList<TextOrTag>();
		String srcId = xSrc.getId();
		// Each matching target tag is expanded into the whole doc tag sequence. All other target
		// elements keep their order.
		for (int i = 0, max = target.size(); i < max; i++) {
			TextOrTag xTrg = target.get(i);
			if (xTrg.isTag() && xTrg.getId().equals(srcId) && xTrg.equals(xSrc)) {
				newTarget.addAll(xDocs);
			} else {
				newTarget.add(xTrg);
			}
		}
		target.clear();
		target.addAll(newTarget);
	}
}
