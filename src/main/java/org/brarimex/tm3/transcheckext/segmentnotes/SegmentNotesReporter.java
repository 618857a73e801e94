/*
 * Turns a list of parsed XLIFF documents into an HTML notes report and a statistics object.
 * createReport walks the documents in order and collects a FileBean for each from parseTXLF; when
 * parsing throws, it collects one that holds the error instead. It records matching per-file
 * statistics, then hands all beans to SegmentNotesReportWriter in a single call. Progress goes to
 * the optional listener through speak, which is also how a user abort ends the run.
 */
package org.brarimex.tm3.transcheckext.segmentnotes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;

//====================================
public class SegmentNotesReporter
{
   private Configuration       config;
   private ProcessStatusListener listener;
   private Locale              sourceLocale;
   private Locale              targetLocale;
   private String appSignature;

   public SegmentNotesStatistics createReport(List<XliffDocument> xliffs, String outputFile)
   {
      SegmentNotesStatistics result = new SegmentNotesStatistics(outputFile);
      ArrayList<FileBean> reportBeans = new ArrayList<FileBean>();

      int max = xliffs.size();
      for (int i = 0; i < max; i++)
      {
         XliffDocument xliff = xliffs.get(i);
         // Reported before the file is processed, so the percentage counts finished files: the
         // third of four files reports 50. The call sits outside the try, so a UserAbortException
         // from the listener is not caught as a file failure and ends the whole run.
         speak(i, max, null);
 
         String sourcePath = xliff.getSourceXliffAbsolutePath();
         
         try
         {
            // 1) Parse XLIFF
            
            FileBean fileBean = parseTXLF(xliff);
            reportBeans.add(fileBean);
            result.addFileStat(sourcePath, fileBean.getSegmentCount(), fileBean.getSegmentWithNotesCount());
         }
         catch (Throwable ex)
         {
            // Catching Throwable keeps one unreadable file from stopping the report; the error
            // becomes that file's section and statistic.
            reportBeans.add(new FileBean(sourcePath, ex));
            result.addFileStat(sourcePath, ex);
         }
      }
      
      // 2) Write HTML report
      
      SegmentNotesReportWriter writer = new SegmentNotesReportWriter();
      
      writer.setApplicationSignature(appSignature);
      
      try
      {
         writer.writeReport(outputFile, reportBeans);
      }
      catch (IOException ex)
      {
         throw new RuntimeException(ex);
      }
      finally
      {
         // Sent from finally, so the listener gets 100% with 'Done.' even when writing the report
         // fails.
         speak(100, 100, "Done.");
      }
      
      return result;
   }
   
   public void setApplicationSignature(String signature)
   {
      appSignature = signature;
   }

   public void setConfiguration(Configuration config)
   {
      this.config = config;
   }

   public void setListener(ProcessStatusListener listener)
   {
      this.listener = listener;
   }

   public void setSourceLocale(Locale sourceLocale)
   {
      this.sourceLocale = sourceLocale;
   }

   public void setTargetLocale(Locale targetLocale)
   {
      this.targetLocale = targetLocale;
   }

   private int calculatePercentage(int count, int max)
   {
      // Float division keeps the fraction until the cast truncates it: 1 of 3 gives 33.
      return (int) ((float) count / max * 100F);
   }
   
   private FileBean parseTXLF(XliffDocument currentFile)
   {
      ArrayList<SegmentNoteBean> info = new ArrayList<SegmentNoteBean>();
      int segmentCount = 0;
      
      for (XliffParagraph para : currentFile.getParagraphIterator())
      {
         for (XliffSegment segment : para.getSegmentsIterator())
         {
            segmentCount++;
            
            XliffSource source = segment.getSource();
            XliffTarget target = segment.getTarget();
            
            String src = source.getXliffContent();
            // A segment without a target gets an empty string, so its target cell is blank.
            String tgt = (target != null ? target.getXliffContent() : "");
            
            // The running count is 1-based and spans all paragraphs, so the ID is the segment's
            // position in the file, not its own id.
            String wfpId = String.valueOf(segmentCount);
            String blockId = segment.getId();
            List<XliffSegmentNote> notes = segment.getSegmentNotes();
            
            // Segments without notes only add to the count.
            if (CollectionUtils.isNotEmpty(notes))
            {
               info.add(new SegmentNoteBean(wfpId, blockId, src, tgt, notes));
            }
         }
      }
      
      return new FileBean(currentFile.getSourceXliffAbsolutePath(), segmentCount, info);
   }
   
   private void speak(int count, int max, String message)
   {
      if (listener == null)
      {
         return;
      }
      
      int percentage = calculatePercentage(count, max);

      try
      {
         // Any IOException from the listener is turned into UserAbortException, which stops
         // processing.
         listener.listen(count, percentage, message);
      }
      catch (IOException ex)
      {
         throw new UserAbortException();
      }
   }
}
