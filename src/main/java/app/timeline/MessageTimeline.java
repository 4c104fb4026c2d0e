package app.timeline;

import platform.Platform;

import com.helpshift.util.ListUtils;
import com.helpshift.util.StringUtils;
import com.helpshift.util.ValuePair;

import dates.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import conversation.MessageMeta;

import messages.BubbleState;
import messages.CollapsedMessage;
import messages.DateItem;
import messages.HeaderItem;
import messages.Message;
import messages.MessageStatus;
import messages.MessageType;
import messages.ScreenshotMessage;
import messages.TextMessage;
import messages.TimestampItem;
import messages.TypingItem;

import state.ReadStatus;

import tasks.Task;
import core.TaskQueue;

/**
 * The {@code MessageTimeline} keeps the displayed message list sorted, grouped into bubbles and
 * interleaved with header and date items, and reports its changes to a {@link TimelineListener}.
 * <p>
 * List changes are posted to the {@link TaskQueue}.
 */

public class MessageTimeline {

    /**
     * Kept sorted by meta order, then timestamp, with header, date and timestamp items
     * interleaved. It stays null until load runs, so every other member assumes load was called
     * first.
     */
    List<Message> messages;

    protected final TaskQueue taskQueue;
    protected final Platform platform;
    /**
     * Rebuilt on each non-empty updateMetaMap call. Lookups that find no entry make the comparator
     * treat two messages as equal and make rejection checks read UNKNOWN.
     */
    private Map<Long, MessageMeta> metaById = new ConcurrentHashMap<>();

    /** Timezone offset in milliseconds relative to UTC. */
    private long timezoneOffsetMs;
    TimelineListener listener;

    /** Initializes the timeline with a platform and a task queue. */
    public MessageTimeline(Platform platform, TaskQueue taskQueue) {
        this.platform = platform;
        this.taskQueue = taskQueue;
        this.timezoneOffsetMs = platform.getSettings().getTimezoneOffset();
    }

    /** Comparator for sorting messages based on their metadata order and timestamp. */
    private Comparator<Message> messageComparator() {
        return new Comparator<Message>() {
            @Override
            public int compare(Message msg1, Message msg2) {
                MessageMeta m1 = getMetaById(msg1.metaId);
                MessageMeta m2 = getMetaById(msg2.metaId);
                // If either meta is missing, the pair compares as equal, so sort order falls back
                // to input order for those messages.
                if (m1 == null || m2 == null) return 0;

                Integer order1 = m1.order;
                Integer order2 = m2.order;

                // The orders are unboxed Integers. A null order on a present meta throws a
                // NullPointerException here.
                if (order1 < order2) return -1;
                else if (order1 > order2) return 1;
                else {
                    long timestamp1 = msg1.getTimestamp();
                    long timestamp2 = msg2.getTimestamp();
                    if (timestamp1 > timestamp2) return 1;
                    else if (timestamp1 < timestamp2) return -1;
                    else return 0;
                }
            }
        };
    }

    /** Collapses groups of grouped messages into a single item for display. */
    private synchronized List<Message> collapseGroups(List<Message> rawItems) {
        List<Message> items = new ArrayList<Message>();

        // An empty or absent input yields an empty, new list rather than the argument itself.
        if (ListUtils.isEmpty(rawItems)) { return items; }

        CollapsedMessage collapsable = null;
        int collapsedCount = 0;

        for (Message item: rawItems) {
            // Consecutive collapsed messages merge into the last one of the run, and its count is
            // set to the run length. For example, three collapsed messages followed by a text
            // message give one CollapsedMessage with count 3, then the text message.
            if (item instanceof CollapsedMessage) {
                collapsedCount++;
                collapsable = (CollapsedMessage) item;
            } else {
                if (collapsable != null) {
                    collapsable.count = collapsedCount;
                    items.add(collapsable);
                    collapsable = null;
                    collapsedCount = 0;
                }
                items.add(item);
            }
        }
        // Flush
        if (collapsable != null) {
            collapsable.count = collapsedCount;
            items.add(collapsable);
        }

        return items;
    }

