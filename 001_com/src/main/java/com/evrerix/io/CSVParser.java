package com.evrerix.io;

import com.evrerix.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A class to support parsing a CSV file with a known set of columns.
 * 
 * <p>
 * To get started, use either the {@link #CSVParser(InputStream)} or
 * {@link #CSVParser(LineNumberReader)} method to create a parser from a data
 * stream. Then use {@link #addColumns(String...)} to add the names of the
 * columns, in the order in which they appear in the file. Each field of a line
 * is assigned to the column at the same position.
 * 
 * <p>
 * Once you have enabled the columns, you can call {@link #next()} to read in
 * the next line of the file. The first call to next() will read in the header
 * line. Blank lines are skipped, and lines with fewer fields than there are
 * columns are skipped with a message in the warning log.
 * 
 * <p>
 * If the return value was true, you may read column values by calling
 * {@link #getColumn(String)} with the name of the column of interest.
 * 
 * <p>
 * For example:
 * 
 * <pre>
 * CSV file format:
 * 
 * a,b,c
 * 1,2,3
 * 
 * Program:
 * 
 * CSVParser parser = new CSVParser( ... );
 * 
 * parser.addColumns( &quot;a&quot;, &quot;b&quot;, &quot;c&quot; );
 * 
 * if( parser.next() )
 *    System.out.println( parser.getColumn( &quot;a&quot; ) ); // Reads a in the header line
 * if( parser.next() )
 *    System.out.println( parser.getColumn( &quot;a&quot; ) ); // Reads 1 in the first data line
 * parser.dumpWarnings( System.err ); // Dumps any warnings collected so far
 * </pre>
 * 
 * <p>
 * Note that during the reading process, you may add or remove columns without
 * having to reinitialize the parser or any such thing.
 * 
 */
public class CSVParser {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    private LineNumberReader in;
    private List<String> columns;
    private List<String> warnings;

    private Map<String, String> current;

    public CSVParser(InputStream in) {
        // InputStreamReader decodes with the platform default charset.
        this(new LineNumberReader(new InputStreamReader(in)));
    }

    public CSVParser(LineNumberReader in) {
        this.in = in;
        this.columns = new Vector<String>();
        this.warnings = new LinkedList<String>();
    }

    /**
     * Add columns to the end of the list of columns to read values from.
     * 
     * @param names The name(s) of the columns to add. If empty or
     *            {@code null}, then this is a no-op.
     */
    public void addColumns(String... names) {
        // A null array is ignored. Names are appended in the given order and duplicates are kept,
        // since fields are matched to columns by position.
        if (names == null)
            return;

        // Column changes lock the same list that next() locks, so a line is never matched against
        // a half-updated list.
        synchronized (columns) {
            for (String name : names) {
                columns.add(name);
            }
        }
    }

    /**
     * Remove columns from the list of columns to read values from.
     * 
     * @param names The name(s) of the columns that you want to stop reading
     *            values from. If empty or {@code null}, then this is a no-op.
     */
    public void remColumns(String... names) {
        if (names == null)
            return;

        synchronized (columns) {
            for (String name : names) {
                // List.remove drops only the first occurrence, so a name added twice needs two
                // removals.
                columns.remove(name);
            }
        }
    }

    /**
     * Remove all columns from the list of columns to read values from.
     */
    public void clearColumns() {
        synchronized (columns) {
            columns.clear();
        }
    }

    /**
     * Get a copy of the list of columns that this parser is watching.
     * 
     * @return The list of columns
     */
    public List<String> getColumns() {
        synchronized (columns) {
            // The list is copied under the lock, so callers neither see it mid-change nor alter
            // the parser's own list.
            return new LinkedList<String>(columns);
        }
    }

    /**
     * Safely execute a call to {@link #next()} even if an exception is thrown.
     * This method logs any exception and returns false.
     * 
     * @return True if a line was read; false otherwise; if exceptions
     *         occurred, check the logs
     */
    public boolean safeNext() {
        try {
            // On IOException, current is cleared, so getColumn throws IllegalStateException until
            // a later next() succeeds. The error message is also added to the warnings.
            return next();
        }
        catch (IOException e) {
            logger.error("Error reading inpum", e);
            warnings.add(String
                    .format("Error reading input: %s", e.getMessage()));
            this.current = null;
            return false;
        }
    }

    /**
     * Attempt to read in the values of all the columns in the next line (or
     * header line, if the first call) that has enough fields.
     * 
     * @return {@code true} if values were read in for all of the columns,
     *         {@code false} at the end of the stream.
     * @throws IOException If an IO error occurs.
     */
    public boolean next() throws IOException {
        while (true) {
            String line = in.readLine();

            // At end of stream, current keeps the last accepted line, so getColumn still returns
            // its values.
            if (line == null) // End of the stream
                return false;

            // Skip blank lines
            if (line.length() == 0)
                continue;

            // Only zero-length lines count as blank; a line of spaces is tokenized as data. Fields
            // are assigned by position, and fields beyond the number of columns are ignored.
            String[] tokens = Utils.tokenize(line, ",", false);

            synchronized (columns) {
                // If there are fewer tokens than columns, it means that there
                // is at least one column missing a value
                if (tokens.length < columns.size()) {
                    warnings.add(String
                            .format("Line %,d contains %,d columns, but we require %,d",
                                    in.getLineNumber(), tokens.length,
                                    columns.size()));
                    // A short line is skipped, and current keeps the previous accepted line until
                    // a later line is accepted.
                    continue; // To read the next line
                }

                // Scan through the tokens and read them
                // Note that there may be duplicate columns, but with different
                // values
                // Use the first one and discard subsequent ones
                // Note that duplicates with the same value are the same as
                // duplicates with different values, from our perspective; that
                // is, use the first one and discard subsequent ones
                current = new HashMap<String, String>();
                // With no columns, every non-blank line is accepted with an empty map.
                for (int x = 0; x < columns.size(); x++) {
                    String col = columns.get(x);
                    String val = tokens[x];

                    // Warn if this column has a different value
                    String oldVal = current.get(col);
                    // Empty column names skip the duplicate check, so the last value wins: columns
                    // "", "a", "" over "1,2,3" leave "3" under "". For other names the first value
                    // is kept, and a warning is added only when a later copy differs.
                    if (col.length() > 0 && oldVal != null && !oldVal.equals(val)) {
                        warnings.add(String
                                .format("Line %,d contains duplicate column with different values; using the first",
                                        in.getLineNumber()));
                    }
                    else {
                        current.put(col, val);
                    }
                }

                // If we got to here, then we had all of the required columns
                return true;
            }
        }
    }

    /**
     * Get the value of a column. {@link #next()} must return true before values
     * can be retrieved; in other words, you must have already have read a line
     * and the line must have been valid.
     * 
     * @param name The name of the column to read the value for
     * @return The value
     * @throws IllegalStateException If {@link #next()} has not successfully
     *             returned a value
     */
    public String getColumn(String name) {
        if (current == null) {
            throw new IllegalStateException("A call to next() must return true before you may read data");
        }

        // This returns null for a name that is not a column.
        return current.get(name);
    }

    /**
     * Get the current line number in the file. The header line is line 1.
     * 
     * @return The current line number
     */
    public int getLineNumber() {
        // LineNumberReader counts every line read so far, blank and skipped lines included; after
        // the header it returns 1.
        return in.getLineNumber();
    }

    /**
     * Get the list of warnings about this file. The returned list is the
     * parser's own list and will keep changing as more warnings are added.
     * 
     * @return The list of warnings
     */
    public List<String> getWarnings() {
        return warnings;
    }

    /**
     * Close the stream.
     * 
     * @throws IOException Thrown by the reader that is backing this parser
     */
    public void close() throws IOException {
        this.in.close();
    }

    /**
     * Dump all warnings to the stream and then forget them.
     * 
     * @param stream The stream to dump to
     */
    public void dumpWarnings(PrintStream stream) {
        Iterator<String> it = this.getWarnings().iterator();
        while (it.hasNext()) {
            String warning = it.next();
            // Removing through the iterator empties the live warnings list as it is printed.
            it.remove();

            stream.println(warning);
        }
    }
}
