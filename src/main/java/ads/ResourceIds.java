package ads;

/**
 * Holds one theme resource id as a compile-time int constant.
 */
public final class ResourceIds {
  // resource id
  public static final int themeRes = 2131820546;
}
