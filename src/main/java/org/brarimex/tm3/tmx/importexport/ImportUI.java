/*
 * A Swing window that converts between TMX files and WF text files in two steps, analysis and then
 * conversion, each run on its own worker thread. The user picks a direction in the combo box and
 * clicks Analysis, which asks for a file, derives an output path into importConfiguration and
 * starts ImportManager.analyze. The worker polls a shared ProcessStatus every 250 ms until it
 * reports 100 percent, then renders an HTML report and one panel of radio buttons per user input
 * taken from importOptions. Test and Import copy the radio selections back into importOptions,
 * validate them and start ImportManager.runImport, polling the same way before showing a result
 * report. Test and Import do nothing until an analysis has set importOptions, and Cancel
 * interrupts whichever ProcessStatus is current.
 */
package org.brarimex.tm3.tmx.importexport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import org.brarimex.foundation3.core.progress.ProcessStatus;
import org.brarimex.tm3.tmx.importexport.util.ReaderError;

public class ImportUI extends JFrame
{
	static final long		serialVersionUID	= 1L;
	/**
	 * Resolved against the working directory; when it exists, the file chooser starts there,
	 * otherwise in user.dir.
	 */
	private static final String	SOURCEDIR			= "target/test-classes/";
	/**
	 * When this directory exists, every output file is written into it instead of next to the
	 * input file.
	 */
	private static final String	TARGETDIR			= "target/";
	/**
	 * The constructor builds and shows the window itself, so creating the instance is enough.
	 */
	public static void main(String[] args) {
        new ImportUI();
    }

	/**
	 * One label reused by every report: each report removes it from interactivePanel, sets its
	 * text and adds it back.
	 */
	final JLabel lblInfo = new JLabel("");
	final JLabel lblCmdInfo = new JLabel("");
	/**
	 * Shows the latest ProcessStatus message while a worker polls, and is cleared when a report is
	 * built.
	 */
	final JLabel lblStatusBar = new JLabel("ready...");
	/**
	 * A single shared text field. Every "text" input fills it with its first proposal, and
	 * setUserChoices reads it for the user property.
	 */
	final JTextField custom = new JTextField();

	final JProgressBar progressBar = new JProgressBar();

	/**
	 * Holds lblInfo inside the central scroll pane.
	 */
	final JPanel interactivePanel;
	/**
	 * Holds one sub-panel per user input, each named after its property; setUserChoices finds the
	 * selections through those names.
	 */
	final JPanel interactiveCmdPanel;

	/**
	 * One radio group per choice slot, indexed as mapped in displayPossibleChoices; null until the
	 * first choices are displayed and recreated on every display.
	 */
	private ButtonGroup[] groups = null;

	/**
	 * Replaced at the start of each analysis or import. It is shared with the worker thread and
	 * ImportManager, so cancel always reaches the current run.
	 */
	private ProcessStatus processStatus;

	private ImportManager manager;
	private ImportConfiguration importConfiguration;
	/**
	 * Stays null until an analysis finishes; the Test and Import handlers check it before calling
	 * runImport.
	 */
	private ImportOptions importOptions;

