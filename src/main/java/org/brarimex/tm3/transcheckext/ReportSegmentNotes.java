/*
 * Runs a command-line segment notes report over TXLF files. main2 reads options into a Commons
 * Configuration, a source locale, a target locale and an output path. It then builds a
 * ReportSegmentNotes instance holding those values, attaches a CommandLineListener and calls
 * createReport. That method loads each file as an XliffDocument and passes them all to a
 * SegmentNotesReporter. The returned SegmentNotesStatistics drives the rest: writeStats prints a
 * per-file summary to standard output, a recorded exception yields exit code 1, and its report
 * path is used for the final message and for optional viewing.
 */
package org.brarimex.tm3.transcheckext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.tm3.transcheck.reports.util.NativeSupport;
import org.brarimex.tm3.transcheckext.segmentnotes.SegmentNotesReporter;
import org.brarimex.tm3.transcheckext.segmentnotes.SegmentNotesStatistics;

public class ReportSegmentNotes
{
	public static void main( String[] argv )
	{
		// Passes on main2's code: 0 on success, 1 for usage or processing failures, 2 for a user
		// abort.
		System.exit( main2( argv ) );
	}

	public static int main2( String[] argv )
	{
		// Empty configuration used when no -c is given; -c replaces it with one loaded from a
		// properties file.
		Configuration config = new BaseConfiguration();
		String ofile = "report.html";
		// Both locales stay null unless -l or -p supply them, and a null value is passed on to the
		// reporter as is.
		org.brarimex.foundation.locale.Locale sourceLocale = null;
		org.brarimex.foundation.locale.Locale targetLocale = null;
		boolean viewResult = false;

		try
		{
			Arguments getopt = new Arguments();
			getopt.setUsage( new String[]{
				"Usage: ReportSegmentNotes [-c config] [-o report.html] [-l locale] [-p locale] file.txlf [files...]",
				"",
				"Creates a segment note report for the given TXLF files.",
				"The report is written to " + ofile + " by default.",
				"",
				"Options:",
				"\t-c config: configuration file.",
				"\t-l source locale",
				"\t-p target locale",
				"\t-o report.html: specifies the report file path.",
				"\t-v: view report in Browser.",
				"\t-h: show this help.",
				""
			} );

			// Only c, l, o and p take a parameter; -v is a switch, and -h has no case of its own,
			// so it reaches the default branch, which prints usage.
			getopt.parseArgumentTokens( argv, new char[] {'c', 'l', 'o', 'p'} );

			int c;
			while ( (c = getopt.getArguments()) != -1 )
			{
				switch ( c )
				{
					case 'c':
						String tempconfig = getopt.getStringParameter();
						// The path must exist before it is loaded; a missing file stops the run
						// with code 1 instead of reaching PropertiesConfiguration.
						if ( !(new File( tempconfig )).exists() )
						{
							System.err.println( "Config file `" + tempconfig + "' not found.\n" );
							getopt.printUsage();
							return 1;
						}
						config = new PropertiesConfiguration( new File( tempconfig ) );
						break;
					case 'o':
						ofile = getopt.getStringParameter();
						if ( !ofile.toLowerCase( java.util.Locale.ROOT ).endsWith( ".htm" ) &&
							!ofile.toLowerCase( java.util.Locale.ROOT ).endsWith( ".html" ) )
						{
							System.err.println( "Report filename must end with '.html'.\n" );
							getopt.printUsage();
							return 1;
						}
						break;
					case 'v':
						viewResult = true;
						break;
					case 'l':
						String templocale = getopt.getStringParameter();
						// checkLocale validates first so makeLocale only receives accepted
						// strings; the error text asks for the XX-YY form.
						if ( org.brarimex.foundation.locale.Locale.checkLocale( templocale ) )
						{
							sourceLocale = org.brarimex.foundation.locale.Locale.makeLocale( templocale );
						}
						else
						{
							System.err.println( "Invalid locale -l " + templocale + ", specify as XX-YY.\n" );
							getopt.printUsage();
							return 1;
						}
						break;
					case 'p':
						templocale = getopt.getStringParameter();
						if ( org.brarimex.foundation.locale.Locale.checkLocale( templocale ) )
						{
							targetLocale = org.brarimex.foundation.locale.Locale.makeLocale( templocale );
						}
						else
						{
							System.err.println( "Invalid locale -p " + templocale + ", specify as XX-YY.\n" );
							getopt.printUsage();
							return 1;
						}
						break;
					default:
						getopt.printUsage();
						return 1;
				}
			}

			List<String> filelist = getopt.getAllFiles();
			filelist = DirectoryUtils.enumerateFiles( filelist, new String[] {"txlf"} );

			if ( filelist.size() == 0 )
			{
				System.err.println( "No TXLF files found.\n" );
				getopt.printUsage();
				return 1;
			}

			System.err.println( "Creating report for " + filelist.size() + " file" +
				(filelist.size() == 1 ? "" : "s") + "." );

			// The report runs through an instance so that configuration, locales and listener
			// travel together into createReport.
			ReportSegmentNotes reporter = new ReportSegmentNotes( config, sourceLocale, targetLocale );

			reporter.setListener( new CommandLineListener() );

			SegmentNotesStatistics stats = reporter.createReport( filelist, ofile );

			// writeStats writes to standard output through this writer, which uses the platform
			// default charset and must be flushed for the text to appear.
			Writer writer = new OutputStreamWriter( System.out );
			reporter.writeStats( stats, writer );
			writer.flush();
			// A top-level exception stored in the statistics fails the run with code 1 after the
			// summary has been printed; per-file exceptions alone do not change the code.
			if ( stats.getException() != null )
			{
				return 1;
			}

			// The path actually written comes from the statistics and may differ from -o or be
			// null; a null path skips both viewing and the final message.
			ofile = stats.getReportFile();
			if ( viewResult && null != ofile && (new File( ofile )).exists() )
			{
				viewResultFile( ofile );
				return 0;
			}

			if ( null != ofile ) {
				System.err.println( "Segment Note report written to " + ofile + "." );
			}

			return 0;
		}
		catch ( UserAbortException ex )
		{
			System.err.println( "Aborted by user." );

			return 2;
		}
		catch ( Throwable ex )
		{
			ex.printStackTrace();

			return 1;
		}
	}

