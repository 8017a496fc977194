/*
 * Holds the Android permission names for the camera and for external storage, gathered in one
 * public array.
 */
package app.permission;

import org.jetbrains.annotations.NotNull;

public final class Permissions {
    @NotNull
    public static final String[] REQUIRED = new String[]{
            "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };
}
