/*
 * Walks a folder tree and mirrors it under an output folder; each file whose path ends in PSM, in
 * any letter case, is copied there, opened into a fresh PyroMod and, if that works, rendered to an
 * .fds6 file beside the copy. main empties the output folder, creates the Logger that every other
 * method writes through via the static LOG, then calls proc, which recurses through subfolders and
 * hands matching files to procFile. During an open, OpenModelCbStub stores any reported error in
 * LAST_ERROR, and getError appends it to the logged failure message.
 */
package eltabex.test;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import eltabex.OpenModel;
import eltabex.PyroMod;
import eltabex.io.IOUtil;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;
import eltabex.mv.ModelView;

import thunderheadeng.io.CopyFile;

/**
 * Loads the EltaBex files in a folder tree and writes each one out
 * to an fds6 file, logging the results.
 */
public class LoaderWriterInputGen
{
    /**
     * Set only by main, before proc runs; log dereferences it, so calling proc or procFile without
     * going through main throws a NullPointerException.
     */
    private static Logger LOG;
    /**
     * Written by OpenModelCbStub.setError while OpenModel.openModel runs, and reset to null by
     * getError only when it reports a non-zero code.
     */
    private static Throwable LAST_ERROR;

    private static void log(String s)
    {
        LOG.log(s);
    }

    /**
     * Deletes depth-first: each subfolder is emptied by the recursive call before File.delete runs
     * on it, because File.delete does not remove a non-empty directory. With deleteRoot false, as
     * main calls it, f itself is kept.
     */
    private static void deltree(File f, boolean deleteRoot)
    {
        if ( !f.exists() )
            return;

        for (File child : IOUtil.listFiles(f))
        {
            if ( child.isDirectory() )
                deltree(child, false);

            child.delete();
        }
        if ( deleteRoot )
            f.delete();
    }

    public static void main(String[] args)
    throws Exception
    {
        // The output root sits inside the input root, which is why proc must skip it while
        // walking.
        File rootIn = new File("\\\\fileserver.example\\shared\\Projects\\EltaBex\\Legacy PSM Files - EltaBex 2012 compatible");
        File rootOut = new File("\\\\fileserver.example\\shared\\Projects\\EltaBex\\Legacy PSM Files - EltaBex 2012 compatible\\test-output");
        if ( !rootOut.exists() )
            rootOut.mkdirs();
        // Runs after mkdirs, so the folder exists and only the previous run's contents are
        // removed.
        deltree(rootOut, false);

        // Created after the wipe, so the new log file is not deleted along with the old output.
        LOG = new Logger(new File(rootOut, "load.txt"));

        proc(rootOut, rootIn);

        LOG.close();
    }

    public static void proc(File destDir, File root)
    throws IOException
    {
        log("Processing folder: " + root.getName());
        long start = System.currentTimeMillis();
        for (File child : IOUtil.listFiles(root))
        {
            // Only the top-level call can match here, because that is the only call in which
            // destDir is the output root; deeper calls get output subfolders, which never appear
            // among the input children.
            if ( child.equals(destDir) )
                continue;

            if ( child.isDirectory() )
            {
                // The destination subfolder is only named here; procFile creates it when a PSM
                // file is found, so input folders without PSM files leave no output folder.
                File newDestDir = new File(destDir, child.getName());
                proc(newDestDir, child);
            }
            else
            {
                // Upper-casing the whole path makes the test case-insensitive, so "model.psm"
                // matches. The check has no dot, so any name ending in those three letters also
                // matches.
                String s = child.getPath().toUpperCase();
                if ( s.endsWith("PSM") )
                    procFile(destDir, child);
            }
        }
        long end = System.currentTimeMillis();
        // Milliseconds to seconds; for example 2300 ms gives 2.3, logged as "2.3".
        double secondsElapsed = (end - start) / 1000.0;
        String tps = String.format("%1.1f", secondsElapsed);
        log(root.getName() + " processed in " + tps + " seconds");
    }

