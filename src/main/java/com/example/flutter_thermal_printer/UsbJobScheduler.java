/*
 * Runs USB operations one at a time on a single daemon worker thread, each with a deadline
 * enforced both by a watchdog timer and by checks inside the operation. submit queues a Job under
 * the shared lock and schedules expire; work takes jobs in order, runs the operation and reports
 * through finish, which posts at most one callback through the Dispatcher. When the running job
 * expires, the queued jobs are cancelled, new jobs are refused until the worker returns, and the
 * worker is interrupted. A print job that fails after starting a write is reported as
 * USB_PRINT_UNCERTAIN with the bytes accepted and its phase.
 */
package com.example.flutter_thermal_printer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Serializes blocking USB I/O on a single worker thread with per-job deadlines. */
final class UsbJobScheduler {
  /**
   * Callbacks are always delivered through this, never from the worker or watchdog directly.
   */
  interface Dispatcher { void post(Runnable task); }
  interface Operation { Object run(Job job) throws Exception; }
  interface Callback {
    void success(Object value);
    void error(Failure failure);
  }

  /**
   * Shared by a client's jobs; once attached is false, their check calls fail and pending
   * callbacks are dropped.
   */
  static final class Owner { volatile boolean attached = true; }

  static final class Failure extends Exception {
    final String code;
    final boolean mayHavePrinted;
    final int bytesAccepted;
    final String phase;

    Failure(String code, String message, boolean mayHavePrinted, int bytesAccepted, String phase) {
      super(message);
      this.code = code;
      this.mayHavePrinted = mayHavePrinted;
      this.bytesAccepted = bytesAccepted;
      this.phase = phase;
    }

    Map<String, Object> details() {
      Map<String, Object> result = new HashMap<>();
      result.put("mayHavePrinted", mayHavePrinted);
      result.put("bytesAccepted", bytesAccepted);
      result.put("phase", phase);
      return result;
    }
  }

  static final class Job {
    final Owner owner;
    final Operation operation;
    final Callback callback;
    final long deadline;
    final boolean print;
    volatile boolean cancelled;
    /**
     * Once set, any failure of a print job is reported as uncertain.
     */
    volatile boolean attemptedWrite;
    /**
     * Counts like attemptedWrite when classifying a print job's failure.
     */
    volatile boolean cleanup;
    volatile int bytesAccepted;
    volatile String phase = "queued";
    /**
     * alarm and complete are read and written only while holding the scheduler lock.
     */
    ScheduledFuture<?> alarm;
    boolean complete;

    Job(Owner owner, Operation operation, Callback callback, long deadline, boolean print) {
      this.owner = owner;
      this.operation = operation;
      this.callback = callback;
      this.deadline = deadline;
      this.print = print;
    }

    void check() throws Failure {
      if (cancelled || !owner.attached || System.nanoTime() >= deadline) {
        throw failure("USB_TIMEOUT", "USB operation expired or was cancelled");
      }
    }

    /**
     * Locks the job like expire's cancellation does, so a write is marked only if the job was
     * still live at that moment.
     */
    synchronized void beginWrite() throws Failure {
      check();
      attemptedWrite = true;
    }

    int transferTimeoutMillis() throws Failure {
      check();
      long nanos = deadline - System.nanoTime();
      // Clamps the remaining time to 1..5000 ms per transfer. Example: 12.3 s left gives 5000; 0.4
      // ms left truncates to 0 and is raised to 1.
      return (int) Math.max(1, Math.min(5000, TimeUnit.NANOSECONDS.toMillis(nanos)));
    }

    Failure failure(String code, String message) {
      // Non-print jobs always keep the given code.
      boolean uncertain = print && (attemptedWrite || cleanup);
      return new Failure(uncertain ? "USB_PRINT_UNCERTAIN" : code, message,
          uncertain, bytesAccepted, phase);
    }
  }

  private final Dispatcher dispatcher;
  private final int capacity;
  private final long timeoutMillis;
  private final Object lock = new Object();
  private final ArrayDeque<Job> queue = new ArrayDeque<>();
  private final ScheduledExecutorService timer;
  private final Thread worker;
  private Job running;
  private boolean blocked;

  UsbJobScheduler(Dispatcher dispatcher, int capacity, long timeoutMillis) {
    this.dispatcher = dispatcher;
    this.capacity = capacity;
    this.timeoutMillis = timeoutMillis;
    timer = Executors.newSingleThreadScheduledExecutor(task -> {
      Thread thread = new Thread(task, "acme-usb-watchdog");
      thread.setDaemon(true);
      return thread;
    });
    worker = new Thread(this::work, "acme-usb-hardware");
    worker.setDaemon(true);
    worker.start();
  }

