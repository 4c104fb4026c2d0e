// Stand-in for the GoldenGate web view bridge library (com.flipboard.goldengate.Bridge): keeps
// the one serializer that bridges use to pass values to and from JavaScript.
package com.flipboard.goldengate;

public abstract class Bridge {
    private static JsonSerializer jsonSerializer;

    public static void setJsonSerializer(JsonSerializer serializer) {
        jsonSerializer = serializer;
    }

    public static JsonSerializer getJsonSerializer() {
        return jsonSerializer;
    }
}
