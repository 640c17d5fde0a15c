/*
 * Prints text on an iPOS device by binding to its printer service from a background thread and
 * wrapping the binder in a Session. connect binds, waits up to ten seconds for the
 * ServiceConnection to release a latch, then checks the failure text and service field that the
 * callbacks share. Callers use init, text and start on the returned Session and must close it
 * afterwards. Each command blocks on its own callback latch for up to sixty seconds. start commits
 * the job once, then polls the status until the printer leaves state 4 or a minute passes.
 */
package com.soltator.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Binding to the iPOS printer service. */
public final class IposPrinterDriver {
  private static final String PACKAGE = "com.iposprinter.iposprinterservice";
  private static final String ACTION = PACKAGE + ".IPosPrintService";
  private static final String DESCRIPTOR = PACKAGE + ".IPosPrinterService";

  private IposPrinterDriver() {}

  /**
   * Reports only whether the service package is installed, not whether the service can be bound or
   * is running.
   */
  public static boolean available(Context context) {
    try {
      context.getPackageManager().getPackageInfo(PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException error) {
      return false;
    }
  }

  public static Session connect(Context context) throws Exception {
    // The wait below blocks for up to ten seconds, and the connection callbacks are delivered on
    // the main looper by default, so waiting on that thread would keep the latch from ever being
    // released in time.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IOException("Conecte a impressora fora da tela principal.");
    }
    Session session = new Session(context.getApplicationContext());
    boolean connected = false;
    try {
      // Targets the service explicitly, using a component class name equal to the action string.
      Intent intent = new Intent(ACTION).setComponent(new ComponentName(PACKAGE, ACTION));
      // The connection stays registered even when bindService returns false, so close() unbinds
      // it either way.
      session.bound = true;
      if (!session.context.bindService(intent, session.connection, Context.BIND_AUTO_CREATE)
          || !session.connected.await(10, TimeUnit.SECONDS)) {
        throw new IOException("O serviço iPOS não respondeu. Confira a impressora.");
      }
      // The latch is also released by a descriptor mismatch or by a disconnect, so a released
      // latch alone does not mean success; a recorded failure message takes priority over the
      // generic disconnect text.
      if (session.failure.get() != null || session.service == null) {
        throw new IOException(
            session.failure.get() == null
                ? "O serviço iPOS foi desconectado."
                : session.failure.get());
      }
      connected = true;
    } finally {
      // Any exception, including a timeout, unbinds before it propagates, so a caller only
      // receives a session whose service was reached.
      if (!connected) session.close();
    }
    return session;
  }