    /** Builds a list of display items from raw messages, including headers and date items. */
    private synchronized List<Message> buildItems(List<Message> rawItems, Message lastItem, boolean skipHeader) {
        List<Message> items = new ArrayList<>();
        Message last = lastItem;

        boolean showInfo = taskQueue.getConfig().getBoolean("showConversationInfoScreen");
        // The info header is only wanted when nothing precedes the batch, so that a batch appended
        // after an existing item never repeats it.
        boolean needsInfoHeader = !skipHeader && last == null;

        for (Message current: rawItems) {
            List<? extends Message> info = buildItemsBetween(last, current, needsInfoHeader, showInfo);
            items.addAll(info);
            items.add(current);

            last = current;
            // Only the first message of a batch can carry the info header. The later ones get
            // separators alone.
            needsInfoHeader = false;
        }
        return items;
    }

    /** Appends final closing markers if needed (e.g., differing meta IDs at the end). */
    private void appendEndMarkers(List<MessageMeta> meta) {
        if (ListUtils.isEmpty(messages)) return;

        Message last = messages.get(messages.size() - 1);
        // Assumes meta is non-empty whenever messages are. An empty meta list throws
        // IndexOutOfBoundsException.
        MessageMeta lastMeta = meta.get(meta.size() - 1);

        // The list closes with a header and date for the newest meta only when its last message
        // belongs to an older meta.
        boolean endsIt = Long.valueOf(lastMeta.id).equals(last.metaId);
        if (!endsIt) {
            HeaderItem header;
            DateItem date;
            MessageMeta lastMessageMeta = getMetaById(last.metaId);
            // Hidden metas never show the rejected state, whatever their status.
            boolean isRejected = !(lastMessageMeta != null && lastMessageMeta.hidden) && getSendStatus(last) == ReadStatus.REJECTED;
            java.util.Date d = new Date(lastMeta.timestamp);
            header = createHeaderItem(d, isRejected);
            date = createDateItem(d, false, lastMeta.id);
            messages.add(header);
            messages.add(date);
        }
    }

    /** Inserts each given message at its sorted position and notifies a full data change. */
    private void appendAll(List<Message> incoming) {
        for (Message message : incoming) {
            insertMessage(message);
        }
        // Reports a full data change because each insert may shift indices and add date items
        // anywhere in the list.
        notifyChanged();
    }

    // Filters

    private boolean isFlagged(Message m) {
        return m.flagged;
    }

    /** Returns {@code true} if the given timestamps belong to different days. */
    private boolean isDifferentDay(long timestamp1, long timestamp2) {
        // Day and minute boundaries are taken in local time by shifting by the offset before the
        // integer division. For example, with a +2h offset, 23:30 UTC falls on the next local day.
        long t1 = timestamp1 + timezoneOffsetMs;
        long t2 = timestamp2 + timezoneOffsetMs;

        // Integer division truncates toward zero, so timestamps before the epoch round toward day
        // 0 rather than down.
        long day1 = t1 / (24 * 60 * 60 * 1000);
        long day2 = t2 / (24 * 60 * 60 * 1000);

        return day1 != day2;
    }

    private boolean isDifferentSender(Message msg1, Message msg2) {
        // Sender means meta id here. metaId is a boxed Long, so a null metaId on msg1 throws.
        return msg1 != null && msg2 != null && !msg1.metaId.equals(msg2.metaId);
    }

    private boolean needsDateSeparator(Message msg1, Message msg2) {
        return msg1 != null && msg2 != null && isDifferentDay(msg1.getTimestamp(), msg2.getTimestamp());
    }

    private boolean isDifferentMinute(long timestamp1, long timestamp2) {
        long t1 = timestamp1 + timezoneOffsetMs;
        long t2 = timestamp2 + timezoneOffsetMs;

        long minutes1 = t1 / (60 * 1000);
        long minutes2 = t2 / (60 * 1000);

        return minutes1 != minutes2;
    }

    private boolean isDateItem(Message m) {
        return m instanceof DateItem;
    }

    private boolean isTypingItem(Message m) {
        return m instanceof TypingItem;
    }

    private boolean isBubble(Message m) {
        return !isFlagged(m) && !isTypingItem(m) ;
    }

