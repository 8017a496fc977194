/*
 * Declares a camera component that is bound to a context, a CameraView and a lifecycle owner, and
 * is tuned by two option flags. It reports captured bytes with metadata, capture failures and
 * integer status changes to the listener set on it.
 */
package app.camera.api;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.cylerex.camera.cameraview.CameraView;

import org.jetbrains.annotations.NotNull;

import app.telbelio.image.ImageMetadata;

public interface CameraController {

    void bind(@NotNull Context context, @NotNull CameraView cameraView, @NotNull LifecycleOwner lifecycleOwner);
    void setCaptureListener(@NotNull CaptureListener listener);
    void release();
    void setOptions(boolean disableAutofocus, boolean preferRawPreview);
    /**
     * Receives the captured image bytes with metadata, capture failures, and integer status
     * changes from the controller.
     */
    public interface CaptureListener {
        void onPicturetaked(@NotNull byte[] imageData, @NotNull ImageMetadata metadata);
        void onPicturetakeFail(@NotNull Exception exception);
        void onStatusChange(int newStatus);
    }
}
