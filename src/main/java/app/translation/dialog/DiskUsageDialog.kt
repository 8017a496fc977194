/*
 * Shows a dialog built from the disk_usage_alert layout, whose confirm button notifies the host
 * activity.
 */
package app.translation.dialog

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.photo.translation.R

class DiskUsageDialog : DialogFragment() {

    /**
     * Does nothing unless the hosting activity implements ConfirmListener, and the dialog itself
     * is not dismissed here.
     */
    fun onConfirmClick(v: View) {
        (activity as? ConfirmListener)?.onConfirm()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A color of 0 is fully transparent, so the window draws no background of its own behind
        // the layout.
        dialog?.getWindow()?.setBackgroundDrawable(ColorDrawable(0))
        val view = inflater.inflate(R.layout.disk_usage_alert, container)
        view.findViewById<View>(R.id.confirm).setOnClickListener { v: View -> onConfirmClick(v) }
        return view
    }

    interface ConfirmListener {
        fun onConfirm()
    }
}
