/*
 * Entry point for sending events through a process-wide component. initialize must run before
 * getInstance, which otherwise throws IllegalStateException. send stamps each request with both
 * clocks, puts its event's priority on the transport context and hands it to the Scheduler.
 * createTransport builds transports for a destination using the encodings that destination
 * supports.
 */
package com.oblevex.justin.obscured;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

public class TransportRuntime implements TransportInternal {

  /**
   * Volatile so the double-checked locking in initialize publishes a fully built component to
   * other threads.
   */
  public static volatile TransportRuntimeComponent INSTANCE;
  public final Clock eventClock;
  public final Clock uptimeClock;
  public final Scheduler scheduler;
  public final RuntimeConfig config;

  public TransportRuntime(
      Clock eventClock,
      Clock uptimeClock,
      Scheduler scheduler,
      RuntimeConfig config,
      RuntimeInitializer initializer) {
    this.eventClock = eventClock;
    this.uptimeClock = uptimeClock;
    this.scheduler = scheduler;
    this.config = config;
    // Runs after all fields are assigned, so the initializer sees a fully set-up runtime.
    initializer.initialize();
  }

  public static TransportRuntime getInstance() {
    if (INSTANCE == null) {
      throw new IllegalStateException("Not initialized!");
    }

    return INSTANCE.getTransportRuntime();
  }

  public static Set<Encoding> getEncodings(Destination transportContext) {
    if (transportContext instanceof EncodedDestination) {
      // Destinations that declare encodings get a read-only view of that set; all others get only
      // "proto".
      return Collections.unmodifiableSet(((EncodedDestination) transportContext).getSupportedEncodings());
    }

    return Collections.singleton(Encoding.of("proto"));
  }

  public static void initialize(Context context) {
    // The second null check inside the lock stops two threads that both passed the first check
    // from building two components; later calls with another context are ignored.
    if (INSTANCE == null) {
      synchronized (TransportRuntime.class) {
        if (INSTANCE == null) {
          INSTANCE = TransportRuntimeComponentFactory.builder().setApplicationContext(context).build();
        }
      }
    }
  }

  @Override
  public void send(SendRequest event, TransportScheduleCallback callback) {
    // The scheduled context is the request's context with its priority replaced by the event's own
    // priority.
    scheduler.schedule(
        event
            .getTransportContext()
            .withPriority(event.getEvent().getPriority()),
        buildEvent(event),
        callback);
  }

  /**
   * Both timestamps are read when the event is built, that is when send is called, not when the
   * scheduler later handles it.
   */
  public final EventInternal buildEvent(SendRequest event) {
    return EventInternal.builder()
        .setEventMillis(eventClock.getTime())
        .setUptimeMillis(uptimeClock.getTime())
        .setTransportName(event.getTransportName())
        .setEncodedPayload(new EncodedPayload(event.getEncoding(), event.getPayload()))
        .setCode(event.getEvent().getCode())
        .build();
  }

  public RuntimeConfig getConfig() {
    return config;
  }

  public Transport createTransport(Destination transportContext) {
    return new TransportImpl(
        getEncodings(transportContext),
        TransportContext.builder().setBackendName(transportContext.getName()).setExtras(transportContext.getExtras()).build(),
        this);
  }
}
