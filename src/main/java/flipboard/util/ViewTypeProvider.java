package flipboard.util;

/**
 * A screen part that reports what kind of view it is (used as the "from" path of a sign-in or
 * subscribe flow it starts) and records how the user left it.
 */
public interface ViewTypeProvider {

    Object getViewType();

    void setExitPath(MeteringHelper.MeteringExitPath exitPath);
}
