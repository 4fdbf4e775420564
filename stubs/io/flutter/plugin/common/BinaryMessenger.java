/*
 * Stand-in for the Flutter engine's BinaryMessenger. The engine is the host program and is not
 * rebuilt: here a messenger keeps the handlers that channels register, by channel name, and the
 * Dart side (the start and the tests) reaches them through invokeMethod, listen and cancel, with
 * no byte codec. Like the engine, method handlers run on the main thread, or on a background
 * thread when their channel was given a background task queue.
 */
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BinaryMessenger {
    public interface TaskQueue {}

    private static final class BackgroundTaskQueue implements TaskQueue {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, TaskQueue> taskQueues = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();

    public TaskQueue makeBackgroundTaskQueue() {
        return new BackgroundTaskQueue();
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue queue) {
        if (handler == null) {
            methodHandlers.remove(channel);
            taskQueues.remove(channel);
            return;
        }
        methodHandlers.put(channel, handler);
        if (queue != null) {
            taskQueues.put(channel, queue);
        } else {
            taskQueues.remove(channel);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    public boolean hasChannel(String channel) {
        return methodHandlers.containsKey(channel) || streamHandlers.containsKey(channel);
    }

    /** The Dart side's method call; an uncaught exception answers "error" as the engine does. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        Runnable call = () -> {
            try {
                handler.onMethodCall(new MethodCall(method, arguments), result);
            } catch (RuntimeException error) {
                result.error("error", error.getMessage(), null);
            }
        };
        TaskQueue queue = taskQueues.get(channel);
        if (queue instanceof BackgroundTaskQueue) {
            ((BackgroundTaskQueue) queue).executor.execute(call);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }

    /** The Dart side opens an event stream; false when nothing handles the channel. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, sink);
        return true;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }
}
