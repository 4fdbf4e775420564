/* Stand-in for the Flutter engine's StandardMethodCodec; values pass undecoded here. */
package io.flutter.plugin.common;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {}
}
