/*
 * Turns a successful reserve result into a pair of its returned string and a scaled local bitmap
 * path for the gate's image. A failed result throws a RuntimeException carrying its error message.
 */
package flipboard.gui;

import actions.KeyValue;
import actions.MagazineActions;

import flipboard.model.FlapObjectResult;

import io.reactivex.rxjava3.functions.Function;

class FlapResultMapper implements Function<FlapObjectResult<String>, KeyValue> {
    final StoragePermissionGate gate;

    FlapResultMapper(StoragePermissionGate gate) {
        this.gate = gate;
    }

    @Override
    public KeyValue apply(FlapObjectResult<String> result) {
        if(result.success) {
            String path = MagazineActions.loadScaledBitmap(gate.owner.activity, this.gate.imagePath);
            return new KeyValue(result.result, path);
        } else {
            throw new RuntimeException(result.errormessage);
        }
    }
}
