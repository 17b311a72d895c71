package com.evrerix.util;

import java.math.BigInteger;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/** Version class to facilitate comparing versions. */
public class Version implements Comparable<Version> {
    /** The version string. */
    protected final String version;
    
    /**
     * Create a Version for a given version string.
     * 
     * @param version The version string.
     */
    public Version(String version) {
        this.version = version;
    }
    
    /**
     * Compare another version to this one.
     * 
     * @param other The other version.
     * @return A negative number if this is less than the other, 0 if they are
     *   equal, and a positive number if this is greater than the other.
     */
    public int compareTo(Version other) {
        // equals is case-sensitive, while the token comparison below ignores case.
        if(this.equals(other)) return 0;
        
        /* Go down the line and see if we find a mismatch. Tokenize
         * both version strings and compare them token by token until
         * either one runs out.
         */
        StringTokenizer thisTok = new StringTokenizer(version, ".");
        // StringTokenizer skips empty tokens, so "1..2" compares like "1.2".
        StringTokenizer thatTok = new StringTokenizer(other.version, ".");
        
        while(thisTok.hasMoreTokens() && thatTok.hasMoreTokens()) {
            String thisNext = thisTok.nextToken();
            String thatNext = thatTok.nextToken();
            
            if(thisNext.equalsIgnoreCase(thatNext)) {
                // If we are lucky, this case handles a lot of the constant portions
                continue;
            } else {
                // Try as a number
                BigInteger thisNum, thatNum;
                
                try {
                    // Maybe simple numbers?
                    thisNum = new BigInteger(thisNext);
                    thatNum = new BigInteger(thatNext);
                    
                    if(thisNum.equals(thatNum)) {
                        continue;
                    } else {
                        // Numeric order, not text order: "10" against "9" gives 1.
                        return thisNum.compareTo(thatNum);
                    }
                } catch(NumberFormatException nfe) {
                    /* Wasn't a simple number; check for a prefix number. Just
                     * go down the strings, trying to parse integers from them.
                     */
                    
                    if(thisNext.startsWith(thatNext)) {
                        // "3b.." > "3"
                        return 1;
                    } else if(thatNext.startsWith(thisNext)) {
                        // "3" < "3b"
                        return -1;
                    }
                    
                    // Here's the painful approach
                    BigInteger[] ithisNext = getNumericPortions(thisNext);
                    // E.g. "2rc10" splits into [2, 'r', 'c', 10] and "2rc9" into [2, 'r', 'c', 9],
                    // so the last group decides and the result is positive.
                    BigInteger[] ithatNext = getNumericPortions(thatNext);
                    
                    // Look for the end of one or a mismatch
                    for(int idx = 0; idx < ithisNext.length; idx++) {
                        if(idx >= ithatNext.length) return 1; // This one has more groups
                        // The first differing group decides. Letters compare by their lower-case
                        // char code.
                        if(!ithisNext[idx].equals(ithatNext[idx])) {
                            return ithisNext[idx].compareTo(ithatNext[idx]);
                        }
                    }
                    
                    // All groups matched, so look at the next token
                    if(ithisNext.length == ithatNext.length) continue;
                    // This one ran out of groups first
                    return -1;
                }
            }
        }
        
        // One ran out of tokens with no mismatch found: the one with more tokens is later
        if(thisTok.hasMoreTokens()) return 1;
        return thatTok.hasMoreTokens() ? -1 : 0;
    }
    
    /**
     * Get the numeric portions from a string, where each character or run of
     * numeric characters constitutes a group. Letters are folded to lower case.
     * 
     * @param str The string to split.
     * @return A list of the groups, where a character or group of digits
     *   becomes an entry.
     */
    private static BigInteger[] getNumericPortions(String str) {
        // Each non-digit becomes its own group holding its lower-case char code, and each run of
        // digits becomes one integer: "12b" gives [12, 98].
        char[] chars = str.toCharArray();
        List<BigInteger> groups = new Vector<BigInteger>();
        
        int start = 0;
        for(int idx = 0; idx < chars.length; idx++) {
            // Uses Character.isDigit, so non-ASCII digits also count as part of a number.
            if(Character.isDigit(chars[idx])) continue;
            
            if(start < idx) {
                // Skipped over a number, add it
                groups.add(new BigInteger(new String(chars,
                                                     start,
                                                     idx - start)));
                groups.add(BigInteger.valueOf(Character.toLowerCase(chars[idx])));
                start = idx + 1;
            } else {
                groups.add(BigInteger.valueOf(Character.toLowerCase(chars[idx])));
                start = idx + 1;
            }
        }
        
        // Adds a number at the end of the string, which the loop never reaches.
        if(start < chars.length) {
            // Trailing number
            groups.add(new BigInteger(new String(chars, start, chars.length - start)));
        }
        
        return groups.toArray(new BigInteger[0]);
    }
    
    /**
     * Exact string match. hashCode uses the same string, so equal versions hash alike.
     */
    @Override public boolean equals(Object o) {
        if(!(o instanceof Version)) return false;
        Version other = (Version)o;
        
        return this.version.equals(other.version);
    }
    
    @Override public String toString() {
        return version;
    }
    
    @Override public int hashCode() {
        return version.hashCode();
    }
}
