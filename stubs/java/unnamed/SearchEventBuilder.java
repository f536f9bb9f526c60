// Stand-in for the analytics tracker library's search event: an EventBuilder holding the query.
package unnamed;

public class SearchEventBuilder extends EventBuilder {
    public SearchEventBuilder setQuery(String query) {
        set("query", query);
        return this;
    }
}
