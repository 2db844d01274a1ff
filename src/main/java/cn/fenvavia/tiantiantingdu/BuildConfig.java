package cn.fenvavia.tiantiantingdu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.wordapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normal";
  public static final int VERSION_CODE = 22021;
  public static final String VERSION_NAME = "2.2.21";
  public static final boolean CASTING_ENABLED = true;
}
