/*
 * Moves one section within a user's section list as a state mutation, then renumbers positions
 * through reorderSections; it returns false, queuing no sync, when from or to is out of range.
 */
package flipboard.service;

class MoveSectionAction implements User2.StateMutation {
    final MoveSectionTask task;

    MoveSectionAction(MoveSectionTask moveSectionTask) {
        this.task = moveSectionTask;
    }

    @Override
    public boolean run() {
        MoveSectionTask moveSectionTask = this.task;
        if (moveSectionTask.from < moveSectionTask.user.sections.size()) {
            if (this.task.to <= this.task.user.sections.size()) {
                MoveSectionTask moveSectionTask2 = this.task;
                Section removed = moveSectionTask2.user.sections.remove(moveSectionTask2.from);
                MoveSectionTask moveSectionTask3 = this.task;
                // The list is one shorter after the removal, so to is clamped: with 5 sections,
                // from 1 to 5 reinserts at index 4.
                moveSectionTask3.user.sections.add(Math.min(moveSectionTask3.to, moveSectionTask3.user.sections.size()), removed);
                User2 user2 = this.task.user;
                user2.reorderSections(user2.sections, true);
                return true;
            }
        }
        return false;
    }
}
