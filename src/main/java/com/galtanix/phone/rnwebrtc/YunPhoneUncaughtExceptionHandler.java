/*
 * Records a Java crash to a file in the app's private files directory so that a later launch can
 * read it and then clear it. install wraps whatever default uncaught-exception handler already
 * exists. The new handler writes the report first, then passes the same thread and throwable to
 * the previous handler. readPendingCrash and clearPendingCrash form the read side. All three file
 * operations share FILE_LOCK, so a read or delete never overlaps a write within this process.
 */
package com.galtanix.phone.rnwebrtc;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * 轻量崩溃现场（Java 部分，无信号处理）。
 * <p>
 * - 未捕获 Throwable 栈落盘到 files/yunphone_pending_crash.txt
 */
public final class YunPhoneUncaughtExceptionHandler {

  public static final String PENDING_CRASH_FILENAME = "yunphone_pending_crash.txt";

  private static final String TAG = "YunPhone.Crash";
  /**
   * Read cap in characters. readFileUtf8Limited also stops reading once it has four bytes per
   * character, which is 16384 × 4 = 65536 bytes.
   */
  private static final int MAX_READ_CHARS = 16384;
  private static final int MAX_STACK_CHARS = 12000;
  private static final Object FILE_LOCK = new Object();

  private YunPhoneUncaughtExceptionHandler() {
  }

  public static void install(final Context context) {
    // Only the application context is captured, so the long-lived handler does not keep the
    // context that was passed in.
    final Context ctx = context.getApplicationContext();
    final Thread.UncaughtExceptionHandler previous =
      Thread.getDefaultUncaughtExceptionHandler();
    Thread.UncaughtExceptionHandler handler =
      new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
          // Any failure while writing is swallowed so that the previous handler is still reached
          // with the original throwable.
          try {
            writePendingCrash(ctx, thread, throwable);
          } catch (Throwable ignore) {
            // 崩溃兜底禁止再抛
          }
          if (previous != null) {
            previous.uncaughtException(thread, throwable);
          }
        }
      };
    Thread.setDefaultUncaughtExceptionHandler(handler);
  }

  private static void writePendingCrash(
    Context context,
    Thread thread,
    Throwable throwable
  ) {
    synchronized (FILE_LOCK) {
      try {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        String stack = sw.toString();
        if (stack.length() > MAX_STACK_CHARS) {
          // For example, a 15000-character stack keeps its first 12000 characters plus the
          // truncation marker.
          stack = stack.substring(0, MAX_STACK_CHARS) + "\n…(truncated)";
        }
        String message = throwable.getMessage();
        if (message == null) {
          message = "";
        }
        // Line breaks in the message become spaces, so each header field stays on one line above
        // the --- separator.
        message = message.replace('\r', ' ').replace('\n', ' ');
        String body =
          "crashAtMs=" + System.currentTimeMillis() + "\n" +
            "thread=" + (thread != null ? thread.getName() : "?") + "\n" +
            "exception=" + throwable.getClass().getName() + "\n" +
            "message=" + message + "\n" +
            "---\n" +
            stack;
        File dir = context.getFilesDir();
        File file = new File(dir, PENDING_CRASH_FILENAME);
        // Passing false opens the file for overwrite, so only the most recent crash is kept.
        try (OutputStreamWriter osw = new OutputStreamWriter(
          new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
          osw.write(body);
        }
      } catch (Exception e) {
        Log.w(TAG, "write pending crash failed", e);
      }
    }
  }

  public static String readPendingCrash(Context context) {
    if (context == null) {
      return null;
    }
    synchronized (FILE_LOCK) {
      File file = new File(context.getFilesDir(), PENDING_CRASH_FILENAME);
      // A missing file, a non-regular file and an empty file all mean there is no pending crash.
      if (!file.isFile() || file.length() == 0L) {
        return null;
      }
      try {
        String content = readFileUtf8Limited(file, MAX_READ_CHARS);
        if (content == null || content.trim().isEmpty()) {
          return null;
        }
        // Whitespace-only content also yields null, and any returned text is trimmed.
        return content.trim();
      } catch (Exception e) {
        Log.w(TAG, "read pending crash failed", e);
        return null;
      }
    }
  }

  public static void clearPendingCrash(Context context) {
    if (context == null) {
      return;
    }
    synchronized (FILE_LOCK) {
      try {
        // The result of the delete is ignored, so an already missing file is not treated as an
        // error.
        File file = new File(context.getFilesDir(), PENDING_CRASH_FILENAME);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
      } catch (Exception ignore) {
      }
    }
  }

  private static String readFileUtf8Limited(File file, int maxChars) throws Exception {
    try (FileInputStream fis = new FileInputStream(file)) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = fis.read(buf)) > 0) {
        bos.write(buf, 0, n);
        // The size check runs after each 4096-byte chunk, so the buffer can pass the byte cap by
        // up to one chunk before the loop stops.
        if (bos.size() >= maxChars * 4) {
          break;
        }
      }
      String s = bos.toString(StandardCharsets.UTF_8.name());
      if (s.length() > maxChars) {
        return s.substring(0, maxChars) + "\n…(read truncated)";
      }
      return s;
    }
  }
}
