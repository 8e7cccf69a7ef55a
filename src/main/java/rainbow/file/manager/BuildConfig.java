package rainbow.file.manager;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