  /**
   * Owns one binding. The first connection callback releases connected, while service and failure
   * keep changing with later callbacks, so a disconnect after connect makes every later printer()
   * call fail.
   */
  public static final class Session implements AutoCloseable {
    private final Context context;
    private final CountDownLatch connected = new CountDownLatch(1);
    private final AtomicReference<String> failure = new AtomicReference<>();
    private final ServiceConnection connection =
        new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
              // Checks the binder's interface name before casting, so a different service under
              // the same component becomes a failure instead of mismatched calls.
              if (!DESCRIPTOR.equals(binder.getInterfaceDescriptor())) {
                throw new IOException("Interface iPOS incompatível.");
              }
              service = IPosPrinterService.Stub.asInterface(binder);
            } catch (Exception error) {
              failure.set("Não foi possível conectar ao serviço iPOS.");
            } finally {
              connected.countDown();
            }
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {
            service = null;
            // failure is never cleared, so the session stays unusable after a disconnect even if
            // onServiceConnected later sets service again.
            failure.set("A impressora iPOS foi desconectada. Confira a bobina antes de reimprimir.");
            connected.countDown();
          }
        };
    private volatile IPosPrinterService service;
    private boolean bound;
    /**
     * Set by start before the print command is sent, so later text calls and a second start are
     * refused even when that command failed.
     */
    private boolean committed;

    private Session(Context context) {
      this.context = context;
    }

    private IPosPrinterService printer() throws IOException {
      IPosPrinterService current = service;
      if (current == null || failure.get() != null) {
        throw new IOException("A impressora iPOS foi desconectada. Confira a bobina antes de reimprimir.");
      }
      return current;
    }

    public int status() throws Exception {
      return printer().getPrinterStatus();
    }

    public void init() throws Exception {
      requireReady();
    }

    /**
     * The committed check comes first, so text after start fails even when the value is null or
     * empty.
     */
    public void text(String value, int fontSizeSp) throws Exception {
      if (committed) {
        throw new IOException("Este trabalho de impressão já foi enviado.");
      }
      if (value == null || value.isEmpty()) {
        return;
      }
      // Only the sizes 16, 24, 32 and 48 are accepted.
      if (fontSizeSp != 16 && fontSizeSp != 24 && fontSizeSp != 32 && fontSizeSp != 48) {
        throw new IOException("Tamanho de fonte iPOS inválido.");
      }
      // Each line makes its own callback round-trip, so a slow service can delay every text call
      // by up to sixty seconds.
      command(callback -> printer().PrintSpecFormatText(value, "ST", fontSizeSp, 0, callback),
          "o texto");
    }

    public void start() throws Exception {
      if (committed) {
        throw new IOException("Este trabalho de impressão já foi enviado.");
      }
      requireReady();
      // Set before sending, so a failed or unconfirmed send is never repeated on this session; a
      // reprint needs a new session after the paper has been checked.
      committed = true;
      command(callback -> printer().printerPerformPrint(48, callback), "o trabalho de impressão");
      // Polls every 100 ms while the status is 4, the state statusMessage reports as busy, for at
      // most a minute; if it is still 4 after 60 s, the loop ends and the busy message is raised.
      long deadline = System.currentTimeMillis() + 60_000L;
      int state;
      do {
        state = status();
        if (state != 4 || System.currentTimeMillis() >= deadline) break;
        Thread.sleep(100L);
      } while (true);
      // Any final state other than 0, including a lingering 4, is reported with advice to check
      // the paper.
      if (state != 0) {
        throw new IOException(statusMessage(state) + " Confira o que saiu na bobina antes de reimprimir.");
      }
    }

    private void requireReady() throws Exception {
      int state = status();
      if (state != 0) throw new IOException(statusMessage(state));
    }

    private interface Command {
      void send(IPosPrinterCallback callback) throws Exception;
    }

    /**
     * Turns the callback-based service call into a blocking one. Whichever of onRunResult or
     * onReturnString arrives first decides success through compareAndSet, and later callbacks
     * cannot change it, although onReturnString still overwrites the detail text.
     */
    private void command(Command command, String label) throws Exception {
      CountDownLatch callbackDone = new CountDownLatch(1);
      AtomicReference<Boolean> success = new AtomicReference<>();
      AtomicReference<String> detail = new AtomicReference<>("");
      command.send(new IPosPrinterCallback.Stub() {
        @Override
        public void onRunResult(boolean value) {
          if (success.compareAndSet(null, value)) callbackDone.countDown();
        }

        @Override
        public void onReturnString(String value) {
          // Keeps at most the first 160 characters of the reply before trimming, which bounds the
          // length of the refusal message.
          String text = value == null ? "" : value.substring(0, Math.min(160, value.length())).trim();
          detail.set(text);
          if (success.compareAndSet(null, isSuccessfulReturn(text))) {
            callbackDone.countDown();
          }
        }
      });
      // No callback within sixty seconds is reported as unconfirmed rather than refused.
      if (!callbackDone.await(60, TimeUnit.SECONDS)) {
        throw new IOException("O serviço iPOS não confirmou " + label
            + ". Confira a bobina antes de reimprimir.");
      }
      if (!Boolean.TRUE.equals(success.get())) {
        String message = detail.get();
        throw new IOException("O serviço iPOS recusou " + label + "."
            + (message.isEmpty() ? "" : " Retorno: " + message + ".")
            + " Confira a bobina antes de reimprimir.");
      }
    }

    private static boolean isSuccessfulReturn(String value) {
      if (value == null || value.trim().isEmpty()) return false;
      // For example, "Printer OK!" lowercases to "printer ok!" and matches, while "book" does not,
      // because the ok must start the reply or follow whitespace.
      String reply = value.trim().toLowerCase(Locale.ROOT);
      // Accepts "no error" or a reply ending in the word "ok".
      return "no error".equals(reply) || reply.matches(".*(?:^|\\s)ok\\s*!?$");
    }

    @Override
    public void close() {
      // Clearing bound first means a second close skips the unbind, and nulling service makes
      // printer() fail after close even while failure is still empty.
      if (bound) {
        bound = false;
        try {
          context.unbindService(connection);
        } catch (IllegalArgumentException ignored) {
          // The service is no longer registered.
        }
      }
      service = null;
    }
  }

  /**
   * Callers in this class pass only non-zero states; unknown codes fall to the default branch,
   * which includes the number.
   */
  static String statusMessage(int state) {
    switch (state) {
      case 1: return "A impressora iPOS está sem papel. Coloque a bobina e confira a tampa.";
      case 2: return "A cabeça da impressora iPOS está quente. Aguarde esfriar; não reenvie a impressão.";
      case 3: return "O motor da impressora iPOS está quente. Aguarde esfriar.";
      case 4: return "A impressora iPOS está ocupada. Aguarde e confira a bobina.";
      default: return "A impressora iPOS informou uma falha (" + state + "). Confira a bobina e a tampa.";
    }
  }
}
