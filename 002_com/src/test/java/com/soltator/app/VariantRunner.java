package com.soltator.app;

import java.util.Properties;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runner that picks the resource apk, and so getPackageName(), of a variant: from
 * -Dapp.variant=cambista|tv (empty: com.soltator.app) or from a nested subclass below.
 */
public class VariantRunner extends RobolectricTestRunner {
  public VariantRunner(Class<?> testClass) throws InitializationError { super(testClass); }

  /** Called from the super constructor too: must not depend on fields. */
  protected String variant() { return System.getProperty("app.variant", ""); }

  @Override protected Properties getBuildSystemApiProperties() {
    Properties p = super.getBuildSystemApiProperties();
    String v = variant();
    if (p == null || v.isEmpty()) return p;
    String apk = p.getProperty("android_resource_apk." + v);
    if (apk == null) throw new IllegalArgumentException("no android_resource_apk." + v + " in test_config");
    Properties q = new Properties();
    q.putAll(p);
    q.setProperty("android_resource_apk", apk);
    return q;
  }

  public static class Tv extends VariantRunner {
    public Tv(Class<?> c) throws InitializationError { super(c); }
    @Override protected String variant() { return "tv"; }
  }

  public static class Cambista extends VariantRunner {
    public Cambista(Class<?> c) throws InitializationError { super(c); }
    @Override protected String variant() { return "cambista"; }
  }
}
