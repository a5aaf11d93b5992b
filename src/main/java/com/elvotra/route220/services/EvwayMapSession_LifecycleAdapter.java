/*
 * Forwards lifecycle events to an EvwayMapSession. Start and stop bind and unbind its location
 * service, and resume and pause register and unregister its broadcast receiver. The receiver is
 * therefore registered only while the owner is resumed, and the service is bound only while it is
 * started.
 */
package com.elvotra.route220.services;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class EvwayMapSession_LifecycleAdapter implements GeneratedAdapter {
  final EvwayMapSession mReceiver;

  EvwayMapSession_LifecycleAdapter(EvwayMapSession receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    final boolean hasLogger = logger != null;
    // This adapter handles no ON_ANY callbacks, so that pass returns before any event is checked.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      // When a logger is given, the method runs only if the logger approves the call; without a
      // logger it always runs.
      if (!hasLogger || logger.approveCall("bindLocationService", 1)) {
        mReceiver.bindLocationService();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      if (!hasLogger || logger.approveCall("unbindLocationService", 1)) {
        mReceiver.unbindLocationService();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_RESUME) {
      if (!hasLogger || logger.approveCall("registerBroadcastReceiver", 1)) {
        mReceiver.registerBroadcastReceiver();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_PAUSE) {
      if (!hasLogger || logger.approveCall("unregisterBroadcastReceiver", 1)) {
        mReceiver.unregisterBroadcastReceiver();
      }
      return;
    }
  }
}
