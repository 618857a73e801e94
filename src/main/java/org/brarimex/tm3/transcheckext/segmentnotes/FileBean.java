/*
 * Holds the outcome of reading one file for the notes report. The filled constructors set either
 * the segment count and the segments that carry notes, or the failure raised while reading. The
 * report writer checks the exception first.
 */
package org.brarimex.tm3.transcheckext.segmentnotes;

import java.util.List;

public class FileBean
{
   private Throwable             _exception;
   private String                _fileName;
   private int                   _segmentCount;
   private List<SegmentNoteBean> _segmentsWithNotes;

   public FileBean()
   {
   }

   public FileBean(String fileName, int segmentCount, List<SegmentNoteBean> beans)
   {
      _fileName = fileName;
      _segmentCount = segmentCount;
      _segmentsWithNotes = beans;
   }

   public FileBean(String fileName, Throwable exception)
   {
      _fileName = fileName;
      _exception = exception;
   }

   public Throwable getException()
   {
      return _exception;
   }

   public String getFileName()
   {
      return _fileName;
   }

   public int getSegmentCount()
   {
      return _segmentCount;
   }

   public List<SegmentNoteBean> getSegmentsWithNotes()
   {
      return _segmentsWithNotes;
   }

   /**
    * Null-safe: a bean built from a failure has no list, so this returns 0 rather than failing.
    */
   public int getSegmentWithNotesCount()
   {
      if (_segmentsWithNotes == null)
      {
         return 0;
      }

      return _segmentsWithNotes.size();
   }
}
