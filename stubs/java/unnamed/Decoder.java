// Stand-in for the key decoder. The key string is hidden on purpose; by the owner's rule this
// stand-in decodes nothing and hands back the stored text's bytes (UTF-8) as they are.
package unnamed;

import java.nio.charset.StandardCharsets;

public class Decoder {
    private static final Decoder INSTANCE = new Decoder();

    private Decoder() {
    }

    public static Decoder getInstance() {
        return INSTANCE;
    }

    public byte[] decode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
