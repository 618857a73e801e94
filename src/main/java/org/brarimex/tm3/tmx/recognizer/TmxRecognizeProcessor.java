/*
 * Contract shared by the recognizers: a progress listener, plus three process overloads that each
 * answer whether a TMX input matches.
 */
package org.brarimex.tm3.tmx.recognizer;

import java.io.File;

import org.dom4j.Document;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;

public interface TmxRecognizeProcessor
{
	public void setListener(ProcessStatusListener listener);
	
	public boolean process(Document doc);

	public boolean process(File tmxFile);
	
	public boolean process(String creationtool);
}
