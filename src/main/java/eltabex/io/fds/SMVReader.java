/*
 * Scans a Smokeview file token by token for mesh descriptions and returns them as SMVInfo. Each
 * token is tried as a tag: NMESHES sets how many meshes to collect, GRID supplies a mesh name and
 * PDIM supplies its bounds. After GRID or PDIM the shared MeshInfo is stored and reset once both
 * fields are set. Reading stops when the expected count is stored or the tokens run out, and any
 * failure is rethrown as an IOException.
 */
package eltabex.io.fds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import thunderheadeng.geometry.AABox;

/**
 * Reader of apps specific files from Smokeview.
 *
 */
public class SMVReader {

    private enum Type {
        UNKNOWN,
        NMESHES,
        GRID,
        PDIM
    }

    /**
     * Reads world info from smv file.
     */
    public SMVInfo read( InputStream inputStream ) throws IOException {

        LineScanner lScan = new LineScanner( inputStream );
        try {

            List<MeshInfo> meshes = new ArrayList<>();

            // The count is unbounded until NMESHES is read, so without that tag the loop runs to
            // the end of input.
            int nMeshes = Integer.MAX_VALUE;
            // One mutable MeshInfo is reused; a clone is stored, so the later reset does not touch
            // list entries.
            MeshInfo currMesh = new MeshInfo();

            // store the current mesh once both its name and bounds are read
            Runnable cHull = () -> {

                if ( currMesh.isComplete() ) {
                    if ( currMesh.isValid() ) {
                        // A mesh with invalid bounds is dropped but still reset, so the next
                        // GRID/PDIM pair starts fresh.
                        meshes.add( currMesh.clone() );
                    }
                    currMesh.reset();
                }
            };

            Type tag = Type.UNKNOWN;
            while ( meshes.size() < nMeshes ) {

                try {
                    // A token that is not a Type name makes valueOf throw and is skipped as
                    // UNKNOWN; only running out of tokens ends the loop early.
                    tag = Type.valueOf( lScan.next().trim().toUpperCase() );
                } catch ( NoSuchElementException nee ) {
                    break;
                } catch ( Throwable t ) {
                    tag = Type.UNKNOWN;
                }

                switch ( tag ) {

                    case NMESHES:
                        // rest of line ignored
                        lScan.nextLine();
                        nMeshes = readNMeshes( lScan );
                        break;
                    case GRID:
                        // After the GRID token, the rest of its line is the name; readGrid then
                        // skips the following line.
                        currMesh.name = lScan.nextLine().trim(); // GRID   KitchenBathroom
                        readGrid( lScan );
                        cHull.run();
                        break;
                    case PDIM:
                        currMesh.bounds = readPDIM( lScan );
                        cHull.run();
                        break;
                    default:
                }
            }

            return new SMVInfo( meshes );
        } catch ( Throwable t ) {
            throw new IOException( t );
        }
    }

    private int readNMeshes( LineScanner fin ) {

        // The count is the first token after the NMESHES line, and the rest of that line is
        // skipped.
        int meshCount = fin.nextInt();

        fin.nextLine();

        return meshCount;
    }

    private void readGrid( LineScanner fin ) {

        fin.nextLine(); // disregard
    }

    private AABox readPDIM( LineScanner fin ) {

        // The six values are passed on as the three minimums followed by the three maximums.
        double[] di = fin.nextDoubles( 6 );

        // input 6 message order:
        // XMIN XMAX YMIN YMAX ZMIN ZMAX
        return new AABox( di[0], di[2], di[4], di[1], di[3], di[5] );
    }

    public static class SMVInfo {

        /** List of meshes, in order from the Smokeview file */
        public final List<MeshInfo> meshes;

        public SMVInfo( List<MeshInfo> meshes ) {
            this.meshes = meshes;
        }
    }

    public static class MeshInfo implements Cloneable {

        public String name;
        public AABox bounds;

        @Override
        protected MeshInfo clone() {
            // Shallow copy, so the AABox is shared; reset only nulls the fields and never alters
            // the box.
            try {
                return (MeshInfo) super.clone();
            } catch ( CloneNotSupportedException e ) {
                // Not reached, because the class implements Cloneable.
                return null;
            }
        }

        public boolean isComplete() {
            return name != null && bounds != null;
        }

        public boolean isValid() {
            return isComplete() && bounds.isValid();
        }

        public void reset() {
            name = null;
            bounds = null;
        }
    }
}