    /** Returns {@code true} if the message is a user text, user response or screenshot that has been sent. */
    private boolean isSentByUser(Message m) {
        if (m == null) { return false; }

        MessageType type = m.type;
        if (type == MessageType.USER_TEXT
                || type == MessageType.USER_RESP_FOR_TEXT_INPUT
                || type == MessageType.USER_RESP_FOR_OPTION_INPUT) {
            // The cast assumes every message of these three types is a TextMessage.
            return ((TextMessage) m).getStatus() == MessageStatus.SENT;
        }
        return type == MessageType.SCREENSHOT && ((ScreenshotMessage) m).status == MessageStatus.SENT;
    }

    /** Updates the footer visibility based on whether any new messages are flagged. */
    private void updateViewState(List<Message> receivedMessages) {
        boolean showFooter = anyFlagged(receivedMessages);
        if (listener != null) {
            if (showFooter) listener.onFooterShown();
            else listener.onFooterHidden();
        }
    }

    /** Calculates whether the bubble should be updated and applies the state if necessary. */
    private boolean applyBubbleFlags(Message item, boolean isFirst, boolean isLast) {
        BubbleState currentState = item.getBubbleState();
        BubbleState newState;

        if (isFirst) {
            // A single-item group is first and last at once and never gets the bubble flag. A
            // longer group's first item gets it only if it is a bubble.
            newState = isLast ? new BubbleState(true, false) : new BubbleState(true, isBubble(item));
        } else if (isLast) {
            newState = new BubbleState(false, isFlagged(item));
        } else {
            newState = new BubbleState(false, true);
        }

        // The state is mutated in place so that the item keeps its BubbleState instance, and the
        // return value tells callers whether a redraw is needed.
        if (currentState.equals(newState)) {return false;}

        currentState.copyFrom(newState);

        return true;
    }

    /** Appends new messages to the end of the list and updates the timeline accordingly. */
    private void appendNewMessages(List<Message> messagesToAdd) {
        int lastIndex = messages.size();
        // Passing the current last item as the predecessor lets separators be computed against it,
        // and the true argument suppresses the info header.
        List<Message> toAdd = buildItems(messagesToAdd, itemAt(lastIndex - 1), true);
        messages.addAll(toAdd);

        // The range starts one before the insertion so that the previous last item can change from
        // a group end to a group middle.
        ValuePair<Integer, Integer> modifiedRange = refreshRange(messages, lastIndex - 1, messages.size() - 1);

        if (listener != null) {
            listener.onItemsInserted(lastIndex, toAdd.size());

            // Refresh the items before the insertion whose bubble shape changed
            if (modifiedRange != null) {
                int start = modifiedRange.first;

                if (start < lastIndex) {
                    listener.onItemsRemoved(start, lastIndex - start);
                }
            }
        }
    }

    /** Builds a header item when the meta ID changes between two messages. */
    private HeaderItem buildStatusItem(Message previous, Message current) {
        if (previous == null
                || current == null
                || !isDifferentSender(previous, current)) {
            return null;
        }
        MessageMeta previousMeta = getMetaById(previous.metaId);
        // The rejected flag comes from the previous meta, because the header closes the preceding
        // group.
        boolean isRejected = !(previousMeta != null && previousMeta.hidden) && getSendStatus(previous) == ReadStatus.REJECTED;
        HeaderItem statusItem = createHeaderItem(toDate(current), isRejected);
        statusItem.metaId = current.metaId;

        return statusItem;
    }