  void submit(Owner owner, boolean print, Operation operation, Callback callback) {
    Job job = new Job(owner, operation, callback,
        System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis), print);
    synchronized (lock) {
      // Jobs from a detached owner are dropped without any callback.
      if (!owner.attached) return;
      // blocked means an expired job still occupies the worker, so new jobs fail with USB_BUSY
      // instead of waiting behind a possibly hung call.
      if (blocked || queue.size() >= capacity) {
        finish(job, null, job.failure("USB_BUSY", "USB worker unavailable; job not started"));
        return;
      }
      queue.add(job);
      // The watchdog fires even if the worker is stuck inside a blocking transfer.
      job.alarm = timer.schedule(() -> expire(job), timeoutMillis, TimeUnit.MILLISECONDS);
      lock.notifyAll();
    }
  }

  void detach(Owner owner) {
    synchronized (lock) {
      owner.attached = false;
      // Iterates over a copy because cancelQueued removes from the queue.
      for (Job job : queue.toArray(new Job[0])) {
        if (job.owner == owner) cancelQueued(job, "USB_DETACHED", "Engine detached");
      }
      if (running != null && running.owner == owner) {
        // The running job is reported failed at once instead of waiting for its operation to
        // return.
        expire(running);
      }
    }
  }

  private void cancelQueued(Job job, String code, String message) {
    queue.remove(job);
    job.cancelled = true;
    finish(job, null, job.failure(code, message));
  }

  private void expire(Job job) {
    synchronized (lock) {
      // A job already reported by the worker, a cancellation or an earlier expiry is left alone.
      if (job.complete) return;
      // Synchronized with beginWrite so a write cannot start between its check and the cancellation.
      synchronized (job) {
        job.cancelled = true;
      }
      // Jobs queued behind an expired running job are cancelled, and blocked holds off new ones
      // until the worker's finally block clears it.
      if (running == job) {
        blocked = true;
        for (Job queued : queue.toArray(new Job[0])) {
          cancelQueued(queued, "USB_QUEUE_CANCELLED",
              "Previous USB job timed out; this job never started");
        }
        worker.interrupt();
      } else {
        queue.remove(job);
      }
      // Reported now; the worker's later finish for this job does nothing because complete is set.
      finish(job, null, job.failure("USB_TIMEOUT", "USB job exceeded its deadline"));
    }
  }

  private void finish(Job job, Object value, Failure failure) {
    if (job.complete) return;
    job.complete = true;
    // If the watchdog already fired, expire sees complete and returns.
    if (job.alarm != null) job.alarm.cancel(false);
    dispatcher.post(() -> {
      // Checked on the dispatcher side, so a detach after finish still suppresses the callback.
      if (!job.owner.attached) return;
      if (failure == null) job.callback.success(value);
      else job.callback.error(failure);
    });
  }

  private void work() {
    while (true) {
      Job job;
      synchronized (lock) {
        while (queue.isEmpty()) {
          // Interrupts while idle are ignored; the loop waits again.
          try { lock.wait(); } catch (InterruptedException ignored) { }
        }
        job = queue.remove();
        // A job already completed is skipped without running.
        if (job.complete) continue;
        running = job;
      }
      Object result = null;
      Failure failure = null;
      try {
        job.check();
        job.phase = "preflight";
        result = job.operation.run(job);
        // A result obtained after cancellation or the deadline becomes a failure.
        job.check();
      } catch (Failure expected) {
        failure = expected;
      } catch (Exception unexpected) {
        // Any other exception becomes USB_OPERATION_FAILED, or USB_PRINT_UNCERTAIN for a print job
        // that began writing.
        failure = job.failure("USB_OPERATION_FAILED", unexpected.toString());
      } finally {
        synchronized (lock) {
          // Past the deadline, jobs queued behind this one are cancelled and a late success is
          // replaced by a timeout.
          if (System.nanoTime() >= job.deadline) {
            for (Job queued : queue.toArray(new Job[0])) {
              cancelQueued(queued, "USB_QUEUE_CANCELLED",
                  "Previous USB job timed out; this job never started");
            }
            if (failure == null) failure = job.failure("USB_TIMEOUT", "USB job exceeded its deadline");
          }
          // Has no effect if expire already reported the job; clearing running and blocked then
          // lets submissions queue again.
          finish(job, result, failure);
          running = null;
          blocked = false;
          // Do not propagate a stale interruption from an expired, abandoned job into the next job.
          Thread.interrupted();
        }
      }
    }
  }
}
