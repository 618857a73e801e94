package org.brarimex.tm3.penalizer2.tag.old;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.penalizer.util.TextTagList;
import org.brarimex.tm3.penalizer.util.TextTagList.Tag;
import org.brarimex.tm3.penalizer.util.TextTagList.TextOrTag;
import org.brarimex.tm3.penalizer2.Match;

/**
 * use simple Levenshtein algorithm to calculate the tag diff, leverages tags using actual position of the tag in the string
 * 
 * 
 */
public class TmMatchLeverager3 extends TmMatchLeverager {

    static boolean debug = false;

    private int getScoreAddText()
    {
        return 1;
    }

    private int getScoreAddTag() {
        return 5;
    }

    private int getScoreDelText() {
        return 1;
    }

    private int getScoreDelTag() {
        return 5;
    }

    private int getScoreTagTagMismatch() {
        // instead of simulating addTag + removeTag, or vice versa (penalty 10), we make
        // it slightly cheaper, such that preference is given to reuse a tag, not delete + add
        return 3;
    }

    private int getScoreTextTagMismatch() {
        // instead of simulating addTag + removeText, or vice versa (penalty 6)
        // we make it cheaper, so that a text/tag mismatch is preferred over
        // addTag + removeText
        return 3;
    }

    /**
     * Penalty for consuming only the source item, moving from [i][j-1] to [i][j]. Two texts cost
     * nothing. Two tags cost nothing when canLeverageTag allows reuse; otherwise they cost the
     * mismatch score of 3.
     */
    private int getScoreUp(TextOrTag doc, TextOrTag src)
    {        
        if (doc.isText() && src.isText()) return 0;
        if (doc.isText() && src.isTag()) return getScoreDelTag();
        if (doc.isTag() && src.isText()) return getScoreAddTag();
        
        if (canLeverageTag((Tag) doc, (Tag) src))
            return 0;
        else
            return getScoreTagTagMismatch();
    }
    
    /**
     * Penalty for consuming only the doc item, moving from [i-1][j] to [i][j]. A doc tag costs
     * nothing when both previous items are tags and the previous source tag is x, so that x can
     * absorb it.
     */
    private int getScoreLeft(TextOrTag doc, TextOrTag src, TextOrTag prevDoc, TextOrTag prevSrc)
    {
        if (doc.isText() && src.isText()) return 0;       
        if (doc.isText() && src.isTag()) return getScoreAddTag();
        if (doc.isTag() && src.isText()) {
            // special score: if the last two nodes are x nodes, we would want to mischief
            // that the text node is in the x node (no text node exists between)
            if (prevDoc != null && prevDoc.isTag() && prevSrc != null  && prevSrc.isTag() && ((Tag)prevSrc).isX()) return 0;
            return getScoreDelTag();
        }

        if (canLeverageTag((Tag) doc, (Tag) src)) return 0;
        
        // special score: if the last two nodes are x nodes, we would want to mischief
        // that the text node is in the x node (no text node exists between)
        if (prevDoc != null && prevDoc.isTag() && prevSrc != null  && prevSrc.isTag() && ((Tag)prevSrc).isX()) return 0;
        
        return getScoreTagTagMismatch();
    }
    
    /**
     * Penalty for consuming both items at once. A text/tag pairing costs 3, against 6 for a delete
     * plus an add.
     */
    private int getScoreDiag(TextOrTag doc, TextOrTag src, TextOrTag prevDoc, TextOrTag prevSrc)
    {
        if (doc.isText() && src.isText()) return 0;
        if (doc.isText() && src.isTag()) return getScoreTextTagMismatch();
        if (doc.isTag() && src.isText()) {
         // special score: if the last two nodes are x nodes, we would want to
            // mischief that the text node is in the x node (no text node exists
            // between)
            if (prevDoc != null && prevDoc.isTag() && prevSrc != null  && prevSrc.isTag() && ((Tag)prevSrc).isX()) return 0;
           
            return getScoreTextTagMismatch();
        }
       
        // canLeverage handles bpt/ept pairs and more
        if (canLeverageTag((Tag) doc, (Tag) src)) return 0;
        
        // special score: if the last two nodes are x nodes, we would want to mischief
        // that the text node is in the x node (no text node exists between)
        if (prevDoc != null && prevDoc.isTag() && prevSrc != null  && prevSrc.isTag() && ((Tag)prevSrc).isX()) return 0;
        
        return getScoreTagTagMismatch();
    }

