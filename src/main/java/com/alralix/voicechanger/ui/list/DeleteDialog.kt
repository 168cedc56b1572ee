/*
 * Shows a confirmation dialog for removing one record: nothing appears until init is called, which
 * inflates dialog_delete and wires its two buttons, OK handing the stored RecordsModel to the
 * Delete callback's deleteOk before closing, Cancel only closing.
 */
package com.alralix.voicechanger.ui.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.alralix.voicechanger.R
import com.alralix.voicechanger.data.RecordsModel
import com.alralix.voicechanger.ui.effects.EffectInterface

class DeleteDialog(mcontext: Context, val delete: EffectInterface.Delete, val file: RecordsModel) :
    AlertDialog(mcontext) {
    fun init() {
        show()
        // Content is set after show(), so the dialog_delete views exist when findViewById runs
        // below; the !! calls throw if the layout lacks either id.
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_delete, null, false))
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        window?.setBackgroundDrawableResource(R.color.transparent)
        findViewById<AppCompatTextView>(R.id.dialog_delete_txv_ok)!!.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                delete.deleteOk(
                    file
                )
                dismiss()
            }
        })
        findViewById<AppCompatTextView>(R.id.dialog_delete_txv_cancel)!!.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }
}
