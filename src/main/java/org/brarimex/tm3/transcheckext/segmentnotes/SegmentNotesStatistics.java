/*
 * Collects the per-file results of a notes run, in the order they are added, together with the
 * report file path. Each entry holds either segment counts or the exception that stopped that
 * file. Entries can only be made through the two addFileStat methods, since SegmentNotesStats has
 * private constructors.
 */
package org.brarimex.tm3.transcheckext.segmentnotes;

import java.util.ArrayList;
import java.util.List;

//=================================
public class SegmentNotesStatistics
{
   private String  reportFile;
   private Throwable exception;

   //*****
   public static class SegmentNotesStats
   {
      private String    fileName;
      private Throwable exception;
      /**
       * Stays 0 for entries built from an exception.
       */
      private int       segmentCount;
      private int       segmentWithNotesCount;

      private SegmentNotesStats(String fileName, int segmentCount, int segmentWithNotesCount)
      {
         this.fileName = fileName;
         this.segmentCount = segmentCount;
         this.segmentWithNotesCount = segmentWithNotesCount;
      }

      private SegmentNotesStats(String fileName, Throwable exception)
      {
         this.fileName = fileName;
         this.exception = exception;
      }

      public Throwable getException()
      {
         return exception;
      }

      public String getFileName()
      {
         return fileName;
      }

      public int getSegmentCount()
      {
         return segmentCount;
      }

      public int getSegmentWithNotesCount()
      {
         return segmentWithNotesCount;
      }
   }

   private List<SegmentNotesStats> fileStats;

   //*****
   public SegmentNotesStatistics(String reportFile)
   {
      fileStats = new ArrayList<SegmentNotesStats>();
      this.reportFile = reportFile;
   }

   public void addFileStat(String fileName, int segmentCount, int segmentWithNotesCount)
   {
      fileStats.add(new SegmentNotesStats(fileName, segmentCount, segmentWithNotesCount));
   }
   
   public void addFileStat(String fileName, Throwable exception)
   {
      fileStats.add(new SegmentNotesStats(fileName, exception));
   }
   
   public Throwable getException()
   {
      return exception;
   }

   public List<SegmentNotesStats> getFileStats()
   {
      // Returns the internal list itself, so changes made through it show up here.
      return fileStats;
   }

   public String getReportFile()
   {
      return reportFile;
   }
}
