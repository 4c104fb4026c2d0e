// Stand-in for the JSON serializer interface of the GoldenGate web view bridge library
// (com.flipboard.goldengate.JsonSerializer): how values cross between Java and JavaScript.
package com.flipboard.goldengate;

public interface JsonSerializer {
    <T> String toJson(T object);

    <T> T fromJson(String json, Class<T> type);
}
