/*
 * Stand-in for React Native's Hermes sampling profiler (no JS engine runs here): enable and
 * disable switch sampling, and a dump writes an empty Chrome .cpuprofile, since there are no JS
 * samples to record.
 */
package com.facebook.hermes.instrumentation;

import java.io.FileWriter;
import java.io.IOException;

public final class HermesSamplingProfiler {
  private static volatile boolean enabled;

  private HermesSamplingProfiler() {}

  public static void enable() {
    enabled = true;
  }

  public static void disable() {
    enabled = false;
  }

  public static void dumpSampledTraceToFile(String fileName) throws IOException {
    if (!enabled) {
      throw new IllegalStateException("sampling profiler is not enabled");
    }
    try (FileWriter out = new FileWriter(fileName)) {
      out.write("{\"nodes\":[],\"startTime\":0,\"endTime\":0,\"samples\":[],\"timeDeltas\":[]}");
    }
  }
}
