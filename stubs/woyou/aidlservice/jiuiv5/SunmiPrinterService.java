// Stand-in for the SUNMI printer service app (the host app on SUNMI terminals). It keeps the
// alignment and font size it is set to, prints text line by line on a paper roll it keeps, and
// answers through the callbacks; a full roll or a bad argument raises an exception callback.
package woyou.aidlservice.jiuiv5;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class SunmiPrinterService extends IWoyouService.Stub {
  private final List<String> printed = new ArrayList<>();
  private final StringBuilder line = new StringBuilder();
  private int paperLines;
  private int alignment;
  private float fontSize = 24;

  /** A roll with room for the given number of text lines. */
  public SunmiPrinterService(int paperLines) {
    this.paperLines = paperLines;
  }

  /** Every line printed so far, each prefixed with its font size, e.g. "[24] Partida: 12". */
  public synchronized List<String> printed() {
    return new ArrayList<>(printed);
  }

  @Override
  public synchronized void setAlignment(int value, ICallback callback) throws RemoteException {
    if (value < 0 || value > 2) {
      callback.onRaiseException(-1, "alignment out of range");
      return;
    }
    alignment = value;
    callback.onRunResult(true);
  }

  @Override
  public synchronized void setFontSize(float value, ICallback callback) throws RemoteException {
    if (value <= 0) {
      callback.onRaiseException(-1, "font size out of range");
      return;
    }
    fontSize = value;
    callback.onRunResult(true);
  }

  @Override
  public synchronized void printText(String text, ICallback callback) throws RemoteException {
    if (text == null) {
      callback.onRaiseException(-1, "no text");
      return;
    }
    for (char c : text.toCharArray()) {
      if (c != '\n') line.append(c);
      else if (!feed(callback)) return;
    }
    callback.onRunResult(true);
  }

  @Override
  public synchronized void lineWrap(int n, ICallback callback) throws RemoteException {
    if (line.length() > 0 && !feed(callback)) return;
    for (int i = 0; i < n; i++) if (!feed(callback)) return;
    callback.onRunResult(true);
  }

  private boolean feed(ICallback callback) throws RemoteException {
    if (paperLines <= 0) {
      callback.onRaiseException(-2, "out of paper");
      return false;
    }
    paperLines--;
    String align = alignment == 0 ? "" : alignment == 1 ? " (centre)" : " (right)";
    printed.add("[" + Math.round(fontSize) + "]" + align + " " + line);
    line.setLength(0);
    return true;
  }
}
