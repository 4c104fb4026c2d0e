/*
 * Wraps a call to FeedItemMenu.showFallbackOptionsStatic as an RxJava Action, so it can run as a
 * completion or no-value callback. The constructor captures ten values, and run forwards them
 * unchanged and in the same order. It passes no emitted value, unlike BoardsResponseConsumer,
 * which receives one.
 */
package flipboard.gui.section;

import actions.ActionSheet;

import flipboard.activities.FlipboardActivity;
import flipboard.model.FeedItem;

import java.util.List;
import java.util.Set;

import io.reactivex.rxjava3.functions.Action;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class SectionActionRunnable implements Action {
    public final ActionSheet session;
    public final FlipboardActivity activity;
    public final FeedItem feedItem;
    public final Set itemSetA;
    public final Set itemSetB;
    public final List itemList;
    public final Function0 callback;
    public final ObjectRef listener;
    public final BooleanRef observerA;
    public final BooleanRef observerB;

    public SectionActionRunnable(ActionSheet session, FlipboardActivity activity, FeedItem feedItem, Set itemSetA, Set itemSetB, List itemList,
            Function0 callback, ObjectRef listener, BooleanRef observerA, BooleanRef observerB) {
        this.session = session;
        this.activity = activity;
        this.feedItem = feedItem;
        this.itemSetA = itemSetA;
        this.itemSetB = itemSetB;
        this.itemList = itemList;
        this.callback = callback;
        this.listener = listener;
        this.observerA = observerA;
        this.observerB = observerB;
    }

    @Override
    public final void run() {
        // The same ObjectRef and BooleanRef holders given to the constructor are passed on, so
        // changes made through them in the called method are shared with every other holder.
        FeedItemMenu.showFallbackOptionsStatic(this.session, this.activity, this.feedItem, this.itemSetA, this.itemSetB, this.itemList,
                this.callback, this.listener, this.observerA, this.observerB);
    }
}
