/*
 * Asks for a name in a custom dialog and hands it to EffectInterface.Save. Nothing is built until
 * init() is called, which shows the dialog and then replaces its content with the dialog_save
 * layout, so the findViewById lookups only work after that.
 */
package com.alralix.voicechanger.ui.effects

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.alralix.voicechanger.R

class SaveDialog(val mcontext:Context,val save:EffectInterface.Save) :AlertDialog(mcontext){

    fun init (){
        show()
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_save, null, false))
        // setFlags changes only the bits in its mask, so this clears FLAG_ALT_FOCUSABLE_IM and
        // leaves FLAG_NOT_FOCUSABLE untouched.
        window?.setFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        window?.setBackgroundDrawableResource(R.color.transparent)


        findViewById<AppCompatTextView>(R.id.dialog_save_txv_ok).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // An empty name keeps the dialog open and marks the field with the dialog_cancel
                // background; save is called only with non-empty text.
                if (findViewById<AppCompatEditText>(R.id.dialog_save_edt).text!!.isNotEmpty()) {
                    save.save(findViewById<AppCompatEditText>(R.id.dialog_save_edt).text.toString())
                    dismiss()
                }
                else {
                    findViewById<AppCompatEditText>(R.id.dialog_save_edt).background= ContextCompat.getDrawable(mcontext, R.drawable.dialog_cancel)
                }

            }
        })

         findViewById<AppCompatTextView>(R.id.dialog_save_txv_cancel).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
               dismiss()
            }
        })
    }
}
