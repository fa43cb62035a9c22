/*
 * Holds a single string used as a file-name prefix.
 */
package unnamed;

public class PathConstants {
    public static final String FILE_PREFIX = "ArtFilter_";
}
