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

import h.a_2;
import h.c_2;
import h.d_2;
import h.e_2;
import h.f_2;
import h.h_2;
import h.j_2;
import i.n_2;

/**
 * Stand-in for the camera view that CameraController drives (no camera device can be had here).
 * Its preview is the frame that a run or test hands it with setFrame, and a picture is that frame
 * as a JPEG; without a frame a picture has no data. The engine binds while the lifecycle owner is
 * resumed, and then reports the display's orientation to the listeners. Of the options, it keeps
 * the flash mode and the facing; the others have nothing to act on here.
 */
public class CameraView extends View {

    private static Bitmap frame;

    public final List<g.b_2> r = new CopyOnWriteArrayList<>();
    public final n_2 n = new n_2(this);
    private e_2 flash = e_2.OFF;
    private d_2 facing = d_2.BACK;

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
                n.getD().setState(q.e_2.BIND);
                int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRotation();
                for (g.b_2 listener : r) {
                    listener.a(rotation * 90);
                }
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                n.getD().setState(q.e_2.OFF);
            }
        });
    }

    public void set(e_2 flash) {
        this.flash = flash;
    }

    public void setFlash(e_2 flash) {
        this.flash = flash;
    }

    public e_2 getFlash() {
        return flash;
    }

    public void setFacing(d_2 facing) {
        this.facing = facing;
    }

    public d_2 getFacing() {
        return facing;
    }

    public void setEngine(c_2 engine) {
    }

    public void setExperimental(boolean experimental) {
    }

    public void setPreview(j_2 preview) {
    }

    public void setPlaySounds(boolean playSounds) {
    }

    public void setGrid(f_2 grid) {
    }

    public void setAudio(a_2 audio) {
    }

    public void a(t.a_2 gesture, t.b_2 action) {
    }

    public void setMode(h_2 mode) {
    }

    public void setAutoFocusMarker(v.d_2 marker) {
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
