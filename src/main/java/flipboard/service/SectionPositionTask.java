/*
 * A Runnable that writes the given sections' positions to the sections table by running a
 * SectionPositionUpdate through runInTable.
 */
package flipboard.service;

import java.util.List;

class SectionPositionTask implements Runnable {
    final User2 user;
    final List sections;

    SectionPositionTask(User2 user2, List list) {
        this.user = user2;
        this.sections = list;
    }

    @Override
    public void run() {
        this.user.manager.runInTable("sections", true, new SectionPositionUpdate(this));
    }
}
