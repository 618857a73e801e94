/*
 * Runs a command-line segment changes report over TXLF files. newReporter turns option flags into
 * a SegmentChangesReporterConfiguration, gathers the TXLF paths and wraps each in a FileData. A
 * SegmentChangesReporter then writes an HTML report, which can be opened afterwards. main only
 * turns the returned code into the process exit status. The code is 0 on success and 2 when a
 * UserAbortException escapes. It is 1 for bad options, no files, or any other Throwable, which is
 * printed with its stack trace.
 */
package org.brarimex.tm3.transcheckext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.transcheck.reports.util.NativeSupport;
import org.brarimex.tm3.transcheck.segmentchanges.FileData;
import org.brarimex.tm3.transcheck.segmentchanges.SegmentChangesDifferenceHighlightOption;
import org.brarimex.tm3.transcheck.segmentchanges.SegmentChangesReporter;
import org.brarimex.tm3.transcheck.segmentchanges.SegmentChangesReporterConfiguration;

public class ReportSegmentChanges
{
	public static void main( String[] argv ) {
		Arguments getopt = new Arguments();
		getopt.parseArgumentTokens(argv, new char[]{'d'});
		int exit = newReporter(argv);
		System.exit(exit);
	}

	/**
	 * Returns the exit code rather than exiting, leaving System.exit to main.
	 */
	public static int newReporter( String[] argv )
	{
		boolean viewResult = false;
		// Default output path; the usage text below is built before -o is read, so it always names
		// this default.
		String ofile = "report.html";

		// Each flag below only switches a setting on here; anything not named keeps the
		// configuration's own defaults.
		SegmentChangesReporterConfiguration config = new SegmentChangesReporterConfiguration();

		try
		{
			Arguments getopt = new Arguments();
			getopt.setUsage( new String[]{
				"Usage: ReportSegmentChanges [-o report.html] file.txlf [files...]",
				"Note: By skipping -d option new report will be shown,",
				"pay attention to different flag meanings for different versions of report",
				"",
				"Creates a segment change report for the given TXLF files.",
				"The report is written to " + ofile + " by default.",
				"",
				"Options:",
				"\t-f \tcomma separated phases for filtering",
				"\t-p \tcomma separated processes for filtering",
				"\t-l \tshow only last revision from phases",
				"\t-i \t include all phases before selected phase",
				"\t-n \tshow notes",
				"\t-m \thide MT score",
				"\t-c \tshow comments",
				"\t-r \tshow ratings",
				"\t-e \tshow edit distance",
				"\t-s \tshow segment state",
				"\t-S \tinclude state only changes",
				"\t-h old/words/chars \tshow diff highlight (highlight option is mandatory)",
				"\t\told - highlight option for old highlight",
				"\t\twords - highlight option for words based highlght",
				"\t\tchars - highlight option for chars based highlght",
				"\t-a \tshow all segments",
				"\t-o \treport.html: specifies the report file path",
				"\t-v \tview report in Browser",
				"\t-H \tenable processing of the hidden segments",
				"\t-- \tshow this help",
				""
			} );

			// Options listed here take a parameter that is read with getStringParameter; every
			// other option is a plain switch.
			getopt.parseArgumentTokens( argv, new char[]{'f', 'h', 'p', 'o', '-'} );

			int c;
			while ( (c = getopt.getArguments()) != -1 )
			{
				switch ( c )
				{
					case 'o':
						ofile = getopt.getStringParameter();
						// The extension test lowercases with Locale.ROOT, so REPORT.HTM passes
						// whatever the default locale is, and .htm is accepted as well as .html.
						if ( !ofile.toLowerCase( Locale.ROOT ).endsWith( ".htm" ) &&
							!ofile.toLowerCase( Locale.ROOT ).endsWith( ".html" ) )
						{
							System.err.println( "Report filename must end with '.html'.\n" );
							getopt.printUsage();
							return 1;
						}
						break;

					case 'v':
						viewResult = true;
						break;

					case 's':
						config.setShowSegmentState( true );
						break;

					case 'S':
						config.setIncludeStateOnlyChanges( true );
						break;

					case 'n':
						config.setShowNotes( true );
						break;

					case 'm':
						config.setHideMtScore( true );
						break;

					case 'r':
						config.setShowRatings( true );
						break;

					case 'e':
						config.setShowEditDistance( true );
						break;

					case 'l':
						config.setShowOnlyLastRevision( true );
						break;

					case 'i':
						config.setIncludeAllPhasesBefore( true );
						break;

					case 'c':
						config.setShowComments( true );
						break;

					case 'f':
						// Phases are split on commas and trimmed, e.g. "Translation, Review"
						// becomes [Translation, Review]; String.split drops trailing empty
						// entries, so "a,b," gives two phases.
						String temp = getopt.getStringParameter();
						String[] splitArg = temp.split(",");
						List<String> phases = new ArrayList<>();
						for ( String split : splitArg )
						{
							phases.add( split.trim() );
						}
						config.setPhases( phases );
						break;
					case 'p':
						// Same splitting as -f, reusing the variables declared there because all
						// switch cases share one scope.
						temp = getopt.getStringParameter();
						splitArg = temp.split(",");
						phases = new ArrayList<>();
						for ( String split : splitArg )
						{
							phases.add( split.trim() );
						}
						config.setProcesses( phases );
						break;
					case 'h':
						// Highlighting is switched on before the value is checked, so a missing or
						// unrecognised value leaves it on with whatever option the configuration
						// already held.
						config.setShowDiffHighlight( true );
						temp = getopt.getStringParameter();
						if ( temp != null )
						{
							switch ( temp )
							{
								case "words":
									config.setDiffHighlightOption( SegmentChangesDifferenceHighlightOption.WORD_BASED );
									break;
								case "chars":
									config.setDiffHighlightOption(
										SegmentChangesDifferenceHighlightOption.CHARACTER_BASED );
									break;
								case "old":
									//highlight old
									config.setDiffHighlightOption( null );
									break;
							}
						}
						break;
					case 'a':
						config.setShowAllSegments( true );
						break;
					case 'H':
						config.setIncludeHiddenSegments( true );
						break;
					// Any option character without its own case above lands here, prints usage and
					// ends the run with code 1.
					default:
						getopt.printUsage();
						return 1;
				}
			}



			List<String> filelist = getopt.getAllFiles();
			// Only the list returned for the txlf extension is used; if it is empty the run stops
			// with code 1 before any reporter is built.
			filelist = DirectoryUtils.enumerateFiles( filelist, new String[]{"txlf"} );

			if ( filelist.size() == 0 )
			{
				System.err.println( "No TXLF files found.\n" );
				getopt.printUsage();
				return 1;
			}

			System.err.println( "Creating report for " + filelist.size() + " file" +
				(filelist.size() == 1 ? "" : "s") + "." );

			// Progress from the reporter goes to a SegmentChangesListener, which caps the reported
			// percentage at 100 and logs each step.
			SegmentChangesReporter reporter = new SegmentChangesReporter( new SegmentChangesListener() );

			List<FileData> filesData = new ArrayList<>();

			for ( String path : filelist )
			{
				// One FileData per path, kept in list order.
				filesData.add( new FileData( path ) );
			}

			reporter.createReport( config, filesData, ofile );

			Writer writer = new OutputStreamWriter( System.out );
			writer.flush();

			// The browser is opened only when the report file exists after createReport, and then
			// the "written to" message is skipped; an IOException from opening it reaches the
			// Throwable handler and makes the code 1.
			if ( viewResult && (new File( ofile )).exists() )
			{

				viewResultFile( ofile );
				return 0;
			}
			System.out.println( "Segment Changes report written to " + ofile + "." );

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

	/**
	 * Hands the report path to NativeSupport.openURL; any IOException propagates to newReporter.
	 */
	private static void viewResultFile( String ofile ) throws IOException {
		NativeSupport ns = new NativeSupport();
		ns.openURL( ofile );
	}
}
