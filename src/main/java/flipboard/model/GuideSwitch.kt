package flipboard.model

/**
 * The control at the head of the "new" explore page that switches the guide's edition.
 */
class GuideSwitch
