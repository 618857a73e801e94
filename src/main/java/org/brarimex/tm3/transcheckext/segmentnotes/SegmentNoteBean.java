/*
 * Carries one segment's identifiers, source and target text and its notes from the reporter's
 * parsing pass to the report writer, which prints one table row for each note.
 */
package org.brarimex.tm3.transcheckext.segmentnotes;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegmentNote;

//=================================
/** A segment together with the notes attached to it. */
public class SegmentNoteBean
{
   /**
    * Running 1-based number of the segment within its file, as assigned by the reporter; the
    * writer shows it in the ID column.
    */
   private String                  _wfpId;
   private String                  _blockId;
   private String                  _srcSegment;
   private String                  _tgtSegment;
   private List<XliffSegmentNote>  _notes;

   public SegmentNoteBean(String wfpId, String blockId, String sourceSegment, String targetSegment, List<XliffSegmentNote> notes)
   {
      _wfpId = wfpId;
      _blockId = blockId;
      _srcSegment = sourceSegment;
      _tgtSegment = targetSegment;
      _notes = notes;
   }

   public String getBlockId()
   {
      return _blockId;
   }

   public List<XliffSegmentNote> getNotes()
   {
      return _notes;
   }

   public String getSrcSegment()
   {
      return _srcSegment;
   }

   public String getTgtSegment()
   {
      return _tgtSegment;
   }

   public String getWfpId()
   {
      return _wfpId;
   }
}
