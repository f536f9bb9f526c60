// Stand-in for the stream extractor library's video details: the app reads none of them, so it
// holds none.
package unnamed;

public class VideoMeta {
}