	public ImportUI() {
		// The window is placed at a quarter of the screen width and a fifth of its height, e.g.
		// x=480 and y=216 on a 1920x1080 screen.
		int posLargeur = (int) (getToolkit().getScreenSize().getWidth()/4);
        int posHauteur = (int) (getToolkit().getScreenSize().getHeight() * 0.2);

        //on les affecte à notre JFrame
        this.setBounds(posLargeur,posHauteur,800,600);

		setTitle("TMX <> WF converter");
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		// Two panels in the center.
		// One for information / question
		interactivePanel = new JPanel();
		interactivePanel.setLayout(new BoxLayout(interactivePanel, BoxLayout.Y_AXIS));
		interactivePanel.add(lblInfo);
		lblInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
		lblInfo.setFont(new Font("Serif", Font.PLAIN, 16));
		lblInfo.setForeground(Color.BLUE);

		JScrollPane scrollPane = new JScrollPane(interactivePanel);

		// One for choices
		final JPanel cmdPanel = new JPanel(new BorderLayout());
		interactiveCmdPanel = new JPanel();
		interactiveCmdPanel.setLayout(new BoxLayout(interactiveCmdPanel, BoxLayout.Y_AXIS));

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		cmdPanel.add(interactiveCmdPanel, BorderLayout.CENTER);
		cmdPanel.add(buttonPanel, BorderLayout.SOUTH);

		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(progressBar, BorderLayout.NORTH);
		getContentPane().add(cmdPanel, BorderLayout.SOUTH);

		buttonPanel.add(lblStatusBar);

		// The handlers compare the selected item by exact text, so renaming an item also means
		// changing those comparisons.
		final JComboBox<String> jcb = new JComboBox<String>(new String[] { "TMX to WF", "WF to TMX" });
		buttonPanel.add(jcb);

		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
				{
				cancel();
			}
		});
		buttonPanel.add(btnCancel);

		// Passes true for "TMX to WF" and false for the other direction.
		JButton btnImport = new JButton("Analysis");
		btnImport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
				{
				if (jcb.getSelectedItem().equals("TMX to WF"))
					{
					analyseFile(true);
				}
				else {
					analyseFile(false);
				}
			}
		});
		buttonPanel.add(btnImport);

		// Runs the conversion in test mode; it does nothing before an analysis has produced
		// importOptions.
		JButton btnTest = new JButton("Test");
		btnTest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
				{
				if (importOptions != null)
					{
					if (jcb.getSelectedItem().equals("TMX to WF"))
						{
						runImport(true, true);
					}
					else {
						runImport(true, false);
					}
				}
			}
		});
		buttonPanel.add(btnTest);

		// The same flow as Test, but with test=false.
		JButton btnConfirm = new JButton("Import");
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
				{
				if (importOptions != null)
					{
					if (jcb.getSelectedItem().equals("TMX to WF"))
						{
						runImport(false, true);
					}
					else {
						runImport(false, false);
					}
				}
			}
		});
		buttonPanel.add(btnConfirm);

		this.setVisible(true);
	}

	/*
	 * Dialog selecting source file which have to be analyzed
	 */
	public void analyseFile(boolean TmxToWf) {
		// get the source file
		JFileChooser chooser = new JFileChooser();
		// setFileFilter also adds each filter to the chooser's list, so both appear; the second
		// call leaves the TMX filter selected.
		chooser.setFileFilter(new TXTfilter());
		chooser.setFileFilter(new TMXfilter());
		final File exportDir = new File(SOURCEDIR);
		if (exportDir.exists())
			{
			chooser.setCurrentDirectory(exportDir);
		}
		else {
			chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
		}

		// Cancelling or closing the chooser leaves all earlier state as it was.
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) { return; }

		// remember file full path
		final String filePath = chooser.getSelectedFile().getAbsolutePath();
		final File importFile = new File(filePath);
		// A name typed for a file that does not exist is silently ignored.
		if (importFile.exists())
			{
			// process
			interactivePanel.removeAll();
			lblInfo.setText("Analysing " + filePath + "...");
			interactivePanel.add(lblInfo);

			// construct an output file name
			String inputFileName = importFile.getName();
			// The last extension is swapped, e.g. "memo.v2.tmx" gives "memo.v2" and then
			// "memo.v2.txt"; a name without a dot keeps its whole text.
			int extensionIndex = inputFileName.lastIndexOf(".");
			String outputFileName = extensionIndex > -1 ? inputFileName.substring(0, extensionIndex) : inputFileName;
			if (TmxToWf)
				{
				outputFileName += ".txt";
			}
			else {
				outputFileName += ".tmx";
			}

			// where the the output file has to be created
			String outputPath;
			// Output goes to TARGETDIR when it exists, otherwise to the input file's own
			// directory.
			if (new File(TARGETDIR).exists())
				{
				// this is our local install...we want it in the target folder
				outputPath = TARGETDIR + outputFileName;
			}
			else // this is a real install
				{
				outputPath = importFile.getParent() + File.separator + outputFileName;
			}
			File txtFile = new File(outputPath);

			// Kept for the later import, which reuses the same input and output files.
			importConfiguration = new ImportConfiguration(importFile, txtFile);
			analyse(TmxToWf);
		}
	}

	/**
	 * Resets the progress bar, creates a fresh ProcessStatus and clears old choices, then starts a
	 * worker that runs the analysis and waits for it. The wait loop ends only when the percentage
	 * is exactly 100. After that it stores importOptions and builds the report and choice panels.
	 */
	public void analyse(final boolean TmxToWf) {
		progressBar.setMaximum(100);
		progressBar.setValue(0);

		// A new status for each run, so an interrupt sent to an earlier run cannot stop this one.
		processStatus = new ProcessStatus();
		processStatus.setPercentage(0);

		// remove possible choices
		interactiveCmdPanel.removeAll();

		// to make the progressbar works fine, processing is in a delicated thread
		Thread importerThread = new Thread()
			{
			public void run()
				{
				try
					{
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// The loop below waits on the shared status reaching 100, whether or not
					// analyze has already returned.
					manager = new ImportManager(importConfiguration, processStatus);
					manager.analyze(TmxToWf);
					while (processStatus.getPercentage() != 100)
						{
						List<String> messages = processStatus.giveMessages();
						if (messages != null)
							{
							// Only the most recent message is shown.
							lblStatusBar.setText(messages.get(messages.size() - 1));
						}
						// Poll interval of 250 ms.
						Thread.sleep(250);
					}
					progressBar.setValue(100);

					// get information gathered during analysis
					importOptions = manager.getImportOptions();

					// build de screen to obtain final users choices
					buildAnalysisReport(importOptions, importConfiguration);
					displayPossibleChoices(importOptions);

					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					return;
				}
				catch (Exception e)
					{
					// fatal error during analysis
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					// Any exception, including an interrupted sleep, ends up here; no report or
					// choices are built.
					JOptionPane.showMessageDialog(null, "Error anaysis", "ERROR", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		importerThread.start();
	}

	/*
	 * Enables users to stop processing
	 * Is triggered by the cancel button
	 */
	public void cancel() {
		// stop processing
		if (processStatus != null)
			{
			// Before any analysis processStatus is null and the button does nothing. Otherwise the
			// current run's status is interrupted.
			processStatus.interrupt();
		}
	}

	/*
	 * Validate user choices in UI and proceed with the conversion
	 */
	public void runImport(final boolean test, final boolean TmxToWf) {
		// Runs first so that importOptions holds the current radio selections before validation.
		// importOptions must be non-null, which the button handlers ensure.
		setUserChoices();

		// Some additionnal tests for Tmx to Wf
		if (TmxToWf)
			{
			// These checks apply only to TMX to WF and look only at pair 0, which setUserChoices
			// fills.
			if (importOptions.getFinalLanguagePairs().size() == 0)
				{
				// no language pair selected
				JOptionPane.showMessageDialog(null, "No language pair", "ERROR", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (importOptions.getFinalLanguagePairs().get(0).getSource().trim().equals(""))
				{
				// missing source language
				JOptionPane.showMessageDialog(null, "Source language is not set", "ERROR", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (importOptions.getFinalLanguagePairs().get(0).getTarget().trim().equals(""))
				{
				// missing target language
				JOptionPane.showMessageDialog(null, "no target language", "ERROR", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		// If the options are not ready, the else branch shows the choices again instead of
		// starting a run.
		if (importOptions.isReady())
			{
			processStatus = new ProcessStatus();
			processStatus.setPercentage(0);

			// The progress counter is the TU count, except for TMX to WF, where it is the count
			// stored on pair 0. For example, 500 TUs and a target language counted 480 times give
			// 480.
			int max = importOptions.getTuCount();
			if (TmxToWf)
				{
				if (importOptions.getFinalLanguagePairs().size() > 0)
					{
					max = importOptions.getFinalLanguagePairs().get(0).getCount();
				}
			}
			processStatus.setCounter(max);
			progressBar.setMaximum(100);
			progressBar.setValue(0);

			// remove possible choices
			interactiveCmdPanel.removeAll();

			// to make the progressbar works fine, processing is in a delicated thread
			Thread importerThread = new Thread()
				{
				public void run()
					{
					try
						{
						interactivePanel.removeAll();
						// Shows the full input and output paths on two lines.
						lblInfo.setText("<html>Importing " + importConfiguration.getInputFile().getAbsolutePath() + "<br>to " + importConfiguration.getOutputFile().getAbsolutePath() + " ...</html>");
						interactivePanel.add(lblInfo);

						manager = new ImportManager(importConfiguration, processStatus);
						// The test flag and direction are passed straight through to the manager.
						manager.runImport(importOptions, test, TmxToWf);

						while (processStatus.getPercentage() != 100)
							{
							List<String> messages = processStatus.giveMessages();
							if (messages != null)
								{
								lblStatusBar.setText(messages.get(messages.size() - 1));
							}

							// A non-null result is cast to ReaderError. Its message is shown and
							// the worker stops, leaving the bar where it was and building no
							// report.
							if (processStatus.getResults() != null)
								{
								// exception occurs during import...
								ReaderError fatalError = (ReaderError) processStatus.getResults();

								JOptionPane.showMessageDialog(null, fatalError.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
								return;
							}

							// update the process bar
							progressBar.setValue(processStatus.getPercentage());
							progressBar.setStringPainted(true);
							Thread.sleep(250);
						}
						progressBar.setValue(100);

						// build the import report
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						buildImportReport(importOptions);
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

						return;
					}
					catch (Exception e)
						{
						// The exception text is shown; no report is built.
						JOptionPane.showMessageDialog(null, "Error running import: " + e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			importerThread.start();
		}
		else {
			// still missing user datas
			importOptions.controlUserInput();
			buildAnalysisReport(importOptions, importConfiguration);
			displayPossibleChoices(importOptions);

			// Needed after removeAll and add, or the panel keeps its old layout.
			getContentPane().validate();
			getContentPane().repaint();
		}
	}

	/*
	 * Build the dialog in UI where user choices will be done
	 */
	public void displayPossibleChoices(final ImportOptions options) {
		// remove possible choices
		interactiveCmdPanel.removeAll();
		// Recreated on every call, so earlier radio selections survive only through each input's
		// selected index.
		groups = new ButtonGroup[9]; // 9 kinds of possible choices...

		for (ImportOptions.UserInput uielement : options.getUserInputs())
			{
			JPanel panel = new JPanel();
			// The panel's name is the input's property, which setUserChoices matches against.
			panel.setName(uielement.getProperty());

			// Types are matched by exact text. An input whose type matches none of the branches
			// still gets a panel, but an empty one.
			if (uielement.getType().equals("Information"))
				{
				JLabel label = new JLabel("<html>" + uielement.getText() + "</html>");
				panel.add(label);
			}

			if (uielement.getType().equals("Confirm"))
				{
				JLabel label = new JLabel("<html>" + uielement.getText() + "</html>");
				panel.add(label);
			}

			if (uielement.getType().equals("Single choice"))
				{
				JLabel label = new JLabel("<html>" + uielement.getText() + "</html>");
				panel.add(label);

				// Maps each property to a slot in groups. A property not listed below, such as
				// segType, stays on slot 0, which setUserChoices also reads for segType.
				int propertyIndex = 0;
				if (uielement.getProperty().equals("srcLang"))
					{
					propertyIndex = 0;
				}
				if (uielement.getProperty().equals("trgLang"))
					{
					propertyIndex = 1;
				}
				if (uielement.getProperty().equals("user"))
					{
					propertyIndex = 2;
				}
				if (uielement.getProperty().equals("attribute"))
					{
					propertyIndex = 3;
				}
				if (uielement.getProperty().equals("option"))
					{
					propertyIndex = 4;
				}
				if (uielement.getProperty().equals("attribute1"))
					{
					propertyIndex = 5;
				}
				if (uielement.getProperty().equals("attribute2"))
					{
					propertyIndex = 6;
				}
				if (uielement.getProperty().equals("attribute3"))
					{
					propertyIndex = 7;
				}
				if (uielement.getProperty().equals("attribute4"))
					{
					propertyIndex = 8;
				}

				// Each single-choice input gets a new group, so its radio buttons are mutually
				// exclusive.
				groups[propertyIndex] = new ButtonGroup();
				int i = 0;
				for (String proposal : uielement.getProposals())
					{
					final JRadioButton rb = new JRadioButton(proposal);
					// The proposal text is the action command that setUserChoices reads back.
					rb.setActionCommand(proposal);

					// A selected index of -1 leaves every button unselected; otherwise the button
					// at that position is selected.
					if (uielement.getSelectedIndex() != -1)
						{
						if (i == uielement.getSelectedIndex())
							{
							rb.setSelected(true);
						}
					}
					groups[propertyIndex].add(rb);
					panel.add(rb);
					i++;
				}
			}

			if (uielement.getType().equals("Multiple choice"))
				{
			}

			if (uielement.getType().equals("text"))
				{
				JLabel label = new JLabel("<html>" + uielement.getText() + "</html>");
				// Every text input reuses the one custom field. Because a Swing component has only
				// one parent, only the last panel to add it keeps it.
				final String name = uielement.getProposals().get(0);
				custom.setText(name);
				panel.add(label);
				panel.add(custom);

			}

			interactiveCmdPanel.add(panel);
			panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		// Lays out and repaints the rebuilt choice panels.
		getContentPane().validate();
		getContentPane().repaint();
	}

	/*
	 * screen choices traduction (dialog) to importoptions.userchoices
	 */
	public void setUserChoices() {
		// Collects the attribute1 to attribute4 selections in panel order.
		List<String> final4AttributeNames = new ArrayList<String>();
		// Only components that displayPossibleChoices named are considered.
		for (Component comp : interactiveCmdPanel.getComponents())
			{
			if (comp.getName() != null)
				{
				if (comp.getName().equals("srcLang"))
					{
					if (groups[0] != null)
						{
						if (groups[0].getSelection() != null)
							{
							// The action command is the proposal text chosen by the user.
							String source = groups[0].getSelection().getActionCommand();
							// set final source language
							ImportOptions.LanguagePair localePair = new ImportOptions.LanguagePair(source);
							// The pair replaces any pair from an earlier run, so index 0, which
							// later steps read, holds the source just chosen.
							importOptions.getFinalLanguagePairs().clear();
							importOptions.getFinalLanguagePairs().add(localePair);
						}
					}
				}

				if (comp.getName().equals("trgLang"))
					{
					if (groups[1] != null)
						{
						// Without a chosen source there is no pair to complete, and runImport
						// reports the missing pair.
						if (groups[1].getSelection() != null && importOptions.getFinalLanguagePairs().size() > 0)
							{
							String target = groups[1].getSelection().getActionCommand();
							// set final target language
							importOptions.getFinalLanguagePairs().get(0).setTarget(target);
							// Copies the TUV count of the language whose name equals the target.
							// If several match, the last wins; if none matches, the count is not
							// set here.
							for (ImportOptions.Language locale : importOptions.getTuvLanguages())
								{
								if (locale.getName().equals(target))
									{
									importOptions.getFinalLanguagePairs().get(0).setCount(locale.getCount());
								}
							}
						}
					}
				}

				if (comp.getName().equals("user"))
					{
					// default initialization to avoid empty string
					importOptions.setFinalDefaultUser(custom.getText());
					if (groups[2] != null)
						{
						if (groups[2].getSelection() != null)
							{
							String user = groups[2].getSelection().getActionCommand();
							// The "custom textbox" proposal means the user typed a name into the
							// text field.
							if (user.equals("custom textbox"))
								{
								user = custom.getText();
							}
							importOptions.setFinalDefaultUser(user);
						}
					}
				}

				// Slots 5 to 8 hold attribute1 to attribute4.
				if (comp.getName().equals("attribute1"))
					{
					if (groups[5] != null)
						{
						if (groups[5].getSelection() != null)
							{
							String att1 = groups[5].getSelection().getActionCommand();
							final4AttributeNames.add(att1);
						}
					}
				}

				if (comp.getName().equals("attribute2"))
					{
					if (groups[6] != null)
						{
						if (groups[6].getSelection() != null)
							{
							String att2 = groups[6].getSelection().getActionCommand();
							final4AttributeNames.add(att2);
						}
					}
				}

				if (comp.getName().equals("attribute3"))
					{
					if (groups[7] != null)
						{
						if (groups[7].getSelection() != null)
							{
							String att3 = groups[7].getSelection().getActionCommand();
							final4AttributeNames.add(att3);
						}
					}
				}

				if (comp.getName().equals("attribute4"))
					{
					if (groups[8] != null)
						{
						if (groups[8].getSelection() != null)
							{
							String att4 = groups[8].getSelection().getActionCommand();
							final4AttributeNames.add(att4);
						}
					}
				}

				// Reads slot 0, the slot displayPossibleChoices uses for properties it does not
				// map.
				if (comp.getName().equals("segType"))
					{
					if (groups[0] != null)
						{
						if (groups[0].getSelection() != null)
							{
							String segmentationType = groups[0].getSelection().getActionCommand();
							importOptions.setFinalSegmentationType(segmentationType);
						}
					}
				}
			}
		}

		// The names are stored only when all four were chosen. With three, for example, the
		// earlier value in importOptions is left unchanged.
		if (final4AttributeNames.size() == 4)
			{
			importOptions.setFinal4AttributeNames(final4AttributeNames);
		}
	}

	/*
	 * Build the report after import
	 */
	public void buildImportReport(ImportOptions importOptions) {
		// The text is HTML so the label can break lines with br tags.
		StringBuffer sb = new StringBuffer("<html>Import result:<br>");
		int cptWarn = 0;
		int cptError = 0;
		int cptFatal = 0;

		for (String line : importOptions.getResultMessages())
			{
			// "warning" is tested before "fatalerror", so a line containing both counts as a
			// warning. Every other line starting with "***" counts as an error; the others are
			// the updater's summary.
			if (line.indexOf("warning") > -1)
				{
				cptWarn++;
			}
			else if (line.indexOf("fatalerror") > -1)
				{
				cptFatal++;
			}
			else if (line.startsWith("***"))
				{
				cptError++;
			}
			// Lines starting with "***" are only counted here; they appear in full in the detail
			// dialog.
			if (!line.startsWith("***"))
				{
				sb.append(line + "<br>");
			}
		}

		// The fatal count is not printed, but a non-zero value still opens the detail dialog.
		if (cptWarn + cptError + cptFatal > 0)
			{
			sb.append("TU with warning: " + cptWarn + "<br>");
			sb.append("TU skipped in error: " + cptError + "<br>");

			sb.append("See dialog beside for detailed messages");
			// Details in optional frame
			new CustomDialog(null, false, importOptions.getResultMessages());
		}
		else {
			// An extra blank line keeps the label's height steady when there is nothing to report.
			sb.append("<br>"); // do not change ui height
		}

		sb.append("</html>");

		lblStatusBar.setText("");
		interactivePanel.removeAll();
		lblInfo.setText(sb.toString());
		interactivePanel.add(lblInfo);
		getContentPane().validate();
		getContentPane().repaint();
	}

	/**
	 * Renders the analysis result as a six-column HTML table in lblInfo. It opens the detail
	 * dialog whenever there are result messages. Empty names and values become non-breaking spaces
	 * so every cell keeps its border.
	 */
	public void buildAnalysisReport(ImportOptions importOptions, ImportConfiguration importConfiguration) {
		StringBuffer summary = new StringBuffer();
		summary.append("<html><body><table border=1>");

		summary.append("<tr><td>File</td><td colspan=5>" + importConfiguration.getInputFile().getAbsolutePath() + "</td></tr>");
		summary.append("<tr><td>TMX version</td><td colspan=5>" + importOptions.getVersion() + "</td></tr>");
		// With no messages, a blank row takes the place of the summary and no dialog opens.
		if (importOptions.getResultMessages().size() == 0)
			{
			summary.append("<tr><td colspan=6>&nbsp;</td></tr>");
		}
		else {
			StringBuffer sb = new StringBuffer();
			int cptWarn = 0;
			int cptError = 0;
			int cptFatal = 0;

			for (String line : importOptions.getResultMessages())
				{
				// Unlike the import report, every line that is neither a warning nor a fatalerror
				// counts as an error here, whether or not it starts with "***".
				if (line.indexOf("warning") > -1)
					{
					cptWarn++;
				}
				else if (line.indexOf("fatalerror") > -1)
					{
					cptFatal++;
				}
				else {
					cptError++;
				}
			}

			if (cptWarn + cptError + cptFatal > 0)
				{
				sb.append("Analysis contains " + cptWarn + " warnings, ");
				sb.append(cptError + " error, ");
				sb.append(cptFatal + " fatal error. See dialog beside");

				summary.append("<tr><td colspan=6>" + sb.toString() + "</td></tr>");
			}
			// Details in optional frame
			new CustomDialog(null, false, importOptions.getResultMessages());
		}

		String hSourceLang = importOptions.getDeclaredSourceLanguage();
		// A missing declared source language is shown as a blank cell.
		if (hSourceLang == null)
			{
			hSourceLang = "&nbsp;";
		}
		else {
			hSourceLang = hSourceLang.toLowerCase(Locale.ROOT);
		}
		summary.append("<tr><td>Declared source locale</td><td colspan=5>" + hSourceLang.toUpperCase(Locale.ROOT) + "</td></tr>");
		if (importOptions.getTuSrcLanguages().size() > 0)
			{
			// SRCLANG attribute provided in TU
			summary.append("<tr><td>Source locales in Tu</td><td>name</td><td colspan=4>count</td></tr>");
			for (ImportOptions.SrcLanguage srcLocale : importOptions.getTuSrcLanguages())
				{
				String srcLang = srcLocale.getName().toUpperCase(Locale.ROOT);
				// A TU with no source language is counted under an empty name, shown blank.
				if (srcLocale.getName().equals(""))
					{
					srcLang = "&nbsp;";
				}
				summary.append("<tr><td>&nbsp;</td><td>" + srcLang + "</td><td colspan=4>" + srcLocale.getCount() + "</td></tr>");
			}
		}

		// TUV available
		summary.append("<tr><td>Locales in Tuv</td><td>name</td><td colspan=4>count</td></tr>");
		for (ImportOptions.Language locale : importOptions.getTuvLanguages())
			{
			String slocale = locale.getName().toUpperCase(Locale.ROOT);
			if (locale.getName().equals(""))
				{
				slocale = "&nbsp;";
			}
			summary.append("<tr><td>&nbsp;</td><td>" + slocale + "</td><td  colspan=4>" + locale.getCount() + "</td></tr>");
		}

		summary.append("<tr><td colspan=6>&nbsp;</td></tr>");
		summary.append("<tr><td>Total TUs</td><td colspan=5>" + importOptions.getTuCount() + "</td></tr>");
		summary.append("<tr><td>Total TUVs</td><td colspan=5>" + importOptions.getTuvCount() + "</td></tr>");

		DecimalFormat twoPlaces = new DecimalFormat("0.00");
		// The division is in floating point, so zero TUs raises no exception; for example, 1200
		// TUVs over 500 TUs shows 2.40.
		String ratio = twoPlaces.format(importOptions.getTuvCount() / (double) importOptions.getTuCount());
		summary.append("<tr><td>TUV/TU ratio</td><td colspan=5>" + ratio + "</td></tr>");

		summary.append("<tr><td colspan=6>&nbsp;</td></tr>");

		String declaredEncoding = importOptions.getDeclaredEncoding();
		// These values are trimmed without a null check, so the options must return non-null
		// strings for all six fields.
		if (declaredEncoding.trim().equals(""))
			{
			declaredEncoding = "&nbsp;";
		}
		summary.append("<tr><td>Declared Encodings</td><td colspan=5>" + declaredEncoding + "</td></tr>");

		String realEncoding = importOptions.getEncoding();
		if (realEncoding.trim().equals(""))
			{
			realEncoding = "&nbsp;";
		}
		summary.append("<tr><td>Real Encodings</td><td colspan=5>" + realEncoding + "</td></tr>");

		String tools = importOptions.getTools();
		if (tools.trim().equals(""))
			{
			tools = "&nbsp;";
		}
		summary.append("<tr><td>Tools</td><td colspan=5>" + tools + "</td></tr>");

		String dataTypes = importOptions.getTypeOfData();
		if (dataTypes.trim().equals(""))
			{
			dataTypes = "&nbsp;";
		}
		summary.append("<tr><td>Types of data</td><td colspan=5>" + dataTypes + "</td></tr>");

		String segTypes = importOptions.getKindOfSegmentation();
		if (segTypes.trim().equals(""))
			{
			segTypes = "&nbsp;";
		}
		summary.append("<tr><td>Kind of segmentation</td><td colspan=5>" + segTypes + "</td></tr>");

		String otmfs = importOptions.getOriginalTmFormat();
		if (otmfs.trim().equals(""))
			{
			otmfs = "&nbsp;";
		}
		summary.append("<tr><td>Original Tm format</td><td colspan=5>" + otmfs + "</td></tr>");

		summary.append("<tr><td colspan=6>&nbsp;</td></tr>");

		// One row per user: TU, TUV, creation and modification counts.
		summary.append("<tr><td>Users</td><td>name</td><td>tu count</td><td>tuv count</td><td>creation count</td><td>modif count</td></tr>");
		for (ImportOptions.User user : importOptions.getUsers())
			{
			String suser = user.getName();
			if (user.getName().equals(""))
				{
				suser = "&nbsp;";
			}
			summary.append("<tr><td>&nbsp;</td><td>" + suser + "</td><td>" + user.getTuCount() + "</td><td>" + user.getTuvCount() + "</td><td>" + user.getCreationCount() + "</td><td>" + user.getModificationCount() + "</td></tr>");
		}

		summary.append("<tr><td colspan=6>&nbsp;</td></tr>");

		summary.append("<tr><td>Attributes</td><td>name</td><td colspan=4>Count</td></tr>");
		// Attribute rows show only each attribute's TU count.
		for (ImportOptions.Attribute attribute : importOptions.getAttributes())
			{
			String prop = attribute.getName();
			if (attribute.getName().equals(""))
				{
				prop = "&nbsp;";
			}
			summary.append("<tr><td>&nbsp;</td><td>" + prop + "</td><td colspan=4>" + attribute.getTuCount() + "</td></tr>");
		}

		summary.append("</table></body></html>");

		lblStatusBar.setText("");
		interactivePanel.removeAll();
		lblInfo.setText(summary.toString());
		interactivePanel.add(lblInfo);
		getContentPane().validate();
		getContentPane().repaint();
	}

	/**
	 * Matches ".tmx" in any letter case, and accepts directories so the user can navigate.
	 */
	private class TMXfilter extends FileFilter
	{
		public boolean accept(File f)
			{
			return f.isDirectory() || f.getName().toLowerCase(Locale.ROOT).endsWith(".tmx");
		}

		public String getDescription()
			{
			return "TMX files";
		}
	}

	/**
	 * Matches ".txt" in any letter case, and accepts directories.
	 */
	private class TXTfilter extends FileFilter
	{
		public boolean accept(File f)
			{
			return f.isDirectory() || f.getName().toLowerCase(Locale.ROOT).endsWith(".txt");
		}

		public String getDescription()
			{
			return "TXT files";
		}
	}

	/**
	 * Opened by both reports with no owner and not modal, so it stays beside the main window while
	 * the user keeps working.
	 */
	private class CustomDialog extends JDialog
	{

		private static final long	serialVersionUID	= 1L;
		private JList<String>		jlist;
		private List<String>		messages;

		public CustomDialog(JFrame frame, boolean modal, List<String> resultMessages) {
            // A null frame gives the dialog no owner window.
            super(frame, modal);

            // Holds the caller's list itself, without copying it.
            this.messages = resultMessages;

            // Components must be added before pack so the dialog is sized to fit them.
            initComponents();

            pack();
            setVisible(true);
        }

        private void initComponents() {
        	DefaultListModel<String> model = new DefaultListModel<String>();
        	// Only preallocates room; lists longer than 1000 entries still work.
        	model.ensureCapacity(1000);
        	for (int i = 0; i < messages.size(); i++)
				{
				model.addElement(messages.get(i));
			}
        	jlist = new JList<String>(model);
        	// 25 visible rows of 12 px give a list about 300 px tall and 500 px wide, with a
        	// scroll bar for longer lists.
        	jlist.setVisibleRowCount(25);
        	jlist.setFixedCellHeight(12);
        	jlist.setFixedCellWidth(500);

        	final JScrollPane scrollPane2 = new JScrollPane(jlist);
        	add(scrollPane2, BorderLayout.CENTER);
        }

	}
}
