// Stand-in for the iPOS printer service app (the host app on iPOS terminals), bound by the app
// under this class name. It queues the text it is sent, prints it on a paper roll it keeps when
// asked to print, and answers through the callbacks: status 0 ready, 1 out of paper.
package com.iposprinter.iposprinterservice;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class IPosPrintService extends IPosPrinterService.Stub {
  private final List<String> queued = new ArrayList<>();
  private final List<String> printed = new ArrayList<>();
  private int paperLines;

  /** A roll with room for the given number of text lines. */
  public IPosPrintService(int paperLines) {
    this.paperLines = paperLines;
  }

  /** Every line printed so far, each prefixed with its font size, e.g. "[24] Partida: 12". */
  public synchronized List<String> printed() {
    return new ArrayList<>(printed);
  }

  @Override
  public synchronized int getPrinterStatus() {
    return paperLines > 0 ? 0 : 1;
  }

  @Override
  public synchronized void PrintSpecFormatText(String text, String typeface, int fontsize,
      int alignment, IPosPrinterCallback callback) throws RemoteException {
    if (text == null || fontsize <= 0 || alignment < 0 || alignment > 2) {
      callback.onReturnString("invalid parameter");
      return;
    }
    for (String line : text.split("\n", -1)) queued.add("[" + fontsize + "] " + line);
    // A text that ends with a line break leaves one empty piece behind: it is no line.
    if (text.endsWith("\n")) queued.remove(queued.size() - 1);
    callback.onRunResult(true);
  }

  @Override
  public synchronized void printerPerformPrint(int feedlines, IPosPrinterCallback callback)
      throws RemoteException {
    if (queued.size() > paperLines) {
      // What fits is printed; the rest is lost with the roll.
      printed.addAll(queued.subList(0, paperLines));
      paperLines = 0;
      queued.clear();
      callback.onReturnString("printer out of paper");
      return;
    }
    paperLines -= queued.size();
    printed.addAll(queued);
    queued.clear();
    printed.add("(" + feedlines + " dot feed)");
    callback.onReturnString("no error");
  }
}