    @Override
    public void leverage(Match tu, TextTagList docSegmentList) {

        int iDiff = 0;

        TextTagList doc = docSegmentList;
        TextTagList src = tu.getSourceList();
        TextTagList trg = tu.getTargetList();

        if (debug) {
            System.err.println();
            System.err.println("DOC="+doc);
            System.err.println("SRC="+src);
            System.err.println("TRG="+trg);
        }

        // 0. special case : no doc tags returns only text for source and target
        if (doc.getTagCount() == 0) {

            // Only the xliff lists are set here. updateTu and reset are not called, so no diff
            // counts are recorded.
            tu.setXliffSourceList(src.getTextOnly()); 
            tu.setXliffTargetList(trg.getTextOnly());
            
            return;
        }

        // 1. Create cost matrix (right now just text = 1)
        
        // fill in doc.size + 1 X src.size + 1
        Cell[][] matrix = new Cell[doc.size()+1][src.size() + 1];     
        
        // initialize the empty matrix
        int maxi = doc.size()+1;
        for (int i = 0; i < maxi; i++) {
            int maxj = src.size()+1;
            for (int j = 0; j < maxj; j++) {
                matrix[i][j] = new Cell(i, j);
            }
        }

        // initialize edges        
        int maxi1 = doc.size();
        // The first column holds the cost of adding each doc item; doc [text, tag] gives scores 1
        // and 6.
        for (int i = 1; i <= maxi1; i++) {
            Cell cell = matrix[i][0];         
            cell.previous = matrix[i-1][0];
            if (doc.get(i-1).isText()) {
                cell.score = cell.previous.score + getScoreAddText();
            }
            else {
                cell.score = cell.previous.score + getScoreAddTag();                
            }
        }
       
        int maxj = src.size();        
        // The first row holds the cost of deleting each source item.
        for (int j = 1; j <= maxj; j++) {
            Cell cell = matrix[0][j];
            cell.previous = matrix[0][j-1];
            if (src.get(j-1).isText()) {
                cell.score = cell.previous.score + getScoreDelText();
            }
            else {
                cell.score = cell.previous.score + getScoreDelTag();                
            }
        }
        
        // find the rest of the scores using dynamic programming principle
        int maxi2 = doc.size();
        for (int i = 1; i <= maxi2; i++) {
            int maxj1 = src.size();
            for (int j = 1; j <= maxj1; j++) {
                Cell cell = matrix[i][j]; 
                Cell cellUp = matrix[i][j - 1];
                Cell cellLeft = matrix[i - 1][j];
                Cell cellDiag = matrix[i - 1][j - 1];
                
                int penaltyUp = getScoreUp(doc.get(i - 1), src.get(j - 1));

                int penaltyLeft = getScoreLeft(doc.get(i - 1), src.get(j - 1), 
                    ((i-2 >= 0) ? doc.get(i - 2) : null), 
                    ((j-2 >= 0) ? src.get(j - 2) : null));
                
                int penaltyDiag = getScoreDiag(doc.get(i - 1), src.get(j - 1), 
                    ((i-2 >= 0) ? doc.get(i - 2) : null), 
                    ((j-2 >= 0) ? src.get(j - 2) : null)); 

                int scoreUp = cellUp.score + penaltyUp;
                int scoreLeft = cellLeft.score + penaltyLeft;
                int scoreDiag = cellDiag.score + penaltyDiag;

                // On equal scores the diagonal wins, then up over left. This favours pairing items
                // over dropping them.
                if (scoreDiag <= scoreUp) {
                    if (scoreDiag <= scoreLeft) {
                        cell.score = scoreDiag;
                        cell.previous = cellDiag;
                    }
                    else {
                        cell.score = scoreLeft;
                        cell.previous = cellLeft;
                    }                    
                }
                else {
                    if (scoreUp <= scoreLeft) {
                        cell.score = scoreUp;
                        cell.previous = cellUp;
                    }
                    else {
                        cell.score = scoreLeft;
                        cell.previous = cellLeft;
                    }
                }

            }
        }

        // 2. fill in lists

        // initialize lists                
        TextTagList alignedDoc = new TextTagList();
        TextTagList alignedSrc = new TextTagList();
        
        // work through matrix
        // .. and mark the tags that should be deleted in newSrc
        Cell cell = matrix[doc.size()][src.size()];
        // The traceback runs backwards from the last cell. Aligned items and mapped tags are
        // inserted at index 0 so they stay in document order.
        while (cell.previous != null) {
            Cell previous = cell.previous;
            
            if (previous.i == cell.i-1 && previous.j == cell.j) { // left
                
                // test the doc tag
                TextOrTag xDoc = doc.get(cell.i-1);
                if (xDoc.isTag()) {
                    // A free left step beside a source x tag means that x tag's group absorbs the
                    // doc tag instead of deleting it.
                    if (cell.score == previous.score && (cell.j-1 >= 0) && src.get(cell.j-1).isTag() && ((Tag) src.get(cell.j-1)).isX()) {
                        ((Tag)xDoc).matched = true;
                        ((Tag)src.get(cell.j-1)).matched = true;
                        ((Tag)src.get(cell.j-1)).getMappedTags().add(0, (Tag) xDoc);
                    }
                    else
                        ((Tag)xDoc).deleted = true;
                }
                alignedDoc.add(0, xDoc);
            }
            
            else if (previous.i == cell.i && previous.j == cell.j-1) { // up
                
                //test the src tag
                TextOrTag xSrc = src.get(cell.j-1);
                // Source tags reached by an up step are dropped from both the new source and the
                // new target.
                if (xSrc.isTag())
                        ((Tag)xSrc).deleted = true;    
                
                alignedSrc.add(0, xSrc);
            }
            
            else {
                
                // A diagonal step pairs a doc tag with a source tag even when canLeverageTag
                // refused them. A doc tag set against source text joins the group of the preceding
                // source x tag, if there is one.
                TextOrTag xDoc = doc.get(cell.i-1);
                TextOrTag xSrc = src.get(cell.j-1);
                alignedDoc.add(0, xDoc);
                alignedSrc.add(0, xSrc);

                // match the src and doc tags together
                if (xDoc.isTag() && xSrc.isTag()) {
                    ((Tag)xDoc).matched = true;
                    ((Tag)xSrc).matched = true;
                    ((Tag)xSrc).getMappedTags().add(0, (Tag) xDoc);
                }

                else // mischief => move the tag in one place over
                    if (xDoc.isTag() && (cell.j-2 >= 0) && src.get(cell.j-2).isTag() && ((Tag) src.get(cell.j-2)).isX()) {
                        ((Tag)xDoc).matched = true;
                        ((Tag)src.get(cell.j-2)).matched = true;
                        ((Tag)src.get(cell.j-2)).getMappedTags().add(0, (Tag) xDoc);
                    }
            }

            cell = previous;
        }
        
        if (debug) {            
            dumpMatrix(doc, src, matrix);                        
            dumpAlignment(alignedDoc, alignedSrc);
        }
        
        // create newSrc and newTrg
        TextTagList newSrc = new TextTagList();
        TextTagList newTrg = new TextTagList();
        
        // we keep all text
        // we keep the mappedtag groups on a match, when it's deleted and keep the non-text
        // components
        int max = src.size();
        for (int i = 0; i < max; i++) {
            TextTagList.TextOrTag xSrc = src.get(i);
            if (xSrc.isText())
                newSrc.add(xSrc);
            else {
                Tag srcTag = (Tag) xSrc;
                // A paired source tag is replaced by its doc group, and unpaired source tags
                // disappear.
                if (!srcTag.deleted && srcTag.matched)
                    newSrc.addAll(srcTag.mappedTags);
            }
        }
        
        // trg should be rebuilt using the original source tag mapped groups
        // trg has deleted tags -> look in src for tag with same id -> use mappings for it
        int max2 = trg.size();
        for (int i = 0; i < max2; i++) {
            TextTagList.TextOrTag xTrg = trg.get(i);           
            if (xTrg.isText())
                newTrg.add(xTrg);
            else {
                // Target tags without a paired source tag of the same id are dropped without a
                // hard diff. This class always passes 0 hard diffs.
                Tag srcTag = src.getTagById(xTrg.getId());
                if (srcTag != null && !srcTag.deleted && srcTag.matched) 
                    newTrg.addAll(srcTag.mappedTags);
            }
        }
        
        if (debug) {
            System.err.println ();
            System.err.println ("newsrc="+newSrc);
            System.err.println ("newtrg="+newTrg);
        }
        
        // The diff is the tag count difference. Only when the counts agree do adjacent bpt/ept
        // pairs in the new source add to it.
        iDiff = Math.abs(doc.getTagCount() - newSrc.getTagCount());
        if (iDiff == 0) {
            iDiff += getAdjacentBptEptPairsCount(newSrc);
        }
        
        // found a valid new TU
        if (validateNewTu(tu, newSrc, newTrg)) {
            // keep the newSrc and newTrg
        }
        // still not valid; deny messing, fall back to classic approach
        else {            
            if (debugValidation) {
                System.err.println();                
                System.err.println("Leveraging #3 failed.");
                System.err.println("doc=" + doc);
                System.err.println("src=" + src);
                System.err.println("trg=" + trg);
                System.err.println("newSrc=" + newSrc);
                System.err.println("newTrg=" + newTrg);                
            }
           
            newSrc = src.getTextOnly();
            newTrg = trg.getTextOnly();

            salvageSurroundingTags(doc, newSrc, newTrg);

            // After the fallback, the diff is the number of doc tags that salvageSurroundingTags
            // could not restore, with no abs applied.
            iDiff = doc.getTagCount() - newSrc.getTagCount();
        }
        
        if (debug) {
            System.err.println();
            System.err.println("LEVDOC=" + doc);
            System.err.println("LEVSRC=" + newSrc);
            System.err.println("LEVTRG=" + newTrg);
            System.err.println("Tag diffs: " + iDiff + "\n");
        }
        updateTu(tu, newSrc, newTrg, iDiff, 0);

        // Runs only after the matched flags set on doc tags during the traceback are no longer
        // read.
        docSegmentList.reset();
    } // leverage

