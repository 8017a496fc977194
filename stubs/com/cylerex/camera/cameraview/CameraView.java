package com.cylerex.camera.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.cylerex.camera.cameraview.engine.CaptureEngine;
import com.cylerex.camera.cameraview.engine.EngineState;
import com.cylerex.camera.cameraview.gesture.GestureAction;
import com.cylerex.camera.cameraview.gesture.GestureType;
import com.cylerex.camera.cameraview.marker.AutoFocusMarker;
import com.cylerex.camera.cameraview.option.AudioMode;
import com.cylerex.camera.cameraview.option.CameraEngine;
import com.cylerex.camera.cameraview.option.CameraMode;
import com.cylerex.camera.cameraview.option.Facing;
import com.cylerex.camera.cameraview.option.FlashMode;
import com.cylerex.camera.cameraview.option.GridMode;
import com.cylerex.camera.cameraview.option.PreviewType;

/**
 * Stand-in for the camera view that CameraController drives (no camera device can be had here).
 * Its preview is the frame that a run or test hands it with setFrame, and a picture is that frame
 * as a JPEG; without a frame a picture has no data. The engine binds while the lifecycle owner is
 * resumed, and then reports the display's orientation to the listeners. Of the options, it keeps
 * the flash mode and the facing; the others have nothing to act on here.
 */
public class CameraView extends View {

    private static Bitmap frame;

    public final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    public final CaptureEngine captureEngine = new CaptureEngine(this);
    private FlashMode flash = FlashMode.OFF;
    private Facing facing = Facing.BACK;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setFrame(Bitmap bitmap) {
        frame = bitmap;
    }

    public static Bitmap getFrame() {
        return frame;
    }

    public void setLifecycleOwner(LifecycleOwner owner) {
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) {
                captureEngine.getOrchestrator().setState(EngineState.BIND);
                int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRotation();
                for (CameraListener listener : listeners) {
                    listener.onOrientationChanged(rotation * 90);
                }
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                captureEngine.getOrchestrator().setState(EngineState.OFF);
            }
        });
    }

    public void set(FlashMode flash) {
        this.flash = flash;
    }

    public void setFlash(FlashMode flash) {
        this.flash = flash;
    }

    public FlashMode getFlash() {
        return flash;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public Facing getFacing() {
        return facing;
    }

    public void setEngine(CameraEngine cameraEngine) {
    }

    public void setExperimental(boolean experimental) {
    }

    public void setPreview(PreviewType preview) {
    }

    public void setPlaySounds(boolean playSounds) {
    }

    public void setGrid(GridMode grid) {
    }

    public void setAudio(AudioMode audio) {
    }

    public void mapGesture(GestureType gesture, GestureAction action) {
    }

    public void setMode(CameraMode mode) {
    }

    public void setAutoFocusMarker(AutoFocusMarker marker) {
    }

    public void setUseDeviceOrientation(boolean useDeviceOrientation) {
    }

    public void setFrameProcessingFormat(int format) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
