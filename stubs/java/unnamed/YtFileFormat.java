// Stand-in for the stream extractor library's stream format: itag, height and audio bitrate
// (-1 for a stream without audio).
package unnamed;

public class YtFileFormat {
    private final int itag;
    private final int height;
    private final int audioBitrate;

    YtFileFormat(int itag, int height, int audioBitrate) {
        this.itag = itag;
        this.height = height;
        this.audioBitrate = audioBitrate;
    }

    public int getHeight() {
        return height;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        YtFileFormat other = (YtFileFormat) o;
        return itag == other.itag && height == other.height && audioBitrate == other.audioBitrate;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * itag + height) + audioBitrate;
    }

    @Override
    public String toString() {
        return "YtFileFormat{itag=" + itag + ", height=" + height + ", audioBitrate=" + audioBitrate + '}';
    }
}
