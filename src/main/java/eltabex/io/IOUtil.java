/*
 * Static file helpers for zipping a file or directory tree, extracting an archive, checking either
 * side by entry count and size, CRC32 checksums, recursive copy, listing and delete. Zipping
 * recurses through listFiles, builds each entry with newZipEntry and streams bytes with copyFile
 * through one shared 16 KiB buffer. checkZippedFile uses the same naming rule as zip (paths
 * relative to the zipped directory, or to a file's parent) to match entries back to files on disk.
 * The listing helpers return an empty list instead of null when a directory can't be read, so the
 * recursive walkers need no null checks.
 */
package eltabex.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import eltabex.Intl;

import thunderheadeng.io.CopyFile;
import thunderheadeng.io.FilenameManager;

public class IOUtil
{
    public static void zip(final File f, final File zip)
        throws IOException
    {
        // Compresses with level -1, which ZipOutputStream takes as the deflater's default level.
        zip(f,zip,true,-1);
    }
    public static void zip(final File f, final File zip, final boolean compress, final int compressionLevel)
        throws IOException
    {
        final ZipOutputStream zOut = new ZipOutputStream(
            new BufferedOutputStream(new FileOutputStream(zip)));
        // With STORED, ZipOutputStream needs each entry's size and CRC before its data, which
        // newZipEntry supplies. The level only applies to DEFLATED.
        zOut.setMethod(compress ? ZipOutputStream.DEFLATED : ZipOutputStream.STORED);
        if (compress)
            zOut.setLevel(compressionLevel);
        
        try {
            final byte[] buffer = new byte[16*1024];
            // Zipping directory /a/b names its entries relative to /a/b. Zipping the single file
            // /a/x.txt names its entry relative to /a.
            final File rootDir = f.isDirectory() ? f : f.getParentFile();
            // The archive itself is passed down so that it is skipped if it lies under f.
            zip(zip,rootDir,zOut,compress,buffer,f);
        } finally {
            // Closing in finally writes the archive's central directory and releases the file even
            // when reading a child fails.
            zOut.close();
        }
    }
    private static void zip(
        final File zipFile, final File rootDir, final ZipOutputStream zOut, final boolean compress, 
        final byte[] buffer, final File f)
        throws IOException
    {
        // Directories never get an entry of their own, so an empty directory leaves nothing in the
        // archive.
        if (f.isDirectory()) {
            for (final File child : listFiles(f))
                zip(zipFile,rootDir,zOut,compress,buffer,child);
        } else if (!getCanonicalPath(f).equals(getCanonicalPath(zipFile))) {
            // The canonical paths were compared so the output archive is skipped even when it is
            // reached through a different spelling of its path.
            final String nameInZip =
                FilenameManager.getRelativeFilename(rootDir,f,false,true);
            final ZipEntry e = newZipEntry(f,nameInZip,compress);
            zOut.putNextEntry(e);
            copyFile(f,zOut,buffer);
            zOut.closeEntry();
        }
    }
    private static ZipEntry newZipEntry(final File f, final String name, final boolean compress)
        throws IOException
    {
        final ZipEntry e = new ZipEntry(name);
        // The entry keeps the file's modification time.
        e.setTime(f.lastModified());
        // Only stored entries need size and CRC up front. Computing the CRC reads the whole file
        // once before copyFile reads it again, so storing costs two passes per file.
        if (!compress) {
            e.setSize(f.length());
            e.setCrc(calcChecksumCRC32(f));
        }
        return e;
    }
    /**
     * Streams all of src into out and closes only src. The caller closes the zip entry on out
     * afterward.
     */
    private static void copyFile(final File src, final OutputStream out, final byte[] buffer)
        throws IOException
    {
        final InputStream in = new FileInputStream(src);
        try {
            int count;
            while ((count=in.read(buffer)) != -1)
                out.write(buffer,0,count);
        } finally {
            in.close();
        }
    }
    /**
     * Creates or truncates dst and fills it from in. Closes dst but leaves in to the caller, which
     * closes it in unzip.
     */
    private static void copyFile(final InputStream in, final File dst, final byte[] buffer)
        throws IOException
    {   
        final OutputStream out = new FileOutputStream(dst);
        try {
            int count;
            while ((count=in.read(buffer)) != -1)
                out.write(buffer,0,count);
        } finally {
            out.close();
        }
    }
    