    /**
     * Maps an open result to text: 0 gives an empty string, 2, 3 and 4 give fixed labels, and any
     * other code gives "Unknown Error: " plus the code, e.g. 7 gives "Unknown Error: 7". For a
     * non-zero code, a pending LAST_ERROR adds its class and message and prints its stack trace to
     * standard error.
     */
    private static String getError(int rc)
    {
        String retval = "Unknown Error: " + rc;
        if ( rc == 0 )
            retval = "";

        if ( rc == 2 )
            retval = "Error 2: TOO OLD";

        if ( rc == 3 )
            retval = "Error 3: TOO NEW";

        if ( rc == 4 )
            retval = "Error 4: FAILED";

        if ( (rc != 0) && (LAST_ERROR != null) )
        {
            retval += String.format(" - %s (%s)", LAST_ERROR.getClass().getName(), LAST_ERROR.getMessage());
            LAST_ERROR.printStackTrace();

            LAST_ERROR = null;
        }

        return retval;
    }

    public static void procFile(File destDir, File source)
    throws IOException
    {
        if ( !destDir.exists() )
        {
            log("creating folder: " + destDir.getName());
            destDir.mkdirs();
        }

        File outFile = new File(destDir, source.getName());
        log(String.format(" -> \"%s\"", outFile.getName()));

        // The copy is made before opening, so it exists even when the open fails and no .fds6 is
        // written.
        CopyFile.copy(source, outFile);

        PyroMod mod = new PyroMod();

        // open the file... any errors, just write the message.
        int result = OpenModel.openModel(mod, source, false, new OpenModelCbStub());
        // A failed open logs a banner with the decoded error and returns before any rendering.
        if ( result != 0 )
        {
            log("!!!!!!!!!!!!!!!!!");
            log("!!! " + getError(result));
            log("!!!!!!!!!!!!!!!!!");
            return;
        }
        log("    model opened!");

        assert result == 0;

        // render the FDS file for it...
        File fdsFile = new File(destDir, source.getName() + ".fds6");
        FDSRenderer fds = FDS.newRenderer(mod);
        FDSRenderProps props = new FDSRenderProps();
        // Any Throwable from rendering, Errors included, is logged and swallowed, so the walk goes
        // on with the next file.
        try
        {
            fds.renderFile(fdsFile, props);
            log("    render complete!");
        }
        catch(Throwable t)
        {
            String msg = String.format("Error writing FDS file - %s (%s)",
                t.getClass().getName(), t.getMessage());
            log("!!!!!!!!!!!!!!!!!");
            log("!!! " + msg);
            log("!!!!!!!!!!!!!!!!!");
            return;
        }

    }

    /**
     * The constructor creates or truncates the file and writes a header stamped with date and
     * time; each later line carries only the time of day.
     */
    private static class Logger
    {
        private PrintStream d_out;
        private SimpleDateFormat d_fmtDateTime, d_fmtTime;

        public Logger(File f)
        throws Exception
        {
            d_out = new PrintStream(f);

            d_fmtDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            d_fmtTime = new SimpleDateFormat("HH:mm:ss");

            d_out.printf("Hi! I'm a log. We will have fun together. - Logger at %s%n",
                d_fmtDateTime.format(new Date()));
        }

        /** Appends the given string to the log. */
        public void log(String s)
        {
            d_out.printf("[%s] %s%n", d_fmtTime.format(new Date()), s);
        }

        /** Closes the file. */
        public void close()
        {
            d_out.close();
        }
    }

    /**
     * Answers the open callbacks without a user: setError keeps the error for getError, doBackup
     * and confirmOpenUnsupported return true, and the view-setting callbacks do nothing.
     */
    private static class OpenModelCbStub implements OpenModel.Callbacks
    {
        public void setError( Throwable err )
        {
            LAST_ERROR = err;
        }

        public boolean doBackup()
        {
            return true;
        }

        public void setSnapToSpacing( double d )
        {
            // PASS
        }

        public void setShowBgImagesSelected( boolean b )
        {
            // PASS
        }

        public void setActiveSnapper( int n )
        {
            // PASS
        }

        public void setModelViewFilters(ModelView.ModelViewFilterProps fp)
        {
            // PASS
        }

        public boolean confirmOpenUnsupported(int actualNumberAsClientVersion)
        {
            return true;
        }
    }
}
