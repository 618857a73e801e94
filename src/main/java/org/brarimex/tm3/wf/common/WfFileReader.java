/*
 * Reads a Wordfast text TM line by line and reports it through a WfReaderCallback. The file must
 * exist and pass header validation; its encoding is detected, the first line becomes the header
 * given to handle(WordFastHeader), and each later line is parsed and checked before handle(TU).
 * Lines failing checks, and TUs the callback refuses, go to invalidSegment. An optional
 * ProcessStatusListener gets progress after each accepted line.
 */
package org.brarimex.tm3.wf.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.io.utils.FileUtils;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.tm3.wf.utils.WfUtils;
import org.brarimex.tm3.tmimportexport.MonitoringFileInputStream;
import org.brarimex.tm3.util.wordfast.WordFastCodec;

public class WfFileReader {

    public interface WfReaderCallback {

        public void handle(WordFastHeader header);

        public boolean handle(TU tu);

        public void invalidSegment(String segment);
    }

    /**
     * Unchecked wrapper used by shout for an IOException raised while reporting progress.
     */
    public class WfImporterReaderListenerException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public WfImporterReaderListenerException(Throwable e) {
            super(e);
        }
    }

    private static final Log _logger = LogFactory.getLog(WfFileReader.class);

    private ProcessStatusListener _listener;
    
    private WfReaderCallback _callback;

    private static final String XX = "xx"; //$NON-NLS-1$

    private static final String X_OPEN_TAG = "<x>"; //$NON-NLS-1$

    private static final String X_CLOSE_TAG = "</x>"; //$NON-NLS-1$

    private WordFastHeader _header;

    /**
     * Without a listener shout does nothing.
     */
    public WfFileReader(WfReaderCallback callback) {
        this._callback = callback;
        _listener = null;
    }

    public WfFileReader(WfReaderCallback callback, ProcessStatusListener listener) {
        this._callback = callback;
        _listener = listener;
    }

    public void readFile(String filename) throws IOException {

        File wf = new File(filename);
        if (!wf.exists()){
            throw new RuntimeException(String.format(Messages.getString("WfFileReader.3"), filename)); //$NON-NLS-1$
        }

        try {
            WfUtils.validateWfHeader(filename); 
        } catch (Throwable ex) {
            throw new RuntimeException(String.format(Messages.getString("WfFileReader.4"), filename, ex.getMessage())); //$NON-NLS-1$
        }

        String encoding = FileUtils.getStatus(new File(filename)).getEncoding().getEncoding();
        MonitoringFileInputStream is = new MonitoringFileInputStream(filename);
        try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(is, encoding));) {
            String line = reader.readLine();
            _header = new WordFastHeader(line);
            _callback.handle(_header);

            int tuCount = 0;
            while ((line = reader.readLine()) != null) {
                // Empty lines and lines starting with XX are skipped without any callback or
                // count.
                if (StringUtils.isEmpty(line) || line.startsWith(XX)) {
                    continue;
                }

                TU tu = null;
                try {
                    tu = new TU(line);
                    WfUtils.fieldCheck(line);
                    WfUtils.localeCheck(tu);
                    WfUtils.checkLength(tu);
                    // One tag map is shared by the decoding of source and target.
                    HashMap<Integer, Integer> tags = new HashMap<Integer, Integer>();
                    String tmxSource = WordFastCodec.decodeSource(tu.getSource(), tags);
                    String tmxTarget = WordFastCodec.decodeTarget(tu.getTarget(), tags);
                    // Wrapping in the x element lets a fragment with text or several elements
                    // parse as one element, checking that it is well formed.
                    XmlParser.parseXmlFragment(X_OPEN_TAG + tmxSource + X_CLOSE_TAG); // verify xml
                    XmlParser.parseXmlFragment(X_OPEN_TAG + tmxTarget + X_CLOSE_TAG); // verify xml
                } catch (Throwable ex) {
                    _logger.warn(String.format(Messages.getString("WfFileReader.5"), filename, reader.getLineNumber(), ex.getMessage())); //$NON-NLS-1$
                    _callback.invalidSegment(line);
                    continue;
                }

                //callback
                shout(++tuCount, is);
                if (!_callback.handle(tu)) {
                    _callback.invalidSegment(line);
                }
            }
        }
    }
    
    private void shout(int count, MonitoringFileInputStream stream) {
        if (_listener == null) {
            return;
        }
        
        try {
            // Percentage read: with counter 512 and total 2048 this gives 25; the 100L literal
            // avoids int overflow in the product. An IOException is rethrown unchecked, which ends
            // readFile.
            _listener.listen(count, (int) (stream.getCounter() * 100L / stream.getTotal()), null);
        } catch (IOException e) {
            throw new WfImporterReaderListenerException(e);
        }
        
    }

}
