/*
 * Pairs a string key with an image and treats two pairs as equal when both parts are equal.
 */
package app.keys;

import flipboard.model.Image;

import java.util.Arrays;

public class KeyedImage {

  public String key;

  public Image image;

  public KeyedImage(String key, Image image) {
    this.key = key;
    this.image = image;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    // The exact class must match, so a subclass instance never equals a KeyedImage; hashCode uses
    // the same two fields, so equal objects get equal hashes.
    if (o == null || KeyedImage.class != o.getClass()) return false;

    KeyedImage that = (KeyedImage) o;

    return key.equals(that.key) && image.equals(that.image);

  }

  @Override public int hashCode() {
    return Arrays.hashCode( new Object[] { key, image });
  }
}
