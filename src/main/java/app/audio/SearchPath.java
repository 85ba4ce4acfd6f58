package app.audio;

/**
 *  Holds a directory used for lookup.
 */
public final class SearchPath {

    public final String path;        // the directory
    public final boolean localOnly;

    /**
     *  Constructor just to initialize final fields.
     *
     * @param localOnly the flag stored with the path
     * @param path the directory
     */
    public SearchPath (final boolean localOnly, final String path) {
        this.localOnly = localOnly;
        this.path = path;
    }

    /**
     *  Compares the path only,
     * @param other an object of the same class
     * @return true when equal
     */
    @Override
    public final boolean equals (final Object other) {
        // Only path is compared, so two entries with different localOnly are equal. other must be
        // a SearchPath.
        return this.path.equals(((SearchPath)other).path);
    }
}