    /** Builds a list of intermediate items between two messages, including state and date separators. */
    private List<TypingItem> buildItemsBetween(Message prev, Message current, boolean needsHeader, boolean showInfo) {
        // A null current, for example an empty list in prependMessages, yields no connectors.
        if (current == null) {
            return new ArrayList<>();
        }
        // Holds header, timestamp and date items
        List items = new ArrayList<>();
        HeaderItem statusItem = buildStatusItem(prev, current);

        if (statusItem != null) {
            items.add(statusItem);
        }

        boolean isDiffSender = isDifferentSender(prev, current);
        java.util.Date timestamp = toDate(current);
        MessageMeta metadata = getMetaById(current.metaId);

        boolean isHidden = metadata != null && metadata.hidden;

        if (!isHidden) {
            if (isDiffSender || needsHeader) {
                if (metadata != null) {
                    boolean showTime = showInfo
                            && !metadata.skipLabel
                            && !StringUtils.isEmpty(metadata.label);

                    if (showTime) {
                        Message timeItem = createTimestampItem(metadata.label, timestamp, needsHeader, current.metaId);
                        timeItem.metaId = current.metaId;
                        items.add(timeItem);
                        // Once the timestamp item takes the first-item role, the date item that
                        // follows is no longer marked first.
                        needsHeader = false;
                    }
                }
                Message dateItem = createDateItem(timestamp, needsHeader, current.metaId);
                dateItem.metaId = current.metaId;
                items.add(dateItem);
            } else {
                // On a sender change a date item is always added. Within one sender, a date item
                // is added only when the day changes and current is not already a date item.
                if (needsDateSeparator(prev, current) && !isDateItem(current)) {
                    Message dateItem = createDateItem(timestamp, needsHeader, current.metaId);
                    dateItem.metaId = current.metaId;
                    items.add(dateItem);
                }
            }
        }
        return items;
    }

    /** Returns {@code true} if both messages should be grouped together. */
    private boolean isSameGroup(Message prone, Message subsequent) {
        if (prone == null || subsequent == null) return false;
        // A message with an empty local id never joins its predecessor's group.
        if (StringUtils.isEmpty(subsequent.localId)) { return false; }

        boolean sameType = (isBubble(prone) && isBubble(subsequent))
                || (isFlagged(prone) && isFlagged(subsequent));

        if (!sameType) return false;

        boolean sameMinute = !isDifferentMinute(prone.getTimestamp(), subsequent.getTimestamp());
        if (!sameMinute) { return false; }

        // Bubbles group only when both are sent user messages. Flagged items group by sender id,
        // or by name when either sender id is empty; two null names count as the same.
        if (isBubble(prone)) {
            return isSentByUser(prone) && isSentByUser(subsequent);
        }

        String name = prone.getName();
        String name2 = subsequent.getName();

        String member1 = prone.sender.senderId;
        String member2 = subsequent.sender.senderId;

        if (StringUtils.isEmpty(member1) || StringUtils.isEmpty(member2)) {
            if (name == null) {
                return name2 == null;
            } else {
                return name.equals(name2);
            }
        }

        return member1.equals(member2);
    }

    /** Returns {@code true} if any message in the list is flagged. */
    private boolean anyFlagged(List<Message> consecutiveBubbles) {
        for (Message item : consecutiveBubbles) {
            if (isFlagged(item)) {
                return true;
            }
        }
        return false;
    }

    /** Returns the displayable messages of the given collection. */
    private synchronized List<Message> filterDisplayable(Collection<? extends Message> messages) {
        List<Message> list = new ArrayList<>();
        if (messages == null) {return list;}
        for (Message message : messages) {
            if (message.isDisplayable()) {
                list.add(message);
            }
        }
        return list;
    }

    /** Recursively finds the insertion index for a given timestamp. */
    private int findInsertIndex(long timestamp, int start, int end) {
        // Binary search over timestamps only, ignoring meta order. Equal timestamps are placed
        // after the existing items, so insertion stays stable.
        int middle = start + ((end - start) / 2);
        // When two or fewer candidates remain, the position is resolved directly. Below start
        // gives start, at or above end gives end + 1, and anything else gives end.
        if (start == middle) {
            long firstTs = messages.get(start).getTimestamp();
            long lastTs = messages.get(end).getTimestamp();
            if (timestamp < firstTs) {
                return start;
            } else if (timestamp >= lastTs) {
                return end + 1;
            } else {
                return end;
            }
        }

        long middleTs = messages.get(middle).getTimestamp();
        if (middleTs <= timestamp) {
            return findInsertIndex(timestamp, middle, end);
        }
        return findInsertIndex(timestamp, start, middle);
    }

    /** Returns the insertion index for a new message based on its timestamp. */
    private int findInsertPosition(Message item) {
        int total = this.messages.size();
        if(total == 0) return 0;

        int index = findInsertIndex(item.getTimestamp(), 0, total - 1);

        // The clamps keep the index within [0, size] for List.add.
        if(index < 0) index = 0;
        if(index > total) index = total;

        return index;
    }

    // Create and update items

