package actions;

/**
 * @param <A> argument type
 */
public interface ResultCallback<A> {

    /**
     * Receives one result of type A.
     */
    public void onResult(A arg);

}