    /**
     * Extracts each entry under dir, overwriting existing files. It stops with an IOException at
     * the first entry that resolves outside dir or whose directories can't be made; files already
     * extracted stay on disk.
     */
    public static void unzip(final File zip, final File dir)
        throws IOException
    {
        final ZipFile zf = new ZipFile(zip);
        try {
            final byte[] buffer = new byte[16*1024];
            for (final Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
                final ZipEntry e = entries.nextElement();
                final File dst = new File(dir,e.getName());
                // An entry name such as ../x resolves outside dir after canonicalization and is
                // rejected. So is a name that resolves to dir itself.
                if (!isInside(dir,dst))
                    throw new IOException(String.format(Intl.intl("Zip entry, %s, is outside of the destination directory."),
                        e.getName()));
                if (e.isDirectory()) {
                    if (!dst.isDirectory() && !dst.mkdirs())
                        throw new IOException(String.format(Intl.intl("Could not create directory, %s."),
                            dst.getAbsolutePath()));
                    continue;
                }
                // Parents are created here as well, because an archive need not list a directory
                // entry before the files inside it.
                final File dir2 = dst.getParentFile();
                if (!dir2.exists()) {
                    if (!dir2.mkdirs())
                        throw new IOException(String.format(Intl.intl("Could not make parent directories for %s."),
                            dst.getAbsolutePath()));
                }
                final InputStream in = zf.getInputStream(e);
                try {
                    copyFile(in,dst,buffer);
                } finally {
                    in.close();
                }
            }
        } finally {
            zf.close();
        }
    }
    
    /**
     * Adding the separator keeps a sibling such as /out2 from passing as inside /out. Because of
     * the separator, dir itself never counts as inside.
     */
    private static boolean isInside(final File dir, final File f)
        throws IOException
    {
        final String base = dir.getCanonicalPath();
        final String path = f.getCanonicalPath();
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }
    
    /**
     * Returns every ancestor from the root down to s, for example /a/b gives [/, /a, /a/b]. If
     * canonicalization fails, the path is split as given.
     */
    public static File[] split(File s)
    {
        try { s = s.getCanonicalFile(); } catch (IOException e) {}
        final Deque<File> parts = new ArrayDeque<>();
        while (s != null) {
            parts.addFirst(s);
            s = s.getParentFile();
        }
        return parts.toArray(new File[parts.size()]);
    }
    
    /**
     * Feeds every byte of f through a fresh CRC32 and returns its value.
     */
    public static long calcChecksumCRC32(final File f)
        throws IOException
    {
        final CRC32 crc = new CRC32();
        calcChecksum(f,crc);
        return crc.getValue();
    }
    public static void calcChecksum(final File f, final Checksum crc)
        throws IOException
    {
        // Starts as null so the finally block closes the stream only if it was opened.
        CheckedInputStream in = null;
        try {
            in = new CheckedInputStream(new FileInputStream(f),crc);
            final int BUF_SIZE = 16*1024;
            final byte[] buffer = new byte[BUF_SIZE];
            // The data read is thrown away; reading to the end only drives the checksum.
            while (in.read(buffer) >= 0)
                ;
        } finally {
            if (in != null)
                in.close();
        }
    }
    
    /**
     * Copies files with CopyFile.copyFileStream and recurses into everything else, creating each
     * destination directory first.
     */
    public static void copyDir(final File src, final File dst)
        throws IOException
    {
        // This assert only runs with assertions enabled. Otherwise a non-directory src lists as
        // empty and only dst gets created.
        assert src.isDirectory();
        if (!dst.exists()) {
            if (!dst.mkdirs())
                throw new IOException(String.format(Intl.intl("Could not create directory, %s."),
                    dst.getAbsolutePath()));
        }

        final List<File> subSrcs = IOUtil.listFiles(src);
        for (final File subSrc : subSrcs) {
            final File subDst = new File(dst,subSrc.getName());
            if (subSrc.isFile())
                CopyFile.copyFileStream(subSrc,subDst);
            else
                copyDir(subSrc,subDst);
        }
    }
    
    /**
     * File.listFiles returns null when dir isn't a directory or can't be read. The returned list
     * is fixed-size and can't be added to or removed from.
     */
    public static List<File> listFiles(final File dir)
    {
        final File[] files = dir.listFiles();
        if (files == null)
            return Collections.emptyList();
        else
            return Arrays.asList(files);
    }
    public static List<File> listFiles(final File dir, final FilenameFilter filter)
    {
        final File[] files = dir.listFiles(filter);
        if (files == null)
            return Collections.emptyList();
        else
            return Arrays.asList(files);
    }
    public static List<String> listFilenames(final File dir, final FilenameFilter filter)
    {
        final String[] filenames = dir.list(filter);
        if (filenames == null)
            return Collections.emptyList();
        else
            return Arrays.asList(filenames);
    }
    
