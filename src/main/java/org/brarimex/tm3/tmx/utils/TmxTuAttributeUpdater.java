/*
 * Command-line tool that changes TU and TUV attributes in one or more TMX files, writing the
 * results into an output folder. main2 gathers every option into one AttributeOption and checks
 * single values as they arrive. It then expands the arguments into a list of .tmx files, requires
 * an existing output folder, and lets validateOptionAndSetValue check the options as a whole.
 * process then hands each file, the folder and the same options to a fresh TmxReader. Parse and
 * I/O errors in one file are reported and the run goes on; UserAbortException ends it with exit
 * code 2.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.tmx.utils.attributes.AttributeOption;
import org.brarimex.tm3.tmx.utils.attributes.Messages;
import org.brarimex.tm3.tmx.utils.attributes.TmxReader;
import org.xml.sax.SAXException;

public class TmxTuAttributeUpdater {

  /**
   * Extension filter handed to DirectoryUtils.enumerateFiles when the file arguments are expanded.
   */
  public static final String[] SUPPORTED_EXTENSIONS = new String[] { "tmx" };

  /**
   * Accepted -a values, all lowercase; user input is lowercased before the lookup, so "ADD" and
   * "add" are equivalent.
   */
  private static final Set<String> SUPPORTED_ACTIONS =
    new HashSet<String>(Arrays.asList("remove",
                                      "add",
                                      "replace",
                                      "move",
                                      "context"));

  public static void main(String[] argv) {
    System.exit(main2(argv));
  }

  public static int main2(String[] argv) {

    try {
      // show usage
      Arguments getopt = new Arguments();
      // One instance collects every option and is shared by all files processed in this run.
      AttributeOption attributeOption = new AttributeOption();
      // Left empty when -o is absent, which fails the folder check below.
      String outputFolder = "";
      getopt.setUsage(new String[] {
        "Usage: TmxTuAttributeUpdater -a [action] options.. -o [outputFolder] file.tmx [files...]",
        "",
        "Update attributes of TMX files.",
        "There are several actions:",
        "-- [remove] Remove existing attributes from TU and TUV",
        "-- [add]: Insert new attribute(s)",
        "-- [replace] Replace existing attribute with a different attribute name",
        "-- [move] Move attributes from Tuv to Tu",
        "-- [context] Generate and insert previous and next checksum attributes",
        "User could only select one action at one time",
        "",
        "Options:",
        "-a: actions: available options are: [remove, add, replace, move]. It is case insensitive.",
        "-F: [add] action only: attributeFile, a csv file contains list of new attribute to be added. Ex: key,value.",
        "",
        "-X: [move] action only: locale, certain Tuv with this locale the same as xml:lang that needs to move props to TU.",
        "",
        "-A: [remove] action only: name of attribute to be removed. If it is [*], all attributes will be removed.",
        "-L: [remove] action only: location of attributes to be removed. Options: [tu] or [tuv].",
        "",
        "-O: [replace] action only: origin attribute name to be replace with.",
        "-N: [replace] action only: new attribute name to be replace with.",
        "",
        "-o: output Folder", "-h: show this help.", "" });
      getopt.parseArgumentTokens(argv, new char[] { 'a', 'F', 'X', 'A', 'L', 'O', 'N', 'o' });

      // parse the command line options
      int c;
      while ((c = getopt.getArguments()) != -1) {
        switch (c) {
        case 'a':
          // Unlisted actions are rejected immediately with the message from Messages, usage and
          // exit code -1.
          String temp = getopt.getStringParameter().toLowerCase();
          if (!SUPPORTED_ACTIONS.contains(temp)) {
            System.err
                  .println(String.format(Messages.getString("TmxTuAttributeUpdater.7"), temp));
            getopt.printUsage();
            return -1;
          }
          attributeOption.setAction(temp);
          break;
        case 'F':
          temp = getopt.getStringParameter();
          // The attribute file only has to exist at this point; its contents are read later.
          if (!new File(temp).exists()) {
            System.err
                  .println(String.format(Messages.getString("TmxTuAttributeUpdater.8"), temp));
            getopt.printUsage();
            return -1;
          }
          attributeOption.setAttributeFilePath(temp);
          break;
        case 'X':
          temp = getopt.getStringParameter();
          // A locale is rejected when Locale.checkLocale returns false.
          if (!Locale.checkLocale(temp)) {
            System.err
                  .println(String.format(Messages.getString("TmxTuAttributeUpdater.9"), temp));
            getopt.printUsage();
            return -1;
          }
          attributeOption.setLocale(temp);
          break;
        // No check is made on the attribute name here.
        case 'A':
          temp = getopt.getStringParameter();
          attributeOption.setRemovedAttributeName(temp);
          break;
        case 'L':
          temp = getopt.getStringParameter();
          // Accepts "tu" or "tuv" in any letter case and stores the value as typed.
          if (!temp.equalsIgnoreCase("tu")
              && !temp.equalsIgnoreCase("tuv")) {
            System.err
                  .println(String.format(Messages.getString("TmxTuAttributeUpdater.10"), temp));
            getopt.printUsage();
            return -1;
          }
          attributeOption.setRemovedAttributeLocation(temp);
          break;
        case 'O':
          temp = getopt.getStringParameter();
          attributeOption.setUpdatedOldAttributeName(temp);
          break;
        case 'N':
          temp = getopt.getStringParameter();
          attributeOption.setUpdatedNewAttributeName(temp);
          break;
        case 'o':
          outputFolder = getopt.getStringParameter();
          break;
        // -h prints usage and exits -1, the same as an unknown option.
        case 'h':
          getopt.printUsage();
          return -1;
        default:
          if (c != 'h') {
            System.err.println("Unrecognized option -" + (char) c + ".\n");
          }
          getopt.printUsage();
          return -1;
        }
      }

      // check that we have the required arguments
      List<String> fileNames = getopt.getAllFiles();
      // Arguments are expanded through DirectoryUtils with the tmx filter, and an empty result
      // ends the run with exit code 1.
      fileNames = DirectoryUtils.enumerateFiles(fileNames, SUPPORTED_EXTENSIONS);
      if (fileNames.size() == 0) {
        System.err.println(Messages.getString("TmxTuAttributeUpdater.5"));
        getopt.printUsage();
        return 1;
      }

      // The output folder must be given and must already exist; it is not created.
      if (StringUtils.isEmpty(outputFolder) || !new File(outputFolder).exists()) {
        System.err.println(Messages.getString("TmxTuAttributeUpdater.15"));
        getopt.printUsage();
        return 1;
      }

      // Checks the options as a whole, such as which options the chosen action needs, before any
      // file is touched.
      if (!attributeOption.validateOptionAndSetValue()) {
        getopt.printUsage();
        return 1;
      }

      System.err.println(String.format(Messages.getString("TmxTuAttributeUpdater.6"),
                                       fileNames.size()));
      // update the attributes of each TMX file

      TmxTuAttributeUpdater updater = new TmxTuAttributeUpdater();
      // Files are processed in list order, and an unchecked exception stops the remaining files.
      for (String fileName : fileNames) {
        updater.process(fileName, outputFolder, attributeOption);
      }
    } catch (UserAbortException ex) {
      // A user abort maps to exit code 2; any other Throwable prints a stack trace and gives 1,
      // and a completed loop prints Done and gives 0.
      System.err.println("Aborted");
      return 2;
    } catch (Throwable ex) {
      ex.printStackTrace();
      return 1;
    }

    System.err.println("Done");
    return 0;
  }

  /**
   * Catches only IOException, SAXException and DocumentException, reports them with the bare file
   * name from FilenameUtils.getName, and returns normally so main2 continues with the next file.
   */
  private void process(String tmxFilePath, String outputFolder, AttributeOption attributeOption) {
    System.err.println(String.format(Messages.getString("TmxTuAttributeUpdater.0"), tmxFilePath));

    try {
      // A new reader per file, configured with folder and options before readFile starts.
      TmxReader reader = new TmxReader();
      reader.setOutputFolder(outputFolder);
      reader.setAttributeOption(attributeOption);

      reader.readFile(tmxFilePath);
    } catch (IOException | SAXException | DocumentException ex) {
      String fileName = FilenameUtils.getName(tmxFilePath);
      System.err.println(String.format(Messages.getString("TmxTuAttributeUpdater.3"),
                                       fileName,
                                       ex.getMessage()));
    }
  }
}
