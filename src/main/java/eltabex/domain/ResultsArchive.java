package eltabex.domain;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.io.IOUtil;

/**
 * Maintains a list of results archives separate from the normal simulation
 * results used by the model in the GUI.
 *
 * This object does not manage the files of an archive; those are handled by
 * the archive method recorded with each archive.
 */
public class ResultsArchive extends APyroObject
{
    static final long serialVersionUID = 1L;

    public static interface IMethod extends Serializable
    {
        /**
         * Archive the source results files by compressing them into a single
         * results file if required.
         *
         * @param src the source file or directory to copy
         * @param destDir the target directory
         * @param name the name of the results
         * @param keep if set to true, the source should not be deleted,
         *        otherwise a best effort should be made to delete the source
         *        after it has been archived
         * @param options implementation-dependent options for controlling the
         *        archiving process
         * @throws IOException in the event the target cannot be created
         */
        void archive(File src,File destDir,String name,boolean keep,Object options)
            throws IOException;

        /**
         * Restore the results from an archive.
         *
         * @param archiveDir the directory where the archive is located
         * @param name the name of the archive
         * @param dest the destination directory where the results should be
         *        extracted to
         * @param keep if set to true, the archived results should not be
         *        deleted from their archived directory, otherwise a best effort
         *        should be made to delete them after results are restored
         * @throws IOException in the event that the archive cannot be opened or
         *         some other IO error occurs
         */
        void restore(File archiveDir,String name,File dest,boolean keep)
            throws IOException;

        /**
         * Determine if an archive exists so a restore can occur.
         *
         * @param dir the directory in which the archive should be located
         * @param name the name of the archive
         * @return true if the archive exists
         */
        public boolean exists(File dir,String name);

        @Override
        public String toString();
    }

    public static class Record implements Serializable
    {
        static final long serialVersionUID = 1L;

        public final IMethod method;
        public final String name;
        public final long dateCreated;
        
        public Record(String name,IMethod method,long dateCreated) {
            this.name = name;
            this.method = method;
            this.dateCreated = dateCreated;
        }
    }

    public static final Directory DIRECTORY = new Directory();
    public static final Compressed COMPRESSED = new Compressed();
    public static final Uncompressed UNCOMPRESSED = new Uncompressed();
    
    public static final List<IMethod> ALL_METHODS = Arrays.asList( DIRECTORY, UNCOMPRESSED, COMPRESSED );

    /**
     * Keyed by record name, so adding a record with an existing name replaces the earlier one.
     */
    private final Map<String,Record> d_records = new HashMap<>();

    public void addArchive( Record record ) {
        d_records.put( record.name, record );
        changedEvt();
    }

    public void deleteArchive( Record record ) {
        d_records.remove( record.name );
        changedEvt();
    }

    public Collection<Record> getAllRecords() {
        // Returns the live map view; it reflects later adds and deletes.
        return d_records.values();
    }

    /**
     * Keeps only records whose archive is still present in dir, so archives removed outside this
     * object drop out here.
     */
    public List<Record> getActiveArchives( File dir ) {
        List<Record> rval = new ArrayList<>( d_records.size() );
        for( Record r : d_records.values() ) {
            if( r.method.exists( dir, r.name ) ) {
                rval.add( r );
            }
        }
        return rval;
    }

    @Override
    public boolean isEquiv( Object obj ) {
        // Identity only; two archives with the same records are not treated as equivalent.
        return this == obj;
    }

    public static class CompressedOptions {
        public final int compressionLevel;

        public CompressedOptions( int level ) {
            compressionLevel = level;
        }
    }

    private abstract static class Zipped implements IMethod
    {
        static final long serialVersionUID = 1L;
        
        protected abstract void zip(File src,File target,Object options) throws IOException;
        
        @Override
        public void archive( File src, File destDir, String name,
                             boolean keepSource, Object options ) throws IOException
        {
            File resultFile = getResultFile( destDir, name );
            // Refuses to overwrite an existing archive, which stops a second archive of the same
            // name from replacing the first.
            if( resultFile.exists() ) {
                throw new IOException( String.format( Intl.intl("%s already exists."), resultFile.getAbsolutePath() ) );
            }
            zip( src, resultFile, options );

            // check that the created file is as expected before deleting source
            IOUtil.checkZippedFile( src, resultFile );
            if( !keepSource ) {
                IOUtil.delete( src );
            }
        }