    /** Creates a {@link HeaderItem} for the given date, with optional visual rejection logic. */
    private HeaderItem createHeaderItem(java.util.Date timestamp, boolean manageVisualRejection) {
        java.util.Date timeObj = new Date(timestamp.getTime());
        String date = DateUtil.formatter.format(timeObj);

        // The item timestamp is one millisecond before the value DateUtil.toMillis gives for the
        // formatted date, so it sorts before messages of that date.
        long ts = endOfDayMillis(date);

        HeaderItem item = new HeaderItem(date, ts, manageVisualRejection);
        item.init(taskQueue, platform);

        return item;
    }

    /** Creates a {@link DateItem}, marking whether it's the first item of a date. */
    private DateItem createDateItem(java.util.Date timestamp, boolean isFirstItem, Long metaId) {
        java.util.Date timeObj = new Date(timestamp.getTime());
        String date = DateUtil.formatter.format(timeObj);

        long ts = endOfDayMillis(date);

        DateItem item = new DateItem(date, ts, isFirstItem);
        item.init(taskQueue, platform);
        item.metaId = metaId;

        return item;
    }

    /** Creates a {@link TimestampItem} carrying the given label and formatted date. */
    private TimestampItem createTimestampItem(String timeLabel, java.util.Date timestamp, boolean isFirstItem, Long metaId) {
        java.util.Date timeObj = new Date(timestamp.getTime());
        String date = DateUtil.formatter.format(timeObj);

        long ts = endOfDayMillis(date);

        TimestampItem item = new TimestampItem(timeLabel, date,ts, isFirstItem);
        item.init(taskQueue, platform);
        item.metaId = metaId;

        return item;
    }

    private Date toDate(Message current) {
        return new Date(current.getTimestamp());
    }

    /** Converts a formatted date string into milliseconds, minus one. */
    private long endOfDayMillis(String date) {
        // For example, if toMillis returns 1000, the item gets 999.
        return DateUtil.toMillis(date) - 1;
    }

    /** Returns the read status of the provided message. Defaults to {@code UNKNOWN} if unavailable. */
    private ReadStatus getSendStatus(Message message) {
        if(message == null) return ReadStatus.UNKNOWN;
        MessageMeta meta = getMetaById(message.metaId);
        if(meta == null) return ReadStatus.UNKNOWN;
        return meta.status;
    }

    /** Returns the message at the specified index, or {@code null} if out of range. */
    private Message itemAt(int index) {
        if (index < 0 || index >= this.messages.size()) {
            return null;
        }
        return this.messages.get(index);
    }

    /** Returns the last message in the list, or {@code null} if empty. */
    public Message getLastItem() {
        int size = this.messages.size();
        return (size > 0) ? this.messages.get(size - 1) : null;
    }

    /** Retrieves the metadata associated with a given meta ID. */
    public synchronized MessageMeta getMetaById(long id) {
        return metaById.get(id);
    }

    /** Returns the internal list of processed messages. */
    public List<Message> getItems() {
        // This is the live list, not a copy, and mutations through it bypass refreshing and
        // notification.
        return this.messages;
    }

    /** Loads and processes messages along with their metadata. */
    public void load(List<MessageMeta> meta, List<Message> received, boolean isFirstAppend, TimelineListener listener) {
        // Metas must be mapped before sorting, since the comparator and the separators read them.
        updateMetaMap(meta);

        List<Message> processed = filterAndSort(received);
        processed = collapseGroups(processed);
        this.messages = buildItems(processed, null, isFirstAppend);
        appendEndMarkers(meta);

        // The listener is attached only after this full refresh, so the initial build sends no
        // notifications.
        refreshRange(this.messages, 0, this.messages.size() - 1);
        this.listener = listener;
    }

    /** Updates a message in the timeline or appends it if it does not exist. */
    public void updateMessage(final Message message) {
        if (message == null || !message.isDisplayable()) {
            return;
        }

        taskQueue.post(new Task() {
            @Override
            public void run() {
                // Equality decides between reposition and insert. Only the insert path refreshes
                // the footer state.
                if (messages.contains(message)) {
                    repositionMessage(message);
                } else {
                    insertMessage(message);
                    updateViewState(new ArrayList<>(Collections.singletonList(message)));
                    notifyChanged();
                }
                notifyListUpdated();
            }
        });
    }

