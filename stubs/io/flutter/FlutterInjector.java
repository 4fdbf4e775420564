/*
 * Stand-in for the Flutter engine's FlutterInjector (the Flutter engine is the host program and is
 * not rebuilt here). It only tells where the app's Flutter bundle lies.
 */
package io.flutter;

public final class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();
    private final FlutterLoader loader = new FlutterLoader();

    public static FlutterInjector instance() {
        return INSTANCE;
    }

    public FlutterLoader flutterLoader() {
        return loader;
    }

    public static final class FlutterLoader {
        public String findAppBundlePath() {
            return "flutter_assets";
        }
    }
}
