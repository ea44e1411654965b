/*
 * Keeps a map of named archive records, each pairing a name, a storage method and a creation time,
 * and fires changedEvt on each add or delete. Three storage methods share the IMethod interface: a
 * plain directory, and compressed or uncompressed ZIP files built on the shared Zipped base, which
 * supplies archive, restore and exists around a subclass zip step. Each method class resolves to
 * its public singleton on deserialization, so records read back still point at the same method
 * instances. getActiveArchives asks each record's method whether its archive is present in a given
 * directory.
 */
package eltabex.legacy_2012_1.domain;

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

public class ResultsArchive extends APyroObject {
    static final long serialVersionUID = 1L;
    
    /**
     * Shared method instances; the readResolve methods return these, so a deserialized Record's
     * method compares equal by identity to them.
     */
    public static final Directory DIRECTORY = new Directory();
    public static final Compressed COMPRESSED = new Compressed();
    public static final Uncompressed UNCOMPRESSED = new Uncompressed();
    public static final List<IMethod> ALL_METHODS = Arrays.asList(
            DIRECTORY, UNCOMPRESSED, COMPRESSED );
    
    /**
     * Keyed by record name, so adding a record whose name is already present replaces the earlier
     * record.
     */
    private final Map<String, Record> d_records = new HashMap<String,Record>();

    public void addArchive(Record rec) {
        d_records.put(rec.name, rec);
        changedEvt();
    }
    
    public void deleteArchive(Record rec) {
        // Removal is by name alone, so it drops whatever record currently holds that name, even a
        // different Record object.
        d_records.remove(rec.name);
        changedEvt();
    }
    
    public Collection<Record> getAllRecords() {
        // HashMap.values() is a view backed by the map, so later adds and deletes show through it.
        return d_records.values();
    }
    
    public List<Record> getActiveArchives(File simdir) {
        List<Record> records = new ArrayList<Record>(d_records.size());
        for( Record rec : d_records.values() ) {
            // A record whose archive was removed from disk is left out here but stays in the map.
            if( rec.method.exists(simdir, rec.name) ) records.add(rec);
        }
        return records;
    }
    
    //##########################################################################
    //# Inner Class: Compressed Options
    //##########################################################################
    public static class CompressedOptions {
        /**
         * Read only by Compressed.zip and passed as the level to IOUtil.zip.
         */
        public final int compressionLevel;
        public CompressedOptions(int compressionLevel) {
            this.compressionLevel = compressionLevel;
        }
    }
    
    //##########################################################################
    //# Inner Class: Record
    //##########################################################################
    public static class Record implements Serializable {
        static final long serialVersionUID = 1L;

        public final IMethod method;
        public final String name;
        public final long   dateCreated;
        
        public Record(String name, IMethod method, long dateCreated) {
            this.name = name;
            this.method = method;
            this.dateCreated = dateCreated;
        }
    }
    
    //##########################################################################
    //# Inner Class: IMethod
    //##########################################################################
    public interface IMethod extends Serializable {
        
        /** 
         * Moves (or, if <code>keep</code> is set, copies) a file or directory
         * into an archive with the given name in the destination directory.
         */
        void archive(File src, File destDir, String name, boolean keep, Object options) 
        throws IOException;
        
        /**
         * Recovers one file or directory, moving it (recursively) 
         * from an archive to a specified destination directory.
         */
        void restore(File archiveDir, String archiveName, File destDir, boolean keep) 
        throws IOException;
        
        /**
         * Checks whether the archive called name is present in destDir, in the form this method
         * produces.
         */
        boolean exists(File destDir, String name); 
        
        @Override
        String toString();
    }
    
    //##########################################################################
    //# Inner Class: Directory
    //##########################################################################
    /**
     * Stores the results in a directory with the given name.
     */
    public static class Directory implements IMethod {
        static final long serialVersionUID = 1L;

        /**
         * Private, so DIRECTORY is the only instance, apart from deserialized copies that
         * readResolve replaces.
         */
        private Directory() {}
        
        public String toString() {
            return Intl.intl("Store in new results directory"); //$NON-NLS-1$
        }
        
        @Override
        public void archive(File src, File destDir, String name, boolean keep, Object options) 
        throws IOException {
            File finalDest = new File(destDir, name);
            // The archive becomes destDir/name itself, not a file inside it.
            exchange(src, finalDest, keep);
        }

