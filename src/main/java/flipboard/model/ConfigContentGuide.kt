package flipboard.model

import base.Subscription

/**
 * The content guide: its pages (folders of sections) and the editions it exists in.
 */
class ConfigContentGuide : Subscription() {
    var sections: List<ConfigFolder> = emptyList()
    var editions: List<ConfigEdition> = emptyList()
}