    /** Inserts a message at the appropriate position based on its timestamp. */
    void insertMessage(Message message) {
        int ix = findInsertPosition(message);
        this.messages.add(ix, message);

        refreshDateAt(ix);
        // Neighbours on both sides are refreshed, because the new item can split or join groups.
        refreshRange(this.messages, ix - 1, ix + 1);
    }

    /** Returns {@code true} if the item at the given index needs a group header. */
    boolean needsGroupHeader(int index) {
        if (index < 0) {
            return false;
        } else if (index == 0) { // Header in first position
            return true;
        } else {
            Message subsequent = messages.get(index);
            Message prone = messages.get(index - 1);

            return !isSameGroup(prone, subsequent);
        }
    }

    /** Returns {@code true} if the message at the given index is in chronological order. */
    boolean isInOrder(int index) {
        Message item = itemAt(index);
        if(item == null) { return true; }

        Message previous = itemAt(index - 1);
        if(previous != null && item.getTimestamp() < previous.getTimestamp()) {
            return false;
        }

        Message next = itemAt(index + 1);
        return next == null || item.getTimestamp() <= next.getTimestamp();
    }

    /** Notifies the listener that a range of items has changed. */
    void notifyRangeChanged(ValuePair<Integer, Integer> modifiedRange) {
        if (modifiedRange == null) {return;}
        int start = modifiedRange.first;
        int length = modifiedRange.second - start + 1;

        // Ranges that start at index 0 are never reported, and neither are ranges that run past
        // the list end.
        if (listener != null && start > 0 && length > 0 &&
                modifiedRange.second < this.messages.size()) {
            listener.onItemsRemoved(start, length);
        }
    }

    /** Notifies the listener that the entire list has changed. */
    void notifyChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    /** Notifies the listener that the list has been updated. */
    void notifyListUpdated() {
        if (listener != null) {
            listener.onScrolled();
        }
    }

    /** Processes the given messages and prepends them to the timeline. */
    public void setMessages(List<Message> messagesToSet, boolean isFirst) {
        if(ListUtils.isEmpty(messagesToSet)) {
            // An empty batch on a later page still gets the info header prepended to the existing
            // list.
            if (!isFirst) {
                prependInfoIfNeeded();
            }
            return;
        }
        messagesToSet = filterDisplayable(messagesToSet);
        Collections.sort(messagesToSet, messageComparator());

        List<Message> conv = collapseGroups(messagesToSet);
        List<Message> items = buildItems(conv, null, isFirst);

        refreshRange(items, 0, items.size() - 1);
        prependMessages(items);
    }

    /** Inserts messages at the beginning of the current timeline. */
    void prependMessages(final List<Message> messagesToPrepend) {
        if (ListUtils.isEmpty(messagesToPrepend)) { return; }
        taskQueue.post(new Task() {
            @Override
            public void run() {
                List<Message> messagesToPrepend2 = messagesToPrepend;
                // The batch is non-empty here, so its last item is present. Connectors between it
                // and the old first item are added to the batch before it is inserted at the
                // front.
                Message lastMessage = messagesToPrepend2.get(messagesToPrepend2.size() - 1);
                Message startMessage = !ListUtils.isEmpty(messages) ? messages.get(0) : null;
                boolean showSystemName = taskQueue.getConfig().getBoolean("showConversationInfoScreen");
                List<? extends Message> connectors = buildItemsBetween(lastMessage, startMessage, false, showSystemName);
                messagesToPrepend2.addAll(connectors);
                int dirtyItemCount = messagesToPrepend2.size();
                messages.addAll(0, messagesToPrepend2);

                if (listener != null) {
                    listener.onItemsInserted(0, dirtyItemCount);
                }

                // dirtyItemCount - 1 is the last prepended item, and the refresh spans the
                // junction with the old first item.
                boolean datesUpdated = refreshDateAt(dirtyItemCount - 1);
                ValuePair<Integer, Integer> modifiedRange = refreshRange(messages, dirtyItemCount - 1, dirtyItemCount + 1);
                if (datesUpdated) {
                    notifyChanged();
                } else if (modifiedRange != null) {
                    notifyRangeChanged(modifiedRange);
                }
            }
        });
    }

