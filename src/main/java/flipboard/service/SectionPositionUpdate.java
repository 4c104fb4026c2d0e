/*
 * A storage step that writes each listed section's current position into the pos column of its
 * row, matched by row id. Positions are read when the step runs, not when it is queued, and only
 * sections whose update returns true are logged.
 */
package flipboard.service;

import android.content.ContentValues;

import java.util.List;

class SectionPositionUpdate extends StorageBundle {
    final SectionPositionTask task;

    SectionPositionUpdate(SectionPositionTask sectionPositionTask) {
        this.task = sectionPositionTask;
    }

    @Override
    public void execute() {
        String[] args = new String[1];
        for (Section section : (List<Section>) this.task.sections) {
            args[0] = String.valueOf(section.getId());
            ContentValues contentValues = new ContentValues();
            contentValues.put("pos", Integer.valueOf(section.getPosition()));
            if (update(contentValues, "id = ?", args)) {
                User2.log.info("set db section pos: %s: %d ", section.getTitle(), section.getPosition());
            }
        }
    }
}
