// Stand-in for the analytics tracker library's event builder: each setter stores its value under
// its own name, and Analytics logs the stored fields.
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventBuilder {
    final Map<String, String> fields = new LinkedHashMap<>();

    public EventBuilder set(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public EventBuilder setSource(String source) {
        return set("source", source);
    }

    public EventBuilder setMessage(String message) {
        return set("message", message);
    }

    public EventBuilder setName(String name) {
        return set("name", name);
    }

    public EventBuilder setType(String type) {
        return set("type", type);
    }

    public EventBuilder setCategory(String category) {
        return set("category", category);
    }

    public EventBuilder setAction(String action) {
        return set("action", action);
    }
}
