/*
 * Pairs a file format with its URL and has no setters; equality, hashing and the text form are all
 * built from both fields and accept nulls.
 */
package unnamed;

public class YtFile {
    private YtFileFormat format;
    private String url = "";

    /**
     * Package-private, so only code in this package can create instances.
     */
    YtFile(YtFileFormat format, String url) {
        this.format = format;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public YtFileFormat getFormat() {
        return format;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a YtFile.
        if (o == null || getClass() != o.getClass()) return false;

        YtFile ytFile = (YtFile) o;

        if (format != null ? !format.equals(ytFile.format) : ytFile.format != null) return false;
        return url != null ? url.equals(ytFile.url) : ytFile.url == null;
    }

    @Override
    public int hashCode() {
        // Combines the two hashes with a multiplier of 31 over the same fields equals compares, so
        // equal files get equal hashes.
        int result = format != null ? format.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "YtFile{" +
                "format=" + format +
                ", url='" + url + '\'' +
                '}';
    }
}
