package ch.jallevik.alpinepro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ch.jallevik.alpinepro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2722;
  public static final String VERSION_NAME = "2.2.8";
}