    /** Filters and sorts the given collection of messages. */
    protected List<Message> filterAndSort(Collection<? extends Message> incoming) {
        List<Message> items = new ArrayList<>();
        incoming = filterDisplayable(incoming);
        items.addAll(incoming);

        Collections.sort(items, messageComparator());

        return items;
    }

    /** Removes messages that exist in the timeline. */
    public void removeMessages(List<Message> messages) {
        final List<Message> found = filterDisplayable(messages);
        if(ListUtils.isEmpty(found)) { return; }

        taskQueue.post(new Task() {
            @Override
            public void run() {
                boolean changed = false;
                for(Message message : found) {
                    // Matches by equals. Messages no longer in the list are skipped.
                    int ix = MessageTimeline.this.messages.indexOf(message);
                    if(ix == -1) continue;

                    MessageTimeline.this.messages.remove(ix);

                    // The item that came before the removed one is checked, so that an orphan date
                    // item can be dropped or a needed date item added.
                    refreshDateAt(ix - 1);
                    refreshRange(MessageTimeline.this.messages, ix - 1, ix + 1);
                    changed = true;
                }
                if(changed) {
                    notifyChanged();
                    notifyListUpdated();
                }
            }
        });
    }

    /** Detaches the timeline listener. */
    public void detachListener() {
        this.listener = null;
    }

    /** Appends new raw messages to the current timeline. */
    public void addMessages(Collection<? extends Message> messages) {
        final List<Message> sorted = filterAndSort(messages);
        if (sorted.size() > 0) {
            taskQueue.post(new Task() {
                @Override
                public void run() {
                    Message lastItems = itemAt(MessageTimeline.this.messages.size() - 1);
                    // If the batch starts before the current last item, each message is inserted
                    // at its sorted position. Otherwise the whole batch is appended at the end.
                    if (lastItems != null && lastItems.getTimestamp() > sorted.get(0).getTimestamp()) {
                        MessageTimeline.this.appendAll(sorted);
                    } else {
                        MessageTimeline.this.appendNewMessages(sorted);
                    }
                    updateViewState(sorted);
                    notifyListUpdated();
                }
            });
        }
    }

    /** Updates the internal meta map. */
    public synchronized void updateMetaMap(List<MessageMeta> linkerRecords) {
        // An empty or absent list leaves the existing map untouched instead of clearing it.
        if (ListUtils.isEmpty(linkerRecords)) { return; }
        metaById.clear();
        for (MessageMeta meta : linkerRecords) {
            metaById.put(meta.id, meta);
        }
    }

    /** Repositions a message if the timestamp has changed. */
    void repositionMessage(Message changed) {
        int index = this.messages.indexOf(changed);
        if (index == -1) {return;}

        // An in-order item only needs its shape and date refreshed. An out-of-order item is
        // removed, and its old neighbours are refreshed before it is reinserted.
        if (isInOrder(index)) {
            boolean dateRefresh = refreshDateAt(index);
            ValuePair<Integer, Integer> modifiedRange = refreshRange(this.messages, index - 1, index + 1);
            if (dateRefresh) {
                notifyChanged();
            } else {
                int endScope = index;
                if (modifiedRange != null) {
                    // The reported span covers both the changed item and any neighbours whose
                    // shape changed.
                    index = Math.min(index, modifiedRange.first);
                    endScope = Math.max(endScope, modifiedRange.second);
                }
                if (listener != null && index <= endScope && endScope < this.messages.size()) {
                    listener.onItemsRemoved(index, endScope - index + 1);
                }
            }

        } else {
            // Message is out of order; reinsert into correct position
            this.messages.remove(index);
            refreshDateAt(index - 1);
            refreshRange(this.messages, index - 1, index + 1);
            insertMessage(changed);
            notifyChanged();
        }
    }

