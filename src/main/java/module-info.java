/**
 * Exports the javax.json API packages and finds JsonProvider implementations through
 * ServiceLoader.
 */
module org.glassfish.java.json {
    exports javax.json;
    exports javax.json.spi;
    exports javax.json.stream;
    uses javax.json.spi.JsonProvider;
}
