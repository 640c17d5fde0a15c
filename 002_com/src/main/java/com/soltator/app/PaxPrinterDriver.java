/*
 * Drives a PAX printer through the Neptune SDK by reflection alone, so no SDK type appears in the
 * code and the supplied class loader decides which entry class is used. connect runs the lookup on
 * a daemon thread with a timeout, tries two entry classes in order, and wraps the printer object
 * in a Session that resolves its methods once. Printer calls go through call, which records the
 * current stage and turns non-zero numeric returns and reflection errors into a Failure carrying
 * that stage and the unwrapped root cause.
 */
package com.soltator.app;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Reflection-based binding to the PAX Neptune printer API. */
public final class PaxPrinterDriver {
  private PaxPrinterDriver() {}

  /**
   * The message joins the stage with the root cause's message, and the chained cause is the
   * innermost non-reflection exception, so callers see the SDK's own error.
   */
  public static final class Failure extends Exception {
    public final String stage;

    Failure(String stage, Throwable cause) {
      super("PAX Neptune — " + stage + ": " + message(cause), root(cause));
      this.stage = stage;
    }
  }

  public static Session connect(ClassLoader loader, Context context) throws Failure {
    return connect(loader, context, 10_000L);
  }

  static Session connect(ClassLoader loader, Context context, long timeoutMs)
      throws Failure {
    // Connect on a daemon thread so a blocked bind cannot hang the caller.
    FutureTask<Session> connection = new FutureTask<>(() -> connectNow(loader, context));
    Thread thread = new Thread(connection, "neptune-connect");
    thread.setDaemon(true);
    thread.start();
    try {
      // A timed-out connect cancels the task with an interrupt, but the thread keeps running if
      // the SDK call ignores interrupts; because it is a daemon thread, it does not keep the
      // process alive.
      return connection.get(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (TimeoutException error) {
      connection.cancel(true);
      throw new Failure("tempo excedido ao conectar serviço", error);
    } catch (InterruptedException error) {
      connection.cancel(true);
      Thread.currentThread().interrupt();
      throw new Failure("conexão interrompida", error);
    } catch (ExecutionException error) {
      // A Failure thrown inside connectNow is rethrown as it is, so its stage survives; anything
      // else is wrapped under the connect stage.
      if (error.getCause() instanceof Failure) throw (Failure) error.getCause();
      throw new Failure("conectar serviço", error.getCause());
    }
  }

  private static Session connectNow(ClassLoader loader, Context context) throws Failure {
    // A null loader, or a loader that has neither candidate class, yields null rather than a
    // Failure, so callers must check for a null session.
    if (loader == null) return null;
    String[] candidates = {
      "com.pax.neptunelite.api.NeptuneLiteUser",
      "com.pax.neptunelite.api.DALProxyClient"
    };
    for (String name : candidates) {
      Class<?> api;
      try {
        // A missing class moves on to the next candidate, but a class that exists and cannot link
        // is a hard failure.
        api = loader.loadClass(name);
      } catch (ClassNotFoundException ignored) {
        // Try the next SDK entry point.
        continue;
      } catch (LinkageError error) {
        throw new Failure("carregar API", error);
      }
      // stage is advanced before each reflective step so the Failure names the step that threw; a
      // null DAL, for example, is reported as conectar serviço.
      String stage = "obter API";
      try {
        Object instance = api.getMethod("getInstance").invoke(null);
        stage = "conectar serviço";
        Object dal = api.getMethod("getDal", Context.class).invoke(instance, context);
        if (dal == null) throw new IllegalStateException("O serviço não retornou a DAL.");
        stage = "obter impressora";
        Object printer = dal.getClass().getMethod("getPrinter").invoke(dal);
        if (printer == null) throw new IllegalStateException("O serviço não retornou a impressora.");
        return new Session(printer);
      } catch (Failure error) {
        throw error;
      } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
        throw new Failure(stage, error);
      }
    }
    return null;
  }

  /**
   * Required methods are resolved in the constructor, so a missing one fails at connect time. The
   * four optional ones are null when absent, and calls to them are then skipped.
   */
  public static final class Session {
    private final Object printer;
    private final Method init;
    private final Method fontSet;
    private final Method printStr;
    private final Method step;
    private final Method start;
    private final Method spaceSet;
    private final Method doubleHeight;
    private final Method doubleWidth;
    private final Method setGray;
    /**
     * Starts as preparar impressora for constructor failures; afterwards call sets it before every
     * invocation, so after a Failure, stage() names the step that broke.
     */
    private String stage = "preparar impressora";

    private Session(Object printer) throws Failure {
      this.printer = printer;
      try {
        Class<?> type = printer.getClass();
        this.init = type.getMethod("init");
        this.fontSet = type.getMethod("fontSet", byte.class, byte.class);
        this.printStr = type.getMethod("printStr", String.class, String.class);
        this.step = type.getMethod("step", short.class);
        this.start = type.getMethod("start");
        this.spaceSet = optional(type, "spaceSet", byte.class, byte.class);
        this.doubleHeight = optional(type, "doubleHeight", boolean.class, boolean.class);
        this.doubleWidth = optional(type, "doubleWidth", boolean.class, boolean.class);
        this.setGray = optional(type, "setGray", int.class);
      } catch (ReflectiveOperationException | LinkageError error) {
        throw new Failure(stage, error);
      }
    }

    public String stage() {
      return stage;
    }

    public void init() throws Failure {
      call("inicializar", init);
    }

    public void darken() {
      // Best effort: a failed tone setting is logged and printing continues.
      if (setGray == null) return;
      try {
        call("ajustar tonalidade", setGray, 4);
      } catch (Failure warning) {
        Log.w("SoltaTor",
            "PAX não aplicou a tonalidade reforçada; continuando a impressão", warning);
      }
    }

    public void text(String value) throws Failure {
      call("preparar texto", printStr, value, "UTF-8");
    }

    public void feed(short units) throws Failure {
      call("avançar papel", step, units);
    }

    public void start() throws Failure {
      call("enviar impressão", start);
    }

    public void font(boolean largeMode) throws Failure {
      // Large mode uses size 7 for both arguments and turns double height and width on where
      // available; normal mode uses 1 and turns doubling off.
      byte size = (byte) (largeMode ? 7 : 1);
      call("definir fonte", fontSet, size, size);
      if (doubleHeight != null) {
        call("definir altura", doubleHeight, largeMode, largeMode);
      }
      if (doubleWidth != null) {
        call("definir largura", doubleWidth, largeMode, largeMode);
      }
    }

    /** Font size 7 without double height or width. */
    public void fontReadable() throws Failure {
      byte size = 7;
      call("definir fonte legível", fontSet, size, size);
      if (doubleHeight != null) call("definir altura legível", doubleHeight, false, false);
      if (doubleWidth != null) call("definir largura legível", doubleWidth, false, false);
    }

    public void spacing() throws Failure {
      if (spaceSet != null) call("definir espaçamento", spaceSet, (byte) 0, (byte) 0);
    }

    private void call(String what, Method method, Object... arguments) throws Failure {
      stage = what;
      try {
        Object code = method.invoke(printer, arguments);
        // A non-zero numeric return counts as a driver error; for example, a return of 2 becomes
        // "Retorno do driver: 2". Void methods return null and pass.
        if (code instanceof Number && ((Number) code).intValue() != 0) {
          throw new IllegalStateException("Retorno do driver: " + code);
        }
      } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
        throw new Failure(what, error);
      }
    }
  }

  private static Method optional(Class<?> type, String name, Class<?>... parameters) {
    try {
      return type.getMethod(name, parameters);
    } catch (NoSuchMethodException unused) {
      return null;
    }
  }

  /**
   * Unwraps nested InvocationTargetException layers so that Failure reports the SDK's exception
   * rather than the reflection wrapper, and stops at a wrapper with no cause.
   */
  private static Throwable root(Throwable error) {
    Throwable current = error;
    while (current instanceof InvocationTargetException && current.getCause() != null) {
      current = current.getCause();
    }
    return current;
  }

  private static String message(Throwable error) {
    Throwable cause = root(error);
    String value = cause.getMessage();
    // Falls back to the exception class name when the message is null or blank; a bare
    // NullPointerException, for example, yields NullPointerException.
    return value == null || value.trim().isEmpty() ? cause.getClass().getSimpleName() : value;
  }
}