    /**
     * Helper method to compute the canLeverage capabilities of 2 Tags
     * @param xDoc
     * @param xSrc
     * @return true if they can be leveraged, otherwise false
     */
    private boolean canLeverageTag(Tag xDoc, Tag xSrc)
    {
        // A doc x tag reuses only a source x tag. Otherwise, tags of the same kind reuse each
        // other whatever their attributes, and a source x tag can stand in for any doc tag.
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

        if (docX) {
            return (srcX);
        }
        
        // both BPT's can be considered equivalent even if the internal orphan state or other
        // attributes/values are different
        if (docBPT && srcBPT) {
            return true;
        }        
        
        // both BX's can be considered equivalent too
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
         
        // Special case, translators usually do not need to worry about x tags
        // so we will assume that they own these
        if (srcX) return true;        
        
        return false;
    }    

    /**
     * Matrix cell. i indexes doc, j indexes source, and previous points to the cell the best score
     * came from.
     */
    public static class Cell {
        int i;
        int j;
        Cell previous;
        int score;

        int type;

        public Cell(int i, int j) {
            this.i = i;
            this.j = j;
        }
    }

    /**
     * Prints the matrix transposed, with source items down the side and doc items across, each
     * column 5 wide. The marks "|", "-" and "\" show up, left and diagonal steps.
     */
    public static void dumpMatrix(TextTagList doc, TextTagList src, Cell matrix[][]) {
        StringBuffer result = new StringBuffer ();       
        
        result.append(StringUtils.leftPad(" ", 4));
        result.append(" | ");
        result.append(StringUtils.center("_", 5));
        int maxi = doc.size();
        for (int i=0; i < maxi; i++) {            
            result.append(StringUtils.center(doc.get(i).toCode(), 5));
        }
        
        result.append("\n");   
        
        // The 7 covers the 4-wide label plus " | ". With 3 doc items, the rule is 27 dashes.
        result.append(StringUtils.repeat("-", (doc.size()+1)*5+7));
        result.append("\n");
        
        result.append(StringUtils.leftPad("_", 4));
        result.append(" | ");
        
        int maxi1 = doc.size()+1;
        for (int i = 0; i < maxi1; i++) {
            Cell cell = matrix[i][0];            
            result.append(StringUtils.center(String.valueOf(cell.score), 5));                  
        }
        result.append("\n");
        
        int maxj = src.size()+1;
        for (int j=1; j < maxj; j++) {
            // write text node left of |
            result.append(StringUtils.leftPad(src.get(j-1).toCode(), 4));
            result.append(" | ");

            Cell cell = matrix[0][j];
            result.append(StringUtils.center(String.valueOf(cell.score), 5));
            
            int maxi2 = doc.size()+1;
            for (int i=1; i < maxi2; i++) {
                cell = matrix[i][j];
                Cell previous = cell.previous;
                
                // indicate up, left or diag with a
                //  |             -         \ respectively
                String direction = "";
                if (previous != null)
                {
                    if ((cell.i == previous.i) && (cell.j == (previous.j+1)))
                        direction = "|";
                    else if ((cell.i == (previous.i+1)) && (cell.j == previous.j))
                        direction = "-";
                    else
                        direction = "\\";
                }
                result.append(StringUtils.center(direction+String.valueOf(cell.score), 5));
            }
            result.append("\n");
        }    
        
        System.err.println(result);
    }
    
    
    /**
     * Prints both aligned lists in 6-wide columns and wraps deleted tags in dashes.
     */
    static void dumpAlignment(TextTagList doc, TextTagList src)
    {
        StringBuffer result = new StringBuffer ();      
        
        result.append("DOC: ");
        int max = doc.size();
        for (int i=0; i < max; i++) {            
            TextTagList.TextOrTag obj = doc.get(i);
            String code = obj.toCode();
            if (obj.isTag() && ((Tag) obj).deleted)
                code = "-"+code+"-";
            result.append(StringUtils.center(code, 6));
        }
        result.append("\n");   
        
        result.append("SRC: ");
        int max1 = src.size();
        for (int i = 0; i < max1; i++) {            
            TextTagList.TextOrTag obj = src.get(i);
            String code = obj.toCode();
            if (obj.isTag() && ((Tag) obj).deleted)
                code = "-"+code+"-";
            result.append(StringUtils.center(code, 6));            
        }
        result.append("\n");
        
        System.err.println(result);
        
    }

} // class
