package com.soltator.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PermissionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pax.util.MonPrinter;

/**
 * The PAX terminal's part, for the launcher's `pax` printer and the tests: the printer service
 * package com.pax.ipp.neptune (installed, so createPackageContext and startService find it; its
 * class loader reaches 001_com's NeptuneLiteUser and the MonPrinter stand-in), the permission
 * com.pax.permission.PRINTER with the protection level and grant asked for, and the printer
 * profile stored where PaxPrinterPolicy reads it.
 */
final class PaxTerminal {
  private PaxTerminal() {}

  /**
   * Options: pax-permission none|normal|dangerous|signature (none: the terminal does not define
   * it), pax-grant yes|no, pax-profile auto|neptune|legacy (stored as given). Gives what the
   * MonPrinter stand-in prints from now on, one line per text line or feed, with its font state.
   */
  static Supplier<List<String>> install(Map<String, String> options) {
    Application app = RuntimeEnvironment.getApplication();
    Host.installPackage("com.pax.ipp.neptune");
    String level = options.getOrDefault("pax-permission", "none");
    if (!"none".equals(level)) {
      PermissionInfo permission = new PermissionInfo();
      permission.name = "com.pax.permission.PRINTER";
      permission.packageName = "com.pax.ipp.neptune";
      permission.protectionLevel = "normal".equals(level) ? PermissionInfo.PROTECTION_NORMAL
          : "dangerous".equals(level) ? PermissionInfo.PROTECTION_DANGEROUS
          : "signature".equals(level) ? PermissionInfo.PROTECTION_SIGNATURE
          : unknown("pax-permission", level);
      shadowOf(app.getPackageManager()).addPermissionInfo(permission);
    }
    if ("yes".equals(options.get("pax-grant"))) shadowOf(app).grantPermissions("com.pax.permission.PRINTER");
    if (options.containsKey("pax-profile")) {
      app.getSharedPreferences("pos-printer-policy", 0).edit()
          .putString("driver", options.get("pax-profile")).commit();
    }
    MonPrinter.setPaperOut(false);
    MonPrinter.takePrinted(); // the roll starts empty
    List<String> printed = new ArrayList<>();
    return () -> {
      for (MonPrinter.Line line : MonPrinter.takePrinted()) printed.add(line.toString());
      return printed;
    };
  }

  private static ShadowActivity.PermissionsRequest asked;

  /** Tells of a new runtime permission request (the Android dialog a person would see). */
  static void reportPermission(Activity activity, Consumer<String> say) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request == null || request == asked) return;
    asked = request;
    say.accept("Android asks the cashier to allow " + String.join(", ", request.requestedPermissions)
        + " (request " + request.requestCode + "); nobody answers here");
  }

  private static int unknown(String option, String value) {
    throw new IllegalArgumentException(option + " must be none, normal, dangerous or signature: " + value);
  }
}