    /** Inserts a conversation information item at the beginning of the timeline if needed. */
    void prependInfoIfNeeded() {
        taskQueue.post(new Task() {
            @Override
            public void run() {
                if(messages.size() == 0)
                    return;
                Message first = messages.get(0);
                // A typing item at the front suppresses the info header.
                if(isTypingItem(first))
                    return;

                boolean showConversationInfo = taskQueue.getConfig().getBoolean("showConversationInfoScreen");
                List<TypingItem> infoItems = buildItemsBetween(null, first, true, showConversationInfo);
                if(ListUtils.isEmpty(infoItems))
                    return;

                messages.addAll(0, infoItems);
                if(listener != null)
                    listener.onItemsInserted(0, infoItems.size());
            }
        });
    }

    /**
     * Updates date items around the given index and reports whether any change occurred.
     */
    boolean refreshDateAt(int index) {
        // index + 1 is the following element. A date item with nothing after it, or followed by
        // another date item, separates nothing and is removed.
        Message toEvaluate = itemAt(index);
        Message previous = itemAt(index + 1);
        boolean updated = false;

        if (isDateItem(toEvaluate) && (previous == null || isDateItem(previous))) {
            this.messages.remove(index);
            index--;
            updated = true;
        }

        Message current = itemAt(index);
        // Then a date item is inserted before current when current and the item above it fall on
        // different local days.
        Message next = itemAt(index - 1);
        if (next == null
                || current == null
                || isDateItem(current)) {
            return updated;
        } else if (needsDateSeparator(next, current)) {
            Date timestamp = new Date(current.getTimestamp());
            // The item is marked first only when the timestamp is -1.
            DateItem dateItem = createDateItem(timestamp, current.getTimestamp() == -1, current.metaId);
            this.messages.add(index, dateItem);
            updated = true;
        }
        return updated;
    }

    /**
     * Recalculates the bubble shapes within a given range of messages.
     *
     * @return last modified messages range
     */
    synchronized ValuePair<Integer, Integer> refreshRange(List<Message> items, int minIndex, int maxIndex) {
        int count = items.size();
        // The range is clamped to the list. A negative min starts at 0, and an empty list returns
        // null.
        int start = Math.max(minIndex, 0);
        int last = count - 1;
        int end = Math.min(maxIndex, last);

        int modifiedRangeStart = -1;
        int modifiedRangeEnd = -1;

        if (end < start) {
            return null;
        }

        Message current;
        Message next;

        boolean isFirstOfGroup = true;
        boolean isLastOfGroup;

        // The item just before the range is re-evaluated too, since its last-of-group status
        // depends on the first item of the range.
        if (start > 0) {
            int prevIndex = start - 1;
            current = items.get(prevIndex);
            boolean needsHeader = needsGroupHeader(prevIndex);
            isLastOfGroup = !isSameGroup(current, items.get(start));
            if (applyBubbleFlags(current, needsHeader, isLastOfGroup)) {
                modifiedRangeStart = prevIndex;
                modifiedRangeEnd = modifiedRangeStart;
            }
            isFirstOfGroup = isLastOfGroup;
        }

        for (int i = start; i <= end; i++) {
            current = items.get(i);
            boolean hasBubbleChanged;
            if (i == last) {
                hasBubbleChanged = applyBubbleFlags(current, isFirstOfGroup, true);
            } else {
                next = items.get(i + 1);
                if (isSameGroup(current, next)) {
                    hasBubbleChanged = applyBubbleFlags(current, isFirstOfGroup, false);
                    isFirstOfGroup = false;
                } else {
                    hasBubbleChanged = applyBubbleFlags(current, isFirstOfGroup, true);
                    isFirstOfGroup = true;
                }
            }
            if (hasBubbleChanged) {
                if (modifiedRangeStart == -1) {
                    modifiedRangeStart = i;
                }
                modifiedRangeEnd = i;
            }
        }

        ValuePair<Integer, Integer> changeRange = null;
        if (modifiedRangeStart != -1) {
            changeRange = new ValuePair<>(modifiedRangeStart, modifiedRangeEnd);
        }
        // Returns the inclusive index span of items whose bubble state changed, or null if none
        // changed.
        return changeRange;
    }

    /** Returns a copy of the current list of processed messages. */
    public List<Message> getMessagesCopy() {
        // Returns a snapshot. Changes made to the copy do not affect the timeline.
        if (this.messages != null) {
            return new ArrayList<>(this.messages);
        } else {
            return new ArrayList<>();
        }
    }
}
