/*
 * A Runnable that applies a MoveSectionAction through the user's mutateState, so the move runs
 * under the user's lock and can queue a sync.
 */
package flipboard.service;

class MoveSectionTask implements Runnable {
    final User2 user;
    final int from;
    final int to;

    MoveSectionTask(User2 user2, int from, int to) {
        this.user = user2;
        this.from = from;
        this.to = to;
    }

    @Override
    public void run() {
        this.user.mutateState(new MoveSectionAction(this));
    }
}
