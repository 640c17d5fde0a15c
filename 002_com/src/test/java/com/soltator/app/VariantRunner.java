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
    Properties properties = super.getBuildSystemApiProperties();
    String variant = variant();
    if (properties == null || variant.isEmpty()) return properties;
    String apk = properties.getProperty("android_resource_apk." + variant);
    if (apk == null) throw new IllegalArgumentException("no android_resource_apk." + variant + " in test_config");
    Properties chosen = new Properties();
    chosen.putAll(properties);
    chosen.setProperty("android_resource_apk", apk);
    return chosen;
  }

  public static class Tv extends VariantRunner {
    public Tv(Class<?> testClass) throws InitializationError { super(testClass); }
    @Override protected String variant() { return "tv"; }
  }

  public static class Cambista extends VariantRunner {
    public Cambista(Class<?> testClass) throws InitializationError { super(testClass); }
    @Override protected String variant() { return "cambista"; }
  }
}
