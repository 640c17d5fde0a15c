// Stand-in for the PlugPag wrapper client together with the PlugPag service it talks to on the
// terminal. It needs the service package installed, checks the request and the file (a PNG image
// the thermal printer can take: at most 576 px wide), and records each printed image; a missing
// file, a file that is no image or a bad setting answers non-zero with a message.
package br.com.obnelia.pagseguro.plugpagservice.wrapper;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlugPag {
  private static final String SERVICE = "br.com.obnelia.pagseguro.plugpagservice";
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
  private static final List<Printed> printed = new ArrayList<>();

  /** One image on the paper roll. */
  public static final class Printed {
    public final int width;
    public final int height;
    public final int quality;
    public final int steps;
    public final byte[] png;

    Printed(int width, int height, int quality, int steps, byte[] png) {
      this.width = width;
      this.height = height;
      this.quality = quality;
      this.steps = steps;
      this.png = png;
    }

    @Override
    public String toString() {
      return "image " + width + "x" + height + " px, quality " + quality + ", feed " + steps;
    }
  }

  private final Context context;

  public PlugPag(Context context) {
    this.context = context;
  }

  /** Every image printed in this process, oldest first. */
  public static List<Printed> printed() {
    synchronized (printed) {
      return new ArrayList<>(printed);
    }
  }

  public PlugPagPrintResult printFromFile(PlugPagPrinterData data) {
    try {
      context.getPackageManager().getPackageInfo(SERVICE, 0);
    } catch (PackageManager.NameNotFoundException e) {
      return new PlugPagPrintResult(-1, "Serviço PlugPag não instalado.");
    }
    if (data == null || data.getPrinterQuality() < 1 || data.getPrinterQuality() > 4
        || data.getSteps() < 0) {
      return new PlugPagPrintResult(-1, "Parâmetros de impressão inválidos.");
    }
    File file = new File(String.valueOf(data.getFilePath()));
    byte[] bytes;
    try {
      bytes = Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      return new PlugPagPrintResult(-1, "Arquivo não encontrado: " + file.getName());
    }
    // A PNG starts with its signature and the IHDR chunk, which holds width and height.
    if (bytes.length < 33 || !Arrays.equals(Arrays.copyOf(bytes, 8), PNG)
        || !"IHDR".equals(new String(bytes, 12, 4, java.nio.charset.StandardCharsets.US_ASCII))) {
      return new PlugPagPrintResult(-1, "O arquivo não é uma imagem: " + file.getName());
    }
    int width = ByteBuffer.wrap(bytes, 16, 4).getInt();
    int height = ByteBuffer.wrap(bytes, 20, 4).getInt();
    if (width < 1 || width > 576 || height < 1) {
      return new PlugPagPrintResult(-1, "Imagem fora da largura da bobina: " + width + " px.");
    }
    synchronized (printed) {
      printed.add(new Printed(width, height, data.getPrinterQuality(), data.getSteps(), bytes));
    }
    return new PlugPagPrintResult(0, "Impressão concluída.");
  }
}
