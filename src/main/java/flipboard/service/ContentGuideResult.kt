/*
 * Wraps a usable content guide for delivery on ContentGuideManager's event bus.
 */
package flipboard.service

import flipboard.model.ConfigContentGuide

class ContentGuideResult(val guide: ConfigContentGuide)
