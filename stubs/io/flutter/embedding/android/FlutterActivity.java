/*
 * Stand-in for the Flutter engine's FlutterActivity (the host program, not rebuilt here). As in
 * the engine, onCreate takes the engine from provideFlutterEngine or creates one, shows it in a
 * FlutterView, attaches the engine's plugins to the activity and calls configureFlutterEngine,
 * whose default registers io.flutter.plugins.GeneratedPluginRegistrant. Permission results go to
 * the plugins' listeners; onDestroy detaches the plugins and destroys the engine when
 * shouldDestroyEngineWithHost says so: by default one it created, not one provideFlutterEngine
 * handed over, unless the intent's "destroy_engine_with_activity" says otherwise. The activity is
 * a LifecycleOwner through androidx's LifecycleRegistry.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private FlutterEngine flutterEngine;
    private FlutterView flutterView;
    private boolean engineFromHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        FlutterEngine provided = provideFlutterEngine(this);
        engineFromHost = provided != null;
        flutterEngine = provided != null ? provided : new FlutterEngine(this);
        flutterView = new FlutterView(this);
        setContentView(flutterView);
        flutterView.attachToFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("GeneratedPluginRegistrant could not register the plugins", error);
        }
    }

    public boolean shouldDestroyEngineWithHost() {
        return getIntent().getBooleanExtra("destroy_engine_with_activity", !engineFromHost);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        flutterEngine.getLifecycleChannel().appIsResumed();
    }

    @Override
    protected void onPause() {
        flutterEngine.getLifecycleChannel().appIsPaused();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        flutterEngine.getPlugins().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getPlugins().detachFromActivity();
        flutterView.detachFromFlutterEngine();
        if (shouldDestroyEngineWithHost()) flutterEngine.destroy();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}
