// Stand-in for the PlugPag wrapper's print answer: 0 means printed, anything else a failure.
package br.com.obnelia.pagseguro.plugpagservice.wrapper;

public class PlugPagPrintResult {
  private final int result;
  private final String message;

  public PlugPagPrintResult(int result, String message) {
    this.result = result;
    this.message = message;
  }

  public int getResult() {
    return result;
  }

  public String getMessage() {
    return message;
  }
}
