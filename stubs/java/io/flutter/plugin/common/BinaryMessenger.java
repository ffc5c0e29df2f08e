// Stand-in for Flutter's BinaryMessenger (io.flutter.plugin.common): the Dart side is not rebuilt. The
// messenger keeps each channel's stream handler so that a run playing Dart can listen to it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<String, EventChannel.StreamHandler>();

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** The handler set on the named event channel, or null; Dart calls its onListen/onCancel. */
    public EventChannel.StreamHandler getStreamHandler(String channel) {
        return streamHandlers.get(channel);
    }
}