	private static void viewResultFile(String ofile)
	{
		// Errors from opening the browser are swallowed, so viewing never changes the exit code.
		try
		{
			NativeSupport ns = new NativeSupport();
			ns.openURL( ofile );
		}catch ( IOException ignore )
		{
		}
	}

	public ReportSegmentNotes( Configuration config, org.brarimex.foundation.locale.Locale sourceLocale,
		org.brarimex.foundation.locale.Locale targetLocale )
	{
		this.config = config;
		this.sourceLocale = sourceLocale;
		this.targetLocale = targetLocale;
	}

	/**
	 * Builds a new SegmentNotesReporter per call from the stored configuration, listener and
	 * locales. Every XliffDocument opened here is disposed in the finally block, whether the
	 * report succeeds or throws, including those already opened when a later file fails to load;
	 * the exception then propagates to the caller.
	 */
	public SegmentNotesStatistics createReport( List<String> fileNames, String reportFile )
	{
		SegmentNotesReporter reporter = new SegmentNotesReporter();
		reporter.setConfiguration( config );
		reporter.setListener( listener );
		reporter.setSourceLocale( sourceLocale );
		reporter.setTargetLocale( targetLocale );

		List<XliffDocument> xliffs = new ArrayList<XliffDocument>();
		SegmentNotesStatistics result;
		try
		{
			// Documents keep the order of fileNames.
			fileNames.forEach( fileName -> xliffs.add( new XliffDocument( new File( fileName ) ) ) );

			result = reporter.createReport( xliffs, reportFile );
		}
		finally
		{
			xliffs.forEach( xliff -> xliff.dispose() );
		}
		return result;
	}

	public void setListener( ProcessStatusListener listener )
	{
		this.listener = listener;
	}

	/**
	 * Writes a plain-text summary: a recorded top-level exception replaces all per-file lines, and
	 * an empty file list prints a single notice. Otherwise each file gets one line with either its
	 * error or its counts, e.g. "a.txlf: 120 segments, 7 segments with notes.".
	 */
	public void writeStats( SegmentNotesStatistics stats, Writer writer )
		throws IOException
	{
		writer.write( "Segment Notes Report result:\n" );

		Throwable ex = stats.getException();
		if ( ex != null )
		{
			// A null message is replaced by the exception's class name followed by the full stack
			// trace.
			String message = (ex.getMessage() != null) ? ex.getMessage()
				: ex.getClass().getSimpleName() + "\n" + ExceptionUtils.getFullStackTrace( ex );

			writer.write( "Exception: " + message );
			writer.write( "\n" );

			return;
		}

		List<SegmentNotesStatistics.SegmentNotesStats> fileStats = stats.getFileStats();
		if ( fileStats.size() == 0 )
		{
			writer.write( "No files were processed." );
			writer.write( "\n" );

			return;
		}

		int i, max;
		max = fileStats.size();
		for ( i = 0; i < max; ++i )
		{
			SegmentNotesStatistics.SegmentNotesStats stat = fileStats.get( i );

			ex = stat.getException();
			if ( ex != null )
			{
				// Same null-message rule as for the overall exception, applied to each file.
				String message = (ex.getMessage() != null) ? ex.getMessage()
					: ex.getClass().getSimpleName() + "\n" + ExceptionUtils.getFullStackTrace( ex );

				writer.write( stat.getFileName() + ": " + message );
				writer.write( "\n" );
			}
			else
			{
				writer.write( stat.getFileName() + ": " +
					stat.getSegmentCount() + " segments, " +
					stat.getSegmentWithNotesCount() + " segments with notes." );
				writer.write( "\n" );
			}
		}
	}

	/**
	 * Settings handed to every SegmentNotesReporter this instance creates; set once in the
	 * constructor.
	 */
	private Configuration config;

	/**
	 * Progress listener passed to the reporter; stays null until setListener is called.
	 */
	private ProcessStatusListener listener;

	/**
	 * Null means no source locale was given; the null is still passed to the reporter.
	 */
	private org.brarimex.foundation.locale.Locale sourceLocale = null;

	private org.brarimex.foundation.locale.Locale targetLocale = null;
}
