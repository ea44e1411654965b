/*
 * Wraps a Scanner that splits input on commas and whitespace and parses numbers in US format,
 * while counting lines so warnings can cite a position. The counter advances only through
 * nextLine; next, nextInt and nextDouble never change it, so it counts only line ends consumed
 * explicitly.
 */
package eltabex.io.fds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;

import thunderheadeng.util.FileWarning;

/**
 * Exposes a scanner coupled with parse status info. Facilitates parse error reporting to end user.
 *
 */

class LineScanner implements AutoCloseable {

    private final Scanner d_scanner;
    public int line;

    public LineScanner( InputStream stream ) throws IOException {

        d_scanner = new Scanner( stream );
        d_scanner.useLocale( Locale.US );
        // Runs of commas, spaces, tabs and line breaks all act as one separator, so "1.0, 2.0\n3"
        // yields three tokens.
        d_scanner.useDelimiter( "[, \\n\\r\\t]+" );
        line = 1;
    }

    public String nextLine() throws NoSuchElementException {
        String n = d_scanner.nextLine();
        ++line;
        return n;
    }

    public FileWarning newWarning( String desc, String ref ) {
        return new FileWarning( line, desc, ref );
    }

    public String next() {  // consume
        return d_scanner.next();
    }

    public int nextInt() {
        return d_scanner.nextInt();
    }

    public double nextDouble() {

        // Falls back to int, short or long parsing before the final nextDouble, which throws if
        // the token is not numeric.
        if ( !d_scanner.hasNextDouble() ) {

            if( d_scanner.hasNextInt() ) {
                return d_scanner.nextInt();
            } else if(d_scanner.hasNextShort()) {
                return d_scanner.nextShort();
            } else if( d_scanner.hasNextLong() ) {
                return d_scanner.nextLong();
            }
        }

        return  d_scanner.nextDouble();
    }

    public boolean hasMore() {
        return d_scanner.hasNext();
    }

    /**
     * numToSkip is the number of values read and returned, in input order.
     */
    public double[] nextDoubles(int numToSkip) {
        double[] sk = new double[numToSkip];
        for( int i = 0; i < numToSkip; ++i )
            sk[i] = nextDouble();
        return sk;
    }

    public int[] nextInts(int numToSkip) {
        int[] sk = new int[numToSkip];
        for( int i = 0; i < numToSkip; ++i )
            sk[i] = nextInt();
        return sk;
    }


    @Override
    public void close() {

        if( d_scanner != null ) d_scanner.close();
    }
}
