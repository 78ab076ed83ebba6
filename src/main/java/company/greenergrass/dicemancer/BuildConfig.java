package company.greenergrass.dicemancer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "company.greenergrass.dicemancer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 60102008;
  public static final String VERSION_NAME = "6.1.2";
}
