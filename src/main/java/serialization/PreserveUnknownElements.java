package serialization;

import java.util.Map;

/**
 * A model that keeps the JSON fields it does not declare, so writing it back out loses nothing
 * (see JsonUtils.registerUnknownElementTypes).
 */
public interface PreserveUnknownElements {

    Map<String, Object> getUnknownElements();

    void setUnknownElements(Map<String, Object> unknownElements);
}
