// Stand-in for the stream extractor library's video details: only the video id, taken from the
// watch URL's v parameter.
package unnamed;

public class VideoMeta {
    private final String videoId;

    VideoMeta(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }
}
