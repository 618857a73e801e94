/*
 * Drives the real ImportUI window: it finds components by walking the Swing tree, clicks them on
 * the event thread, and polls with waitFor for results that background work writes into lblInfo
 * and interactiveCmdPanel. Analysis opens a file chooser that the helpers fill in, and Import then
 * converts the chosen file. The tests are skipped without a display, and every window is disposed
 * after each test. Output goes to ./target or the temp folder, so the tests delete their outputs
 * themselves.
 */
package org.brarimex.tm3.tmx.importexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.brarimex.tm3.tmx.TmxFiles;
import org.brarimex.tm3.tmx.utils.TmxTuCounter;
import org.brarimex.tm3.wf.common.TU;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The screen opens as its main opens it, and its Analysis/Import buttons convert a TMX to Wordfast and back. */
class ImportUITest
{
    @TempDir
    File dir;

    @AfterEach
    void close() throws Exception
    {
        // Disposing every window, including dialogs left open by a failed test, runs on the event
        // thread and waits until it is done.
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void opensAndConvertsTmxToWf() throws Exception
    {
        // Skips rather than fails where no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // invokeAndWait makes sure the frame exists before the lookup on the next line.
        SwingUtilities.invokeAndWait(() -> ImportUI.main(new String[0]));
        // getFrames also returns frames disposed by earlier tests, so only a showing ImportUI is
        // taken.
        ImportUI ui = (ImportUI) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof ImportUI && f.isShowing()).findAny().get();
        assertEquals("TMX <> WF converter", ui.getTitle());
        // find returns the first combo box in depth-first order, which must be the mode selector.
        JComboBox<?> mode = (JComboBox<?>) find(ui, c -> c instanceof JComboBox);
        assertEquals("TMX to WF", mode.getSelectedItem());
        for (String label : new String[] { "Cancel", "Analysis", "Test", "Import" })
            assertTrue(button(ui, label).isShowing(), label);

        // nanoTime keeps the names unique, because the output may land in ./target, which the temp
        // folder does not clean.
        String name = "importui-" + System.nanoTime();
        File tmx = new File(TmxFiles.write(dir.toPath().resolve(name + ".tmx"), "memoQ",
                TmxFiles.tu("Hello", "Hallo", "de-DE"), TmxFiles.tu("Bye", "Tschuess", "de-DE")));
        // the screen writes into ./target when it exists, else beside the input
        File out = new File("target").exists() ? new File("target", name + ".txt") : new File(dir, name + ".txt");
        // The converted-back TMX is expected beside the .txt, with the same base name.
        File back = new File(out.getParent(), name + ".tmx");
        try
        {
            analyse(ui, tmx);
            // The loop that follows clicks Import at most three times, stopping once the choice
            // panel is empty.
            waitFor(() -> ui.interactiveCmdPanel.getComponentCount() > 0); // the analysis put up its choices
            // the header's source and the two locales leave no language to ask
            assertNull(find(ui.interactiveCmdPanel, c -> "srcLang".equals(c.getName()) || "trgLang".equals(c.getName())));
            // Import asks to confirm first, then empties the choices and runs
            for (int i = 0; i < 3 && ui.interactiveCmdPanel.getComponentCount() > 0; i++)
                SwingUtilities.invokeAndWait(button(ui, "Import")::doClick);
            // waitFor has no limit of its own; the 60-second @Timeout ends a run that never
            // reports a result.
            waitFor(() -> ui.lblInfo.getText().contains("Import result"));
            // A mention of skipped units in the result would mean a unit was dropped.
            assertFalse(ui.lblInfo.getText().contains("skipped"), ui.lblInfo.getText());
            List<String> wf = Files.readAllLines(out.toPath(), StandardCharsets.UTF_16LE);
            // One header line plus one line for each of the two units.
            assertEquals(3, wf.size());
            // The header's en-US comes back in the upper-case form EN-US.
            assertEquals("EN-US", new TU(wf.get(1)).getSourceLocale());
            assertEquals("Hallo", new TU(wf.get(1)).getTarget());

            // and back: Import asks for the segmentation type ("Undefined" chosen), Import runs
            SwingUtilities.invokeAndWait(() -> mode.setSelectedItem("WF to TMX"));
            analyse(ui, out);
            // Total TUs appears once the Wordfast file has been analysed.
            waitFor(() -> ui.lblInfo.getText().contains("Total TUs"));
            SwingUtilities.invokeAndWait(button(ui, "Import")::doClick);
            SwingUtilities.invokeAndWait(button(ui, "Import")::doClick);
            waitFor(() -> ui.lblInfo.getText().contains("Import result"));
            // Both units must survive the round trip into the TMX.
            assertEquals(2, new TmxTuCounter().countTmx(back.getPath()));
        }
        finally
        {
            // The outputs are deleted explicitly because ./target is not removed with the temp
            // folder.
            out.delete();
            back.delete();
        }
    }

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void asksForAMissingTargetThenTakesTheSourceChosenLast() throws Exception
    {
        // Skips without a display, as in the first test.
        assumeFalse(GraphicsEnvironment.isHeadless());
        String name = "importui-" + System.nanoTime();
        ImportUI ui = openAskingForLanguages(name);
        // Only a source is picked, so Test has no target to use.
        choose(ui, "srcLang", "DE-DE");
        // test returns the dialog that Test opens.
        JDialog dialog = test(ui);
        JOptionPane pane = (JOptionPane) find(dialog, c -> c instanceof JOptionPane);
        assertNotNull(pane);
        assertEquals("no target language", pane.getMessage());
        // Closing the message dialog lets the next clicks reach the main window.
        SwingUtilities.invokeAndWait(dialog::dispose);

        // the source is chosen again, with a target this time
        choose(ui, "srcLang", "EN-US");
        // Choosing EN-US after DE-DE must make EN-US the source, as the check of the unit below
        // shows.
        choose(ui, "trgLang", "DE-DE");
        File out = new File("target").exists() ? new File("target", name + ".txt") : new File(dir, name + ".txt");
        try
        {
            // Same up-to-three Import clicks as in the first test.
            for (int i = 0; i < 3 && ui.interactiveCmdPanel.getComponentCount() > 0; i++)
                SwingUtilities.invokeAndWait(button(ui, "Import")::doClick);
            waitFor(() -> ui.lblInfo.getText().contains("Import result"));
            List<String> wf = Files.readAllLines(out.toPath(), StandardCharsets.UTF_16LE);
            // The source locale is EN-US, the one chosen last, not the earlier DE-DE.
            assertEquals("EN-US", new TU(wf.get(1)).getSourceLocale());
            assertEquals("Hallo", new TU(wf.get(1)).getTarget());
        }
        finally
        {
            // Deleted explicitly, as it may lie in ./target.
            out.delete();
        }
    }

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void saysNoLanguagePairWhenOnlyATargetIsChosen() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        ImportUI ui = openAskingForLanguages("importui-" + System.nanoTime());
        // With only a target chosen, Test must report that no language pair exists.
        choose(ui, "trgLang", "DE-DE");
        assertEquals("No language pair", ((JOptionPane) find(test(ui), c -> c instanceof JOptionPane)).getMessage());
    }

    /** Opens the screen and analyses a TMX whose declared source no tuv has, which leaves source and target to the user. */
    private ImportUI openAskingForLanguages(String name) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> ImportUI.main(new String[0]));
        ImportUI ui = (ImportUI) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof ImportUI && f.isShowing()).findAny().get();
        Path tmx = dir.toPath().resolve(name + ".tmx");
        TmxFiles.write(tmx, "memoQ", TmxFiles.tu("Hello", "Hallo", "de-DE"));
        // The header's srclang is changed to fr-FR, which no tuv uses, so the screen cannot take
        // the languages from the file.
        Files.writeString(tmx, Files.readString(tmx).replace("srclang=\"en-US\"", "srclang=\"fr-FR\""));
        analyse(ui, tmx.toFile());
        // The trgLang question shows that the analysis has finished and is waiting for the user.
        waitFor(() -> find(ui.interactiveCmdPanel, c -> "trgLang".equals(c.getName())) != null);
        // Closes any dialog the analysis opened, so that test() later finds only the one Test
        // opens.
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) if (w instanceof JDialog) w.dispose(); });
        return ui;
    }

    /** Clicks Test and returns the dialog it shows. */
    private static JDialog test(ImportUI ui) throws Exception
    {
        // invokeLater, because Test opens a modal dialog, and showing it would block an
        // invokeAndWait call until the dialog closes.
        SwingUtilities.invokeLater(button(ui, "Test")::doClick);
        // A one-element array holds the dialog, because the lambda cannot assign to a local
        // variable.
        JDialog[] dialog = new JDialog[1];
        // The null check always passes; it is there only to store the window in dialog[0] as a
        // side effect of the match.
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JDialog && (dialog[0] = (JDialog) w) != null));
        return dialog[0];
    }

    private static void choose(ImportUI ui, String question, String answer) throws Exception
    {
        // A missing question or answer leaves null here, and the next find then throws a
        // NullPointerException.
        Container panel = (Container) find(ui.interactiveCmdPanel, c -> question.equals(c.getName()));
        // The radio button is matched by its text and clicked on the event thread.
        SwingUtilities.invokeAndWait(((AbstractButton) find(panel, c -> c instanceof JRadioButton && answer.equals(((JRadioButton) c).getText())))::doClick);
    }

    /** Clicks Analysis and picks the file in its chooser. */
    private static void analyse(ImportUI ui, File file) throws Exception
    {
        // invokeLater for the same reason as in test(): the file chooser is modal.
        SwingUtilities.invokeLater(button(ui, "Analysis")::doClick);
        JFileChooser[] chooser = new JFileChooser[1];
        waitFor(() -> {
            // Searches every showing window for a JFileChooser and keeps the first one found in
            // chooser[0].
            for (Window w : Window.getWindows())
                if (w.isShowing() && (chooser[0] = (JFileChooser) find(w, c -> c instanceof JFileChooser)) != null)
                    return true;
            return false;
        });
        // Selecting the file and approving it on the event thread closes the chooser as if OK had
        // been pressed.
        SwingUtilities.invokeAndWait(() -> { chooser[0].setSelectedFile(file); chooser[0].approveSelection(); });
    }

    private static AbstractButton button(Container c, String text)
    {
        // Matches any button type by its exact text and returns null when none matches.
        return (AbstractButton) find(c, b -> b instanceof AbstractButton && text.equals(((AbstractButton) b).getText()));
    }

    private static Component find(Container c, Predicate<Component> p)
    {
        // Depth-first, in component order; each child is tested before its own children, and the
        // container passed in is never tested itself.
        for (Component k : c.getComponents())
        {
            if (p.test(k))
                return k;
            Component f = k instanceof Container ? find((Container) k, p) : null;
            if (f != null)
                return f;
        }
        // Null when nothing in the tree matches.
        return null;
    }

    private static void waitFor(BooleanSupplier p) throws InterruptedException
    {
        // Polls every 100 ms with no limit of its own; the tests' @Timeout ends a wait that never
        // succeeds.
        while (!p.getAsBoolean())
            Thread.sleep(100);
    }
}
