package cz.calnora.eet.babisjevul;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.calnora.eet.babisjevul";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eet";
  public static final int VERSION_CODE = 109;
  public static final String VERSION_NAME = "2.12.08";
  public static final long BUILD_TIME = 1597090091853L;
  public static final boolean EKASA = false;
}
