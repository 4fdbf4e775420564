/* Stand-in for the Flutter engine's FlutterView: a focusable view that shows an engine. */
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends FrameLayout {
    private FlutterEngine attachedEngine;

    public FlutterView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Only stores the engine, with no rendering or input setup, unlike Flutter's view.
     */
    public void attachToFlutterEngine(FlutterEngine engine) {
        attachedEngine = engine;
    }

    public void detachFromFlutterEngine() {
        attachedEngine = null;
    }

    public FlutterEngine getAttachedFlutterEngine() {
        return attachedEngine;
    }
}
