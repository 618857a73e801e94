/*
 * Parses each XMX file named on the command line with a validating Xerces SAX parser through dom4j
 * and prints how many tu elements sit directly under /xmx/body. main2 reads options, rejects an
 * empty file list, then reuses one counter for every file. A missing file or a parse failure is
 * reported on stderr and skipped, so main2 still returns 0 when some files fail. countXmx resets
 * the shared field m_tuCount, so calls on one instance must not overlap.
 */
package org.brarimex.tm3.xmx.utils;

import java.io.File;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.tm3.xmx.common.XmxDtdResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmxTuCounter
{
	static Logger logger = LoggerFactory.getLogger(XmxTuCounter.class);

	// Number of "<tu" elements encountered.
	private int m_tuCount = 0;

	/**
	 * Exits the JVM with main2's status; callers that need the status without exiting call main2.
	 */
	public static void main(String argv[]) 
	{
		System.exit(main2(argv));
	}

	public static int main2(String argv[]) 
	{
		Arguments getopt = new Arguments();

		getopt.setUsage(new String[] {
				"Usage: XmxTuCounter file.xmx [files...]",
				"",
				"Analyzes an XMX file for syntactical correctness and prints out the number of TUs.",
				"",
				"Options:",
				"\t-h: show this help.",
				""
		});

		getopt.parseArgumentTokens(argv, new char[] {
				'c'
		});
		
		int c;
		while((c = getopt.getArguments()) != -1)
		{
			switch(c)
			{
				// The -c option is accepted and ignored.
				case 'c':
	                continue;
                    
				case 'h':
				default:
					// Both -h and an unrecognized option print usage and return -1; only the
					// unrecognized one also prints an error.
					if (c != 'h') {
						System.err.println("Unrecognized option -" + (char)c + ".\n");
					}
					
					getopt.printUsage();		            
					return -1;
			}
		}
		
		List<String> fileNames = getopt.getAllFiles();
		if (fileNames.size() == 0)
		{
			System.err.println("No filename specified.\n");
			getopt.printUsage();
			return -1;
		}

		XmxTuCounter  validator = new XmxTuCounter();

		for (String fileName : fileNames) 
		{                
			// A missing file gets a message, and the remaining files are still processed.
			if (! new File(fileName).exists()) 
			{
				System.err.println("File `" + (fileName) + "' does not exist.");
				continue;
			}
    
			try 
			{
				int tuCount = validator.countXmx(fileName);
				System.out.println(fileName + ": " + tuCount + " TUs");
			} catch (Throwable ex) {
				System.err.println(fileName + ": error: " + ex.getMessage());
			} 
		}                

	return 0;
	}
	


	/**
	 * Validates an XMX file while counting the TUs.
	 * @return the number of TUs in the file.
	 */
	public int countXmx(String filename) throws Exception
	{
		// Reset is needed because main2 reuses one instance for all files.
		m_tuCount = 0;

        SAXReader reader = new SAXReader();
        reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
        reader.setEntityResolver(new XmxDtdResolver());
        // The DTD comes from XmxDtdResolver.
        reader.setValidation(true);
        reader.addHandler("/xmx", new ElementHandler() {
            public void onStart(ElementPath path) {
            }
            
            public void onEnd(ElementPath path) {
            }
        });
        reader.addHandler( "/xmx/header", new ElementHandler() {
            public void onStart(ElementPath path) {
            }

            public void onEnd(ElementPath path) {
                // Remove the element from memory.
                Element el = path.getCurrent();
                el.detach();
            }
        });
        reader.addHandler( "/xmx/body/tu", new ElementHandler() {
            public void onStart(ElementPath path) {
                // Counting happens at the start tag, so the element's children do not need to be
                // parsed first.
                m_tuCount = m_tuCount + 1;
            }

            public void onEnd(ElementPath path) {
                // Remove the element from memory.
                Element el = path.getCurrent();
                // Detaching each finished tu keeps the document from growing in memory on large
                // files.
                el.detach();
            }
        });
        reader.read(new File(filename));

        return m_tuCount;
	}
}