        @Override
        public void restore(File archiveDir, String name, File destDir, boolean keep) throws IOException {
            // Unlike archive, destDir here is the final location: the archive directory is moved
            // or copied to become destDir, so destDir must not already exist.
            exchange(new File(archiveDir, name), destDir, keep);
        }
        
        private void exchange(File src, File finalDest, boolean keep) throws IOException {
            // Refuses to overwrite an existing destination rather than merging into it.
            if( finalDest.exists() ) {
                String msg = Intl.intl("%s already exists."); //$NON-NLS-1$
                throw new IOException(String.format(msg, finalDest.getAbsolutePath()));
            }
            else if (!keep) {
                // A rename is tried first; if it fails, as it can across file systems, the tree is
                // copied and the source deleted.
                if (!src.renameTo(finalDest)) {
                    IOUtil.copyDir(src, finalDest);
                    IOUtil.delete(src);
                }
            } else {
                IOUtil.copyDir(src, finalDest);
            }
        }
        
        @Override
        public boolean exists(File destDir, String name) {
            File f = new File(destDir, name);
            // A plain file with the same name does not count as an archive for this method.
            return f.exists() && f.isDirectory(); 
        }
        
        private Object readResolve() throws ObjectStreamException {
            return DIRECTORY;
        }
    }
    
    //##########################################################################
    //# Inner Class: Zipped
    //##########################################################################
    private static abstract class Zipped implements IMethod {
        static final long serialVersionUID = 1L;

        protected abstract void zip(File src, File destFile, Object options) throws IOException;
        
        @Override
        public void archive(File src, File destDir, String name, boolean keep, Object options) throws IOException {
            // For example, name "run1" in destDir gives destDir/run1.zip.
            File destFile = getResultFile(destDir, name);
            
            if( destFile.exists() ) {
                String msg = Intl.intl("%s already exists."); //$NON-NLS-1$
                throw new IOException( String.format(msg, destFile.getAbsolutePath()) );
            }
            
            zip(src, destFile, options);
            // The check runs before the delete, so the source is removed only if zipping and
            // checking return without throwing.
            IOUtil.checkZippedFile(src, destFile);
            
            if( !keep ) IOUtil.delete( src );
        }
        
        @Override
        public boolean exists(File destDir, String name) {
            File destFile = getResultFile(destDir, name);
            // Only a regular file counts; a directory named name.zip is not an archive.
            return destFile.exists() && destFile.isFile();
        }
        
        
        protected static File getResultFile(File destDir, String name) {
            return new File(destDir, name + ".zip");
        }

        @Override
        public void restore(File archiveDir, String archiveName, File destDir, boolean keep) throws IOException {
            File src = getResultFile(archiveDir, archiveName);
            // Unzips into destDir without the existence check that archive makes, and checks the
            // result before the optional delete.
            IOUtil.unzip(src, destDir);
            IOUtil.checkUnzippedFile(src, destDir);
            if( !keep ) IOUtil.delete(src);
        }
    }
    
    //##########################################################################
    //# Inner Class: Compressed
    //##########################################################################
    public static class Compressed extends Zipped {
        static final long serialVersionUID = 1L;

        /**
         * Public, so other instances can be made, but deserialized ones are still replaced by
         * COMPRESSED through readResolve.
         */
        public Compressed() {}

        public String toString() {
            return Intl.intl("Store in compressed ZIP"); //$NON-NLS-1$
        }
        
        @Override
        protected void zip(File src, File destFile, Object options) throws IOException {
            // options must be a CompressedOptions; the assert fires only with assertions enabled,
            // otherwise a wrong type fails at the cast.
            assert options instanceof CompressedOptions;
            IOUtil.zip(src, destFile, true, ((CompressedOptions)options).compressionLevel);
        }
        
        private Object readResolve() throws ObjectStreamException {
            return COMPRESSED;
        }
    }
    
    //##########################################################################
    //# Inner Class: Uncompressed
    //##########################################################################
    public static class Uncompressed extends Zipped {
        static final long serialVersionUID = 1L;
        
        public Uncompressed() {}

        public String toString() {
            return Intl.intl("Store in uncompressed ZIP"); //$NON-NLS-1$
        }
        
        @Override
        protected void zip(File src, File destFile, Object options) throws IOException {
            // options is ignored; no compression is requested and the level is passed as 0.
            IOUtil.zip(src, destFile, false, 0);
        }
        
        private Object readResolve() throws ObjectStreamException {
            return UNCOMPRESSED;
        }
    }

    
}
