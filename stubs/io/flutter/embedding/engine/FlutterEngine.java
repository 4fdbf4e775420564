/*
 * Stand-in for the Flutter engine (the host program, not rebuilt here). An engine holds its
 * messenger, its plugins and the lifecycle state it reports to Dart. Engines that are alive are
 * listed in RUNNING, which is how the Dart side (the start and the tests) finds their channels.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterEngine {
    public static final List<FlutterEngine> RUNNING = new CopyOnWriteArrayList<>();

    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins;
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel();

    /**
     * Flutter's engine also starts Dart and registers the generated plugins when built; this one
     * does neither, so FlutterActivity's configureFlutterEngine does the registering.
     */
    public FlutterEngine(Context context) {
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), dartExecutor.getBinaryMessenger()));
        RUNNING.add(this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    /**
     * Only removes the plugins and unlists the engine; Flutter's destroy also shuts down Dart and
     * its native side.
     */
    public void destroy() {
        plugins.removeAll();
        RUNNING.remove(this);
    }

    /** The lifecycle state the host reports to Dart. */
    public static final class LifecycleChannel {
        private volatile String state = "detached";

        /**
         * Only stored here; Flutter's channel sends the state on to Dart.
         */
        public void appIsResumed() {
            state = "resumed";
        }

        public void appIsPaused() {
            state = "paused";
        }

        public String getState() {
            return state;
        }
    }

    /** The engine's plugins: attached to the engine when added, and to the host activity. */
    public static final class Plugins {
        private final FlutterPlugin.FlutterPluginBinding engineBinding;
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
        private ActivityPluginBinding activityBinding;

        Plugins(FlutterPlugin.FlutterPluginBinding engineBinding) {
            this.engineBinding = engineBinding;
        }

        public void add(FlutterPlugin plugin) {
            if (plugins.containsKey(plugin.getClass())) {
                return;
            }
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(engineBinding);
            if (plugin instanceof ActivityAware && activityBinding != null) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.containsKey(pluginClass);
        }

        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.get(pluginClass);
        }

        public void attachToActivity(Activity activity) {
            activityBinding = new ActivityPluginBinding(activity);
            for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
                }
            }
        }

        public void detachFromActivity() {
            if (activityBinding == null) {
                return;
            }
            for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
            activityBinding = null;
        }

        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            return activityBinding != null
                    && activityBinding.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        void removeAll() {
            detachFromActivity();
            for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
                plugin.onDetachedFromEngine(engineBinding);
            }
            plugins.clear();
        }
    }
}
