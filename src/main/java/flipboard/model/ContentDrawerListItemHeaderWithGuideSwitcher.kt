package flipboard.model

/**
 * A heading that carries the edition switch.
 */
class ContentDrawerListItemHeaderWithGuideSwitcher(val guideSwitch: GuideSwitch) : ContentDrawerListItemHeader(null, null)
