package app.audio;

/**
 * Stores meta data of a single entry in the lookup index.
 */
public final class SongEntry implements Comparable {

    public final int[] hashes;             // fingerprint hashes in frame order
    final String sortKey;           // key used for sorting and prefix search
    final String displayName;       // the name shown for the entry


    /**
     * The hashes array is kept, not copied. Changing it after addEntry leaves postings pointing at
     * the old values.
     */
    SongEntry (final int[] hashes, final String displayName, final String sortKey) {
        this.hashes = hashes;
        this.displayName = displayName;
        this.sortKey = sortKey;
    }

    /**
     *  The GUI needs for the text displaying, so we return here the display name.
     * @return the display name of the track
     */
    @Override
    public final String toString () {
        return displayName;
    }

    /**
     * Compares by the sort key.
     *
     * @param other the entry to compare with
     * @return a negative, zero, or a positive integer when this entry
     *         is less than, equal to, or greater than the other
     * @see java.lang.Comparable#compareTo(Object)
     */
    public int compareKey (final SongEntry other) {
        // String.compareTo is case-sensitive and orders by UTF-16 code unit, so this order need
        // not follow the displayed names.
        return this.sortKey.compareTo(other.sortKey);
    }

    /**
     * Returns a negative, zero, or a positive integer when 
     * object is less than, equal to, or greater than another.
     *
     * @param other a comparable object
     * @return a negative, zero, or a positive integer when that object
     *         is less than, equal to, or greater than another
     * @see #compareKey(SongEntry other)
     * @see java.lang.Comparable#compareTo(Object)
     */
    @Override
    public int compareTo (final Object other) {
        // other must be a SongEntry, otherwise the cast throws ClassCastException.
        return this.compareKey((SongEntry)other);
    }
}
