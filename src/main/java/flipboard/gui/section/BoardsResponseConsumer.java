/*
 * Wraps a call to FeedItemMenu.onBoardResponse as an RxJava Consumer, so it can be passed where a
 * subscriber callback is expected. The constructor captures twelve values, and accept forwards
 * them in the same order, followed by the emitted value cast to BoardsResponse.
 */
package flipboard.gui.section;

import actions.ActionSheet;

import flipboard.activities.FlipboardActivity;
import flipboard.model.BoardsResponse;
import flipboard.model.FeedItem;
import flipboard.service.Section;

import java.util.List;
import java.util.Set;

import io.reactivex.rxjava3.functions.Consumer;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class BoardsResponseConsumer implements Consumer {
    public final ActionSheet session;
    /**
     * ObjectRef and BooleanRef are Kotlin mutable holders. The consumer keeps the same holder
     * objects it was given, so a value written through them is seen by everyone else holding those
     * holders.
     */
    public final ObjectRef listener;
    public final Section section;
    public final Function0 callback;
    public final List itemList;
    public final FlipboardActivity activity;
    public final FeedItem feedItem;
    public final Set itemSetA;
    public final Set itemSetB;
    public final Set itemSetC;
    public final BooleanRef observerA;
    public final BooleanRef observerB;

    public BoardsResponseConsumer(ActionSheet session, ObjectRef listener, Section section,
            Function0 callback, List itemList, FlipboardActivity activity, FeedItem feedItem, Set itemSetA, Set itemSetB,
            Set itemSetC, BooleanRef observerA, BooleanRef observerB) {
        this.session = session;
        this.listener = listener;
        this.section = section;
        this.callback = callback;
        this.itemList = itemList;
        this.activity = activity;
        this.feedItem = feedItem;
        this.itemSetA = itemSetA;
        this.itemSetB = itemSetB;
        this.itemSetC = itemSetC;
        this.observerA = observerA;
        this.observerB = observerB;
    }

    @Override
    public final void accept(Object obj) {
        // The cast throws ClassCastException if the stream emits anything other than a
        // BoardsResponse.
        FeedItemMenu.onBoardResponse(this.session, this.listener, this.section, this.callback, this.itemList, this.activity,
                this.feedItem, this.itemSetA, this.itemSetB, this.itemSetC, this.observerA, this.observerB,
                (BoardsResponse) obj);
    }
}
