package observer;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Watches MediaStore's image tables through two MediaContentObservers and hands each new screenshot
 * (an image whose folder or file name names a screenshot, added at or after startTime) to onScreenshot, with its
 * path and MediaStore id, on the main thread. A startTime of 0 means watching is off.
 */
public class ScreenshotObserver {

    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"
    };

    private static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED
    };

    private static Handler mainHandler;

    public static ScreenshotObserver instance;

    public final Context context;
    public final Handler handler;
    public long startTime;
    public MediaContentObserver internalObserver;
    public MediaContentObserver externalObserver;
    public Function2<String, Long, Unit> onScreenshot;

    public ScreenshotObserver(Context context) {
        prepare();
        this.context = context;
        this.handler = mainHandler;
    }

    /**
     * Makes the main-thread handler that the observers receive changes on.
     */
    public static void prepare() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public static ScreenshotObserver getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenshotObserver.class) {
                if (instance == null) {
                    instance = new ScreenshotObserver(context);
                }
            }
        }
        return instance;
    }

    /**
     * Looks at the newest image of the table that changed.
     */
    private void onMediaChanged(Uri uri) {
        if (startTime == 0 || onScreenshot == null) {
            return;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC, " + MediaStore.Images.ImageColumns._ID + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            long id = cursor.getLong(0);
            String path = cursor.getString(1);
            // DATE_ADDED is in seconds
            long dateAdded = cursor.getLong(2);
            if (path != null && dateAdded >= startTime / 1000 && isScreenshot(path)) {
                onScreenshot.invoke(path, id);
            }
        }
    }

    /**
     * Whether the image's folder or file name names a screenshot.
     */
    private static boolean isScreenshot(String path) {
        File file = new File(path);
        String folder = file.getParentFile() == null ? "" : file.getParentFile().getName();
        String names = (folder + "/" + file.getName()).toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (names.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    public class MediaContentObserver extends ContentObserver {

        private final Uri uri;

        public MediaContentObserver(Uri uri, Handler handler) {
            super(handler);
            this.uri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            onMediaChanged(uri);
        }
    }
}
