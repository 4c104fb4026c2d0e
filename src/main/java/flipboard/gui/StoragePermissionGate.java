/*
 * Turns the storage permission result into the next upload step. When permission is granted, it
 * reserves an upload target on the IO scheduler and maps it through FlapResultMapper. When denied,
 * it throws SecurityException, which ShareMagazineView's upload subscriber answers with a settings
 * dialog.
 */
package flipboard.gui;

import actions.KeyValue;

import app.provider.IoSchedulers;

import flipboard.service.FlipboardManager;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.functions.Function;

class StoragePermissionGate implements Function<Boolean, Observable<KeyValue>> {
    final ShareMagazineView owner;
    final String imagePath;

    StoragePermissionGate(ShareMagazineView owner, String imagePath) {
        this.owner = owner;
        this.imagePath = imagePath;
    }

    @Override
    public Observable<KeyValue> apply(Boolean aBoolean) {
        if (aBoolean) {
            return FlipboardManager.getSharedInstance().getFlapClient().getClient().reserveUrl().subscribeOn(IoSchedulers.io())
                    .map(new FlapResultMapper(this));
        } else {
            throw new SecurityException();
        }
    }
}
