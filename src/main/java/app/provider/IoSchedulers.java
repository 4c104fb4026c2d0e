/*
 * Creates RxJava's standard schedulers once, in the static initializer, by passing suppliers to
 * the RxJavaPlugins init methods so that any installed init handler can substitute its own. Only
 * the computation and IO results are stored, and their accessors route through the plugin hooks
 * again on every call. The single, trampoline and new-thread schedulers are only triggered here,
 * and their results are not kept. Each factory reads a holder class, so its scheduler is built on
 * first use.
 */
package app.provider;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.internal.schedulers.SingleScheduler;
import io.reactivex.rxjava3.internal.schedulers.TrampolineScheduler;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public final class IoSchedulers {

    static final Scheduler primaryProvider;
    static final Scheduler secondaryProvider;

    static {
        RxJavaPlugins.initSingleScheduler(new ConfigFactory());
        primaryProvider = RxJavaPlugins.initComputationScheduler(new PrimaryFactory());
        secondaryProvider = RxJavaPlugins.initIoScheduler(new DefaultFactory());
        TrampolineScheduler.instance();
        RxJavaPlugins.initNewThreadScheduler(new EventFactory());
    }

    public static Scheduler getPrimaryProvider() {
        // Going through onComputationScheduler on every call lets a scheduler handler set later on
        // RxJavaPlugins replace the stored scheduler.
        return RxJavaPlugins.onComputationScheduler(primaryProvider);
    }
    
    public static Scheduler getSecondaryProvider() {
        return RxJavaPlugins.onIoScheduler(secondaryProvider);
    }

    /**
     * This is the same scheduler as getSecondaryProvider, which is the IO scheduler.
     */
    public static Scheduler io() {
        return getSecondaryProvider();
    }

    static final class PrimaryFactory implements Supplier<Scheduler> {
        @Override
        public Scheduler get() {
            return PrimaryImplHolder.instance;
        }
    }

    /**
     * The JVM initializes this class only when PrimaryFactory first reads it, so the scheduler is
     * constructed once, even if callers arrive concurrently.
     */
    static final class PrimaryImplHolder {
        static final Scheduler instance = new io.reactivex.rxjava3.internal.schedulers.ComputationScheduler();
    }

    static final class ConfigFactory implements Supplier<Scheduler> {
        @Override
        public Scheduler get() {
            return ConfigHolder.instance;
        }
    }

    static final class ConfigHolder {
        static final Scheduler instance = new SingleScheduler();
    }

    /**
     * Despite its holder's name, this factory supplies the NewThreadScheduler given to
     * initNewThreadScheduler.
     */
    static final class EventFactory implements Supplier<Scheduler> {
        @Override
        public Scheduler get() {
            return PrimaryHolder.instance;
        }
    }

    static final class PrimaryHolder {
        static final Scheduler instance = new io.reactivex.rxjava3.internal.schedulers.NewThreadScheduler();
    }

    static final class DefaultFactory implements Supplier<Scheduler> {
        @Override
        public Scheduler get() {
            return DefaultHolder.instance;
        }
    }

    static final class DefaultHolder {
        static final Scheduler instance = new io.reactivex.rxjava3.internal.schedulers.IoScheduler();
    }

}
