package cn.allenex.naptime;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.allenex.naptime";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "naptime";
  public static final int VERSION_CODE = 220;
  public static final String VERSION_NAME = "1.6.4";
}
