package de.zenlavia.avenue.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.zenlavia.avenue.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 29781150;
  public static final String VERSION_NAME = "1.0";

  public static final String SERVER = "";
}
