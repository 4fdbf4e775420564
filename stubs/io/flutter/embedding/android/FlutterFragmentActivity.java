/* Stand-in for the Flutter engine's FlutterFragmentActivity; it hosts an engine as FlutterActivity does. */
package io.flutter.embedding.android;

public class FlutterFragmentActivity extends FlutterActivity {}
