package carte50.bretagne;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
