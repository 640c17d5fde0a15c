package com.soltator.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public final class SunmiPrinterDriver {
  private static final String PACKAGE = "woyou.aidlservice.jiuiv5";
  private static final String ACTION = PACKAGE + ".IWoyouService";
  private static final String DESCRIPTOR = ACTION;

  private SunmiPrinterDriver() {
  }

  public static boolean available(Context context) {
    try {
      context.getPackageManager().getPackageInfo(PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException | SecurityException exception) {
      return false;
    }
  }

  public static Session connect(Context context) throws Exception {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IOException("Conecte a impressora fora da tela principal.");
    }
    Session session = new Session(context.getApplicationContext());
    try {
      Intent intent = new Intent(ACTION).setPackage(PACKAGE);
      session.bound = session.context.bindService(intent, session.connection, Context.BIND_AUTO_CREATE);
      if (!session.bound || !session.connected.await(10, TimeUnit.SECONDS)) {
        throw new IOException("O servi\u00E7o SUNMI n\u00E3o respondeu. Confira a impressora.");
      }
      if (session.failure.get() != null) {
        throw new IOException(session.failure.get());
      }
      if (session.service == null) {
        throw new IOException("O servi\u00E7o SUNMI foi desconectado.");
      }
      return session;
    } catch (Exception exception) {
      session.close();
      throw exception;
    }
  }

  public static final class Session implements AutoCloseable {
    private final Context context;
    private final CountDownLatch connected = new CountDownLatch(1);
    private final AtomicReference<String> failure = new AtomicReference<>();
    private boolean bound;
    private volatile IWoyouService service;
    private final ServiceConnection connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName component, IBinder binder) {
        try {
          if (!DESCRIPTOR.equals(binder.getInterfaceDescriptor())) {
            throw new IOException("Interface SUNMI incompat\u00EDvel.");
          }
          service = IWoyouService.Stub.asInterface(binder);
        } catch (Exception exception) {
          failure.set("N\u00E3o foi poss\u00EDvel conectar ao servi\u00E7o SUNMI.");
        } finally {
          connected.countDown();
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName component) {
        service = null;
        failure.set("A impressora SUNMI foi desconectada. Confira a bobina antes de reimprimir.");
        connected.countDown();
      }
    };

    private Session(Context context) {
      this.context = context;
    }

    public void setLeftAlignment() throws Exception {
      call(callback -> printer().setAlignment(0, callback), "configurar o alinhamento");
    }

    public void printLines(List<String> lines) throws Exception {
      StringBuilder buffer = new StringBuilder();
      int fontSize = -1;
      for (String sourceLine : lines) {
        String line = sourceLine == null ? "" : sourceLine;
        int lineFontSize;
        if (line.startsWith("\u0001")) {
          line = line.substring(1);
          lineFontSize = 48;
        } else if (line.startsWith("\u0002")) {
          line = line.substring(1);
          lineFontSize = 24;
        } else {
          lineFontSize = 16;
        }
        if (fontSize != -1 && fontSize != lineFontSize) {
          sendText(buffer.toString(), fontSize);
          buffer.setLength(0);
        }
        fontSize = lineFontSize;
        buffer.append(line).append('\n');
      }
      if (buffer.length() > 0) {
        sendText(buffer.toString(), fontSize);
      }
    }

    public void finish() throws Exception {
      call(callback -> printer().lineWrap(3, callback), "avan\u00E7ar o papel");
    }

    private void sendText(String text, int fontSize) throws Exception {
      call(callback -> printer().setFontSize(fontSize, callback), "configurar o tamanho do texto");
      call(callback -> printer().printText(text, callback), "enviar o texto");
    }

    private void call(Command command, String action) throws Exception {
      CountDownLatch done = new CountDownLatch(1);
      AtomicReference<Boolean> result = new AtomicReference<>();
      AtomicReference<String> detail = new AtomicReference<>("");
      ICallback callback = new ICallback.Stub() {
        @Override
        public void onRunResult(boolean ok) {
          if (result.compareAndSet(null, ok)) {
            done.countDown();
          }
        }

        @Override
        public void onReturnString(String value) {
          detail.set(value == null ? "" : value);
        }

        @Override
        public void onRaiseException(int code, String message) {
          detail.set(message == null ? "" : message);
          if (result.compareAndSet(null, false)) {
            done.countDown();
          }
        }
      };
      command.send(callback);
      if (!done.await(30, TimeUnit.SECONDS)) {
        throw new IOException("O servi\u00E7o SUNMI n\u00E3o confirmou " + action + ". Confira a bobina antes de reimprimir.");
      }
      if (!Boolean.TRUE.equals(result.get())) {
        String message = detail.get();
        throw new IOException("O servi\u00E7o SUNMI recusou " + action + "."
            + (message.isEmpty() ? "" : " Retorno: " + message + "."));
      }
    }

    private IWoyouService printer() throws IOException {
      if (service == null || failure.get() != null) {
        throw new IOException("A impressora SUNMI foi desconectada. Confira a bobina antes de reimprimir.");
      }
      return service;
    }

    @Override
    public void close() {
      if (bound) {
        bound = false;
        try {
          context.unbindService(connection);
        } catch (IllegalArgumentException ignored) {
        }
      }
      service = null;
    }

    private interface Command {
      void send(ICallback callback) throws Exception;
    }
  }
}
