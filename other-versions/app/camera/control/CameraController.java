/*
 * Defines a camera control contract: callers bind it to an Android context, a CameraView and a
 * lifecycle owner, configure it, then receive captured image bytes with a PictureResult, failures,
 * or integer status codes through PictureListener.
 */
package app.camera.control;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.cylerex.camera.cameraview.CameraView;

import org.jetbrains.annotations.NotNull;

import app.camera.data.PictureResult;

public interface CameraController {
    void bind(@NotNull Context context, @NotNull CameraView cameraView, @NotNull LifecycleOwner owner);
    void release();
    void configure(boolean is_front, boolean enableVideo);
    void setPictureListener(@NotNull PictureListener listener);

    interface PictureListener{
        void onPicturetaked(@NotNull byte[] jpegData, @NotNull PictureResult result);
        void onPicturetakeFail(@NotNull Exception e);
        void onStatusChange(int status);
    }

}
