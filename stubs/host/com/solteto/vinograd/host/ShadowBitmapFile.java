// Stand-in for the device's bitmap decoder on files: a file it can't read (a cover still being written) gives null, as on a device (Robolectric's legacy decoder throws).
package com.solteto.vinograd.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNativeBitmapFactory;

/**
 * The archive writes a cover straight to its file while a page may decode that file. A device
 * then decodes nothing and gets null; Robolectric's legacy decoder throws on the cut-off PNG.
 * Only the legacy graphics mode is changed; the native mode keeps Robolectric's own shadow.
 */
@Implements(value = BitmapFactory.class, shadowPicker = ShadowBitmapFile.Picker.class)
public class ShadowBitmapFile extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeFile(String pathName) {
        return decodeFile(pathName, null);
    }

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        try {
            return ShadowBitmapFactory.decodeFile(pathName, options);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowBitmapFile.class, ShadowNativeBitmapFactory.class);
        }
    }
}
