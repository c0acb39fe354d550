/*
 * HOST STAND-IN: gives the app a short data folder, as a device does (/data/data/<package>).
 * Robolectric's own lies deep in a temporary folder named after the test, longer than the
 * 100-byte path buffers of PinyinDecoderService. Like a device's, the folder stays the same for the
 * whole run, since PinyinDecoderService keeps the user dictionary's path in a static field.
 * Named in robolectric.properties.
 */
package com.motorola.inputmethod.gpinyin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowDeviceDataDir extends ShadowContextImpl {
    private static File sDataDir;

    @Implementation
    protected File getDataDir() {
        if (sDataDir == null) {
            try {
                sDataDir = Files.createTempDirectory("gpy").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sDataDir;
    }
}
