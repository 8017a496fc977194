package util

import android.os.Environment
import android.os.StatFs

object StorageUtils {

    /**
     * Free space, in KB, of the storage that holds the app's data.
     */
    fun availableSpace(): Long {
        return StatFs(Environment.getDataDirectory().path).availableBytes / 1024
    }
}
