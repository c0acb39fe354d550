/*
 * HOST STAND-IN: gives the app a short data folder, as a device does (/data/data/<package>).
 * Robolectric's own lies deep in a temporary folder named after the test, longer than the
 * 100-byte path buffers of PinyinDecoderService. Like a device's, the folder's path stays the same
 * for the whole run, since PinyinDecoderService keeps the user dictionary's path in a static field;
 * each test starts with it empty, as a new install does. Named in robolectric.properties.
 */
package com.motorola.inputmethod.gpinyin;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowDeviceDataDir extends ShadowContextImpl {
    private static File sDataDir;
    private static Object sApplication;

    @Implementation
    protected File getDataDir() {
        try {
            if (sDataDir == null) {
                sDataDir = Files.createTempDirectory("gpy").toFile();
            }
            if (sApplication != RuntimeEnvironment.getApplication()) {
                sApplication = RuntimeEnvironment.getApplication();
                try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(sDataDir.toPath())) {
                    files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(sDataDir.toPath()))
                            .forEach(p -> p.toFile().delete());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sDataDir;
    }
}
