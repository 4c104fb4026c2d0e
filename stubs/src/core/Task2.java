// Stand-in for the Helpshift support SDK's unit of work whose body is perform().
package core;

public abstract class Task2 implements Runnable {
    public abstract void perform();

    @Override
    public void run() {
        perform();
    }
}