        @Override
        public boolean exists( File dir, String name ) {
            File f = getResultFile( dir, name );
            // A directory that happens to be named name.zip does not count as an archive.
            return f.exists() && f.isFile();
        }

        protected static File getResultFile( File dir, String name )
        {
            // For example, dir "out" with name "run1" gives "out/run1.zip".
            return new File( dir, name+".zip" );
        }
        
        @Override
        public void restore( File archiveDir, String name, File dest, boolean keepArchive )
            throws IOException
        {
            File resultFile = getResultFile( archiveDir, name );
            // The archive is deleted only after the extracted files have been checked.
            IOUtil.unzip( resultFile, dest );

            // don't delete the archive unless the extract is valid, otherwise
            // we might lose data.
            IOUtil.checkUnzippedFile( resultFile, dest );
            if( !keepArchive ) {
                IOUtil.delete( resultFile );
            }
        }
    }

    public static class Compressed extends Zipped
    {
        static final long serialVersionUID = 1L;
        
        public Compressed() {
        }
        
        @Override
        public String toString() {
            return Intl.intl( "Store in compressed ZIP" );
        }

        @Override
        protected void zip( File src, File target, Object options ) throws IOException
        {
            // Callers must pass CompressedOptions; with assertions off, any other type fails at
            // the cast instead.
            assert( options instanceof CompressedOptions );
            IOUtil.zip( src, target, true, ((CompressedOptions)options).compressionLevel );
        }
        
        /**
         * Serialization always resolves to the shared COMPRESSED instance, keeping one instance
         * per method.
         */
        private Object readResolve() throws ObjectStreamException {
            return COMPRESSED;
        }
    }

    public static class Uncompressed extends Zipped
    {
        static final long serialVersionUID = 1L;
        
        public Uncompressed() {
        }
        
        @Override
        public String toString() {
            return Intl.intl( "Store in uncompressed ZIP" );
        }

        @Override
        protected void zip( File src, File target, Object options ) throws IOException
        {
            // The compression level is not used when storing uncompressed.
            IOUtil.zip( src, target, false, 0 );
        }

        /**
         * Resolves to the shared UNCOMPRESSED instance after deserialization.
         */
        private Object readResolve() throws ObjectStreamException {
            return UNCOMPRESSED;
        }

    }
    public static class Directory implements IMethod
    {
        static final long serialVersionUID = 1L;
        
        private Directory() {
        }
        
        @Override
        public String toString() {
            return Intl.intl( "Store in new results directory" );
        }

        @Override
        public void archive( File src, File destDir, String name,
                             boolean keepSource, Object options ) throws IOException
        {
            // The archive is the directory destDir/name; options are ignored.
            exchange( src, new File( destDir, name ), keepSource );
        }
        
        @Override
        public void restore( File archiveDir, String name, File dest, boolean keepArchive )
            throws IOException
        {
            exchange( new File( archiveDir, name ), dest, keepArchive );
        }

        private void exchange( File src, File dest, boolean keepSource ) throws IOException
        {
            // Fails rather than merging into or overwriting an existing destination.
            if( dest.exists() ) {
                throw new IOException( String.format( Intl.intl( "%s already exists." ), dest.getAbsolutePath() ) );
            } else {
                if( !keepSource ) {
                    // A rename is tried first because it is a cheap move. If it fails, for example
                    // across file systems, the code falls back to copying and then deleting.
                    if( !src.renameTo( dest ) ) {
                        IOUtil.copyDir( src, dest );
                        IOUtil.delete( src );
                    }
                } else {
                    // When keeping the source, it is always copied and never moved.
                    IOUtil.copyDir( src, dest );
                }
            }
        }
        
        @Override
        public boolean exists( File dir, String name ) {
            File f = new File( dir, name );
            // Only a directory counts as an archive here; a plain file of that name does not.
            return f.exists() && f.isDirectory();
        }
        
        /**
         * Restores the single DIRECTORY instance; the private constructor keeps it the only one.
         */
        private Object readResolve() throws ObjectStreamException {
            return DIRECTORY;
        }
    }
}
