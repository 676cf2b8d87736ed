/*
 * Stand-in for Flutter's BinaryMessenger (the Flutter engine is not served). Messages travel
 * in-process as objects, not bytes: the native side registers a handler per channel name, and
 * whatever plays Dart's part receives what native code sends.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Receives one message sent on a channel and answers it through reply. */
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Sends a message from native code to the Dart side; callback, if any, gets Dart's answer. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets (or clears, with null) the native handler of a channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
