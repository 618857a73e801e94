package org.brarimex.foundation3.io.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class DirectoryUtils
{

    /**
     * Wraps the single path in a list; the search is recursive.
     */
    public static List<String> enumerateFiles (String directory, String[] extensions)
    {
        ArrayList<String> temp = new ArrayList<String>();
        temp.add(directory);
        return enumerateFiles(temp, extensions);
    }

    /**
     * Generates a list of files from the given list. The paths within the filesOrDirectories may be directories,
     * which are searched recursively, or files, which are kept if their names match the extensions.
     * 
     * @param filesOrDirectories
     *            List of files or directories which can contain files
     * @param extensions
     *            The extensions used to filter the files
     * @return List of the matching file paths.
     */
    public static List<String> enumerateFiles (List<String> filesOrDirectories, String[] extensions)
    {
        return enumerateFiles(filesOrDirectories, extensions, true);
    }

    /**
     * Paths that do not exist are skipped without notice. Files found in a directory are added as
     * File.getPath(); plain files keep the string as given. Output follows input order, and
     * overlapping inputs give duplicates.
     */
    public static List<String> enumerateFiles (List<String> filesOrDirectories, String[] extensions, boolean recursive)
    {
        ArrayList<String> result = new ArrayList<String>();
        Collection files;
        String name;
        int max = filesOrDirectories.size();

        for (int i = 0; i < max; i++)
        {
            name = filesOrDirectories.get(i);
            File file = new File(name);
            if (file.exists())
            {
                if (file.isDirectory())
                {
                    // if no extensions or only an empty extension then pass in null
                    if ((extensions == null) || ((extensions.length == 1) && extensions[0].length() == 0))
                    {
                        // Null selects TrueFileFilter, so every file is listed.
                        files = listFiles(file, null, recursive);
                    }
                    else
                    {
                        files = listFiles(file, extensions, recursive);
                    }
                    for (Iterator it = files.iterator(); it.hasNext();)
                    {
                        file = (File) it.next();
                        name = file.getPath();
                        result.add(name);
                    }
                }
                else
                {
                    // A "." is added here as in the directory search, so extension "txt" needs
                    // ".txt"; an extension given as ".txt" is taken as it is.
                    if (fileNameMatches(name, extensions))
                    {
                        result.add(name);
                    }
                }
            }
        }

        return result;
    }

    private static boolean fileNameMatches (String fileName, String extensions[])
    {
        // no extensions or only an empty extension means every file matches
        if ((extensions == null) || ((extensions.length == 1) && extensions[0].length() == 0))
        {
            return true;
        }
        int max = extensions.length;
        for (int i = 0; i < max; i++)
        {
            // Locale.US keeps lowercasing independent of the default locale, such as the Turkish
            // dotted and dotless i.
            String suffix = extensions[i].startsWith(".") ? extensions[i] : "." + extensions[i];
            if (fileName.toLowerCase(Locale.US).endsWith(suffix.toLowerCase(Locale.US)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses org.apache.commons.io.FileUtils.listFiles() to get the list of files that match the extensions. This method
     * adds "." to the beginning of each extension and makes the match case insensitive.
     * 
     * @param directory
     */
    private static Collection listFiles (File directory, String[] extensions, boolean recursive)
    {
        IOFileFilter filter;
        if (extensions == null)
        {
            filter = TrueFileFilter.INSTANCE;
        }
        else
        {
            String[] suffixes = DirectoryUtils.toSuffixes(extensions);
            filter = new SuffixFileFilter(suffixes, IOCase.INSENSITIVE);
        }

        // The third filter picks the subdirectories to descend into: TrueFileFilter walks all of
        // them, FalseFileFilter stays in this directory. Only files are returned.
        return org.apache.commons.io.FileUtils.listFiles(directory, filter, recursive ? TrueFileFilter.INSTANCE : FalseFileFilter.INSTANCE);
    }

    /**
     * Given values like "doc", "rtf" and "txt" create &gt; ".doc", ".rtf", ".txt"
     * 
     * @param extensions
     *            list of extensions, with no "." included.
     */
    private static String[] toSuffixes (String[] extensions)
    {
        // prepend the . on each element.
        String[] suffixes = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++)
        {
            // "doc" becomes ".doc"; an extension that already starts with "." becomes "..doc".
            suffixes[i] = "." + extensions[i]; //$NON-NLS-1$
        }
        return suffixes;
    }

    public static List<String> enumerateDirectories (List<String> filesOrDirectories)
    {
        ArrayList<String> result = new ArrayList<String>();
        File file;
        for (String name : filesOrDirectories)
        {
            file = new File(name);
            // Only existing directories are kept, as the strings given and in input order.
            if ((file.exists()) && (file.isDirectory()))
            {
                result.add(name);
            }
        }
        return result;
    }
}
