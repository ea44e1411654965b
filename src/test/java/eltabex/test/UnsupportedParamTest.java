/*
 * A standalone tool run from main, not a JUnit test. It walks a directory tree and parses every
 * file whose name ends in "fds" into its own new model. It writes each file's warnings, or the
 * error that stopped parsing, to a first log. It then writes a second log listing each distinct
 * warning text with the number of times it occurred, highest count first. The static block
 * constructs the application before any parsing starts.
 */
package eltabex.test;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.io.IOUtil;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseWarning;

public class UnsupportedParamTest {

    static {
        // construct the application before any file is parsed
        new EltaBex(false);
    }

    public UnsupportedParamTest(File dir) throws IOException, FDSParseException, URISyntaxException {

        // Maps warning text to its number of occurrences across all files; the map is raw, so
        // reads need the Integer casts.
        final Map warningMap = new HashMap();
        // Negating the comparison sorts by descending count, e.g. counts 7 and 3 give a negative
        // result for the 7.
        Comparator warningComparator = new Comparator<String>() {
            @Override
            public int compare(String warn1, String warn2) {
                return -Double.compare((Integer) warningMap.get(warn1), (Integer) warningMap.get(warn2));
            }
        };

        PrintWriter pw = new PrintWriter(new File("D:\\Docs\\validation_log.txt"));

        // getAllFiles always builds an ArrayList, so this cast holds.
        ArrayList<File> files = (ArrayList<File>) getAllFiles(dir);

        FDSFileFilter ff = new FDSFileFilter();

        for (File f : files) {

            // Only the name suffix is checked, without regard to case, so directories were already
            // expanded and any other file is skipped.
            if (!ff.accept(f)) {
                continue;
            }

            pw.printf("%nParsing %s%n", f.getName());

            Collection<FDSParseWarning> warnings = null;
            // Catching Throwable logs the failure and moves on, so one unreadable file does not
            // end the run.
            try {
                warnings = (Collection<FDSParseWarning>) readFDS5File(f.getAbsolutePath());
            } catch (Throwable e) {
                pw.printf("   Error parsing file.%n   %s%n   %s%n", e.getClass().getSimpleName(), e.getMessage());
                continue;
            }

            for (FDSParseWarning warning : warnings) {
                // Warning info is read by index: 0 is the warning text, 2 the line, 1 the action
                // taken, 3 the record text.
                pw.printf("   Warning: %s   Line: %s   Action Taken: %s   Record Text: %s%n", warning.getWarningInfo(0), warning.getWarningInfo(2), warning.getWarningInfo(1), warning.getWarningInfo(3));
                String warnText = warning.getWarningInfo(0).toString();
                // First occurrence starts the count at 1, and later ones increment it.
                if (!warningMap.containsKey(warnText)) {
                    warningMap.put(warnText, 1);
                } else {
                    warningMap.put(warnText, ((Integer) warningMap.get(warnText)) + 1);
                }
            }
        }
        pw.close();
        // The first log is closed before this second writer opens, so its buffered output is
        // flushed first.
        pw = new PrintWriter(new File("C:\\Users\\someuser\\Documents\\fds-smv-read-only\\mapped_verification_log.txt"));
        List<String> labelList = new ArrayList<>(warningMap.keySet());
        // Collections.sort is stable, so warnings with equal counts keep the map's key order.
        Collections.sort(labelList, warningComparator);
        for (String warnText : labelList) {
            pw.printf("%d\t    %s%n", warningMap.get(warnText), warnText);
        }
        pw.close();
    }

    /**
     * Depth-first recursion that returns only regular files, with each subdirectory's files placed
     * where that directory was listed.
     */
    public List getAllFiles(File dir) {
        List<File> retval = new ArrayList<>();

        File[] files = IOUtil.listFiles(dir).toArray(new File[0]);
        for (File f : files) {
            if (f.isDirectory()) {
                retval.addAll(getAllFiles(f));
            } else {
                retval.add(f);
            }
        }

        return retval;
    }

    public class FDSFileFilter implements FileFilter {

        @Override
        public boolean accept(File f) {
            // Matches any name ending in those three letters, such as "case.FDS", and does not
            // require a dot.
            if (f.getName().toLowerCase().endsWith("fds")) {
                return true;
            }

            return false;
        }

    }
    
    /**
     * A new model for each file keeps one file's parsed objects and warnings apart from the next
     * file's.
     */
    public Collection<FDSParseWarning> readFDS5File(String path) throws IOException, FDSParseException {
		// parse the file into a fresh model and collect its warnings
		PyroMod pyMod = new PyroMod(true);
		return FDS.newParser(6).parseFile(path, pyMod).warningReport.getWarnings();
	}

    public static void main(String[] args) {
        try {
            new UnsupportedParamTest(new File("D:\\Docs\\FDS Repo\\Validation"));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // The exit status is 0 even after a failure, because the exception is only printed.
        System.exit(0);
    }
}