    /**
     * Checks an archive made by zip against its source: the count of entries, one entry per file
     * matched by canonical path, and the size of each entry that records one.
     */
    public static void checkZippedFile(final File originalFile, final File zipFile)
        throws IOException
    {
        if (!zipFile.exists())
            throw new IOException(
                String.format(Intl.intl("%s does not exist."),zipFile.getAbsolutePath()));
        
        final ZipFile zf = new ZipFile(zipFile);
        try {
            // make sure all files are zipped
            final List<File> inputFiles = listAllFiles(originalFile,false);
            // the archive itself may lie under originalFile and is never zipped
            for (final File inputFile : inputFiles.toArray(new File[inputFiles.size()]))
                if (getCanonicalPath(inputFile).equals(getCanonicalPath(zipFile)))
                    inputFiles.remove(inputFile);
            // zip writes no directory entries, so for its archives this count equals the number of
            // files.
            final List<ZipEntry> entries = toList(zf.entries());
            if (inputFiles.size() != entries.size()) {
                throw new IOException(String.format(
                    Intl.intl("Zip file does not contain the correct number of entries: expected %1$d, found %2$d."),
                    inputFiles.size(), entries.size()));
            }
            
            // entry names are relative to the zipped directory, or to the file's parent
            final File rootDir = originalFile.isDirectory() ? originalFile : originalFile.getParentFile();
            
            // check the size of every entry
            final Map<String,ZipEntry> name2ZipEntry = new HashMap<>(entries.size());
            for (final ZipEntry e : entries) {
                // Resolving each name against rootDir and canonicalizing it gives the same key as
                // the input file's own canonical path.
                final String name = getCanonicalPath(new File(rootDir,e.getName()));
                name2ZipEntry.put(name,e);
            }
            for (final File inputFile : inputFiles) {
                final ZipEntry e = name2ZipEntry.get(getCanonicalPath(inputFile));
                if (e == null) {
                    throw new IOException(String.format(
                        Intl.intl("Zip file is missing entry for %s."),
                        inputFile.getAbsolutePath()));
                }
                
                // getSize returns -1 when the archive doesn't record the size, and then the size
                // check is skipped.
                final long size = e.getSize();
                if (size != -1 && size != inputFile.length()) {
                    throw new IOException(String.format(
                        Intl.intl("Entry, %1$s, in zip file is the wrong size: expected %2$d, found %3$d."),
                        e.getName(),inputFile.length(),size));
                }
            }
        } finally {
            zf.close();
        }
    }
    /**
     * Falls back to the absolute path when canonicalization throws, so path comparisons still get
     * a value.
     */
    private static String getCanonicalPath(final File f)
    {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }
    /**
     * Verifies that every entry exists under rootPath and every file entry has the recorded size,
     * where one is known.
     * Extra files on disk are ignored.
     */
    public static void checkUnzippedFile(final File zipFile, final File rootPath)
        throws IOException
    {
        final ZipFile zf = new ZipFile(zipFile);
        try {
            for (final Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
                final ZipEntry e = entries.nextElement();
                final File dst = new File(rootPath,e.getName());
                if (!dst.exists()) {
                    throw new IOException(String.format(
                        Intl.intl("%s could not be extracted from zip file."),
                        e.getName()));
                }
                final long size = e.getSize();
                // Directory entries are only checked for existence, not size.
                if (!e.isDirectory() && size != -1 && size != dst.length()) {
                    throw new IOException(String.format(
                        Intl.intl("Extracted file, %1$s, is the wrong size: expected %2$d, found %3$d."),
                        e.getName(),size,dst.length()));
                }
            }
        } finally {
            zf.close();
        }
    }
    
    private static <T> List<T> toList(final Enumeration<? extends T> e)
    {
        final List<T> list = new ArrayList<>();
        while (e.hasMoreElements())
            list.add(e.nextElement());
        return list;
    }
    
    /**
     * Walks depth-first. A path that isn't a directory, even one that doesn't exist, yields a
     * one-element list. With includeDirs, each directory comes after its contents.
     */
    public static List<File> listAllFiles(final File rootPath, final boolean includeDirs)
    {
        final ArrayList<File> files = new ArrayList<>();
        getAllFiles(rootPath,files,includeDirs);
        return files;
    }
    
    private static void getAllFiles(final File f, final List<File> files, final boolean includeDirs)
    {
        if (f.isDirectory()) {
            final List<File> children = listFiles(f);
            for (final File child : children)
                getAllFiles(child,files,includeDirs);
            if (includeDirs)
                files.add(f);
        }
        else
            files.add(f);
    }
    
    /**
     * Children go first because File.delete fails on a non-empty directory. The first failure
     * throws and leaves the remaining files in place.
     */
    public static void delete(final File f)
        throws IOException
    {
        if (f.isDirectory()) {
            for (final File child : listFiles(f))
                delete(child);
        }
        if (!f.delete())
            throw new IOException(String.format(
                Intl.intl("Could not delete %s."),f.getAbsolutePath()));
    }
}
