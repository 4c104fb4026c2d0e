package flipboard.model.utils;

import flipboard.json.JsonUtils;
import flipboard.model.Magazine;
import flipboard.service.StorageBundle;

/**
 * Turns stored rows back into models.
 */
public class ConversionHelper {
    /** The magazine in the "descriptor" column of the current row of the magazines table. */
    public static Magazine databaseHandlerToMagazine(StorageBundle bundle) {
        byte[] descriptor = bundle.getBlob("descriptor");
        return descriptor != null ? JsonUtils.fromBytes(descriptor, Magazine.class) : null;
    }
}
