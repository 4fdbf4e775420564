/*
 * Stand-in for the Flutter engine's DartExecutor. No Dart runs here: it keeps the entry point it
 * was asked to run and the engine's messenger, which the Dart side (the start, the tests) uses.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor {
    public static final class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointLibrary;
        public final String dartEntrypointFunction;

        public DartEntrypoint(String pathToBundle, String dartEntrypointLibrary, String dartEntrypointFunction) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointLibrary = dartEntrypointLibrary;
            this.dartEntrypointFunction = dartEntrypointFunction;
        }
    }

    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private DartEntrypoint entrypoint;

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        this.entrypoint = entrypoint;
    }

    public DartEntrypoint getEntrypoint() {
        return entrypoint;
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
