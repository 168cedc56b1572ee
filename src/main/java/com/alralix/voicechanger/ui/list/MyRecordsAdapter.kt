/*
 * Backs a RecyclerView of recorded files. Each row shows the file name without its extension, how
 * long ago the file was modified, and an icon picked from a saved index in shared preferences. A
 * tap on a row starts or stops playback through EffectInterface.MyFile, and the menu icon opens a
 * card whose buttons send delete, share, edit and notif to that same interface. Two adapter
 * fields, lastPos for the open menu and lastPosPlay for the playing row, let a tap on one row
 * reset the row tapped before it and redraw that row with notifyItemChanged.
 */
package com.alralix.voicechanger.ui.list

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alralix.voicechanger.R
import com.alralix.voicechanger.data.RecordsModel
import com.alralix.voicechanger.ui.effects.EffectInterface
import com.alralix.voicechanger.ui.effects.inflate

import java.util.ArrayList

class MyRecordsAdapter(
        private val files: ArrayList<RecordsModel>,
        private val fileInterface: EffectInterface.MyFile,
        val context: Context
): RecyclerView.Adapter<MyRecordsAdapter.RecordViewHolder>() {
    private val SECOND_MILLIS = 1000
    private val MINUTE_MILLIS = 60 * SECOND_MILLIS
    private val HOUR_MILLIS = 60 * MINUTE_MILLIS
    private val DAY_MILLIS = 24 * HOUR_MILLIS

    /**
     * A saved effect index picks a drawable by its place in this array, so the order of the 12
     * entries, indexes 0 to 11, decides what each saved int shows; 0 is the default when nothing
     * is saved.
     */
    private val effectsRes = arrayOf(R.drawable.ic_normal, R.drawable.ic_helium,
            R.drawable.ic_giant, R.drawable.ic_robot, R.drawable.ic_cave, R.drawable.ic_monster,
            R.drawable.ic_nervous, R.drawable.ic_drunk, R.drawable.ic_squirrel, R.drawable.ic_child,
            R.drawable.ic_death, R.drawable.ic_reverse)

    private fun getTimeAgo(timestamp: Long): String {
        var time = timestamp
        // Timestamps given in seconds are converted to milliseconds
        if (time < 1000000000000L) {
            time *= 1000
        }

        val now = System.currentTimeMillis()
        // A time of zero also lands here. File.lastModified() returns 0 when the file is missing,
        // so such a row shows "Future!".
        if (time > now || time <= 0) {
            Log.e("future time", time.toString())
            return "Future!"
        }

        // Integer division truncates. A diff of 49 minutes 59 seconds reads "49 minutes ago", 75
        // minutes reads as an hour ago, 3 hours 10 minutes reads "3 hours ago", and 30 hours reads
        // as yesterday.
        val diff = now - time
        return when {
            diff < MINUTE_MILLIS -> context.resources.getString(R.string.just_now)
            diff < 2 * MINUTE_MILLIS -> context.resources.getString(R.string.a_minute_ago)
            diff < 50 * MINUTE_MILLIS -> (diff / MINUTE_MILLIS).toString() + " " + context.resources.getString(R.string.minutes_ago)
            diff < 90 * MINUTE_MILLIS -> context.resources.getString(R.string.an_hour_ago)
            diff < 24 * HOUR_MILLIS -> (diff / HOUR_MILLIS).toString() + " " + context.resources.getString(R.string.hours_ago)
            diff < 48 * HOUR_MILLIS -> context.resources.getString(R.string.yesterday)
            else -> (diff / DAY_MILLIS).toString() + " " + context.resources.getString(R.string.days_ago)
        }
    }

    override fun getItemCount(): Int {
        Log.d("FilesAdapter", "size "+files.size)
        return files.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
        val v = parent.inflate(R.layout.file_item, false)
        Log.d("FilesAdapter", "onCreateViewHolder")
        return RecordViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecordViewHolder, position: Int) {
        Log.d("FilesAdapter", "onBindViewHolder")
        holder.name.text = files[position].file.name.substringBeforeLast(".")
        holder.date.text = getTimeAgo(files[position].file.lastModified())
        val sharedPreferences = context.getSharedPreferences("fileName", Context.MODE_PRIVATE)
        // The preference key is the name without its last extension, as the label above shows it:
        // "a.b.m4a" is shown and looked up as "a.b".
        val effectIndex = sharedPreferences.getInt(files[position].file.name.substringBeforeLast("."), 0)
        // A row whose playing flag is set shows the pause icon in place of its effect icon.
        holder.effect.background = ContextCompat.getDrawable(context,if (!files[position].playing) effectsRes[effectIndex] else R.drawable.ic_pause)

        // The card and the menu icon always have opposite visibility, so a row shows either its
        // action card or the button that opens it.
        holder.card.visibility = if (files[position].openedMenu) View.VISIBLE else View.GONE
        holder.menu.visibility = if (files[position].openedMenu) View.GONE else View.VISIBLE

        // This listener uses position as it was at bind time. The action buttons below read
        // holder.adapterPosition when they are clicked.
        holder.container.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // playPause is called before the flag is flipped, so the interface receives the
                // item with its playing state from before the tap.
                fileInterface.playPause(files[position])
                files[position].playing = !files[position].playing

                // -2 marks that an item was just deleted; no row has that position
                if (lastPos != -1 && lastPos != position && lastPos != -2){
                    // Tapping a row closes the menu that was open on another row and redraws that
                    // row.
                    files[lastPos].openedMenu = false
                    Log.d("FilesAdapter", "notifyItemChanged " + lastPos+ " "+ position+" "+holder.adapterPosition)
                    notifyItemChanged(lastPos)
                }

                // On the first play tap after a delete, lastPosPlay is left unchanged, so the row
                // that was playing keeps its playing flag; the mark is then cleared.
                if (lastPosPlay != -1 && lastPosPlay != position && lastPos != -2) {
                    files[lastPosPlay].playing = false
                    Log.d("FilesAdapter", "notifyItemChanged " + lastPosPlay+ " "+ position+" "+holder.adapterPosition)
                    notifyItemChanged(lastPosPlay)
                }
                if (lastPos == -2) lastPos = -1

                Log.d("FilesAdapter", "pos adapter "+ holder.adapterPosition + "pos " + position + " play " + files[position].playing)
                // The playing row is remembered so the next tap on a different row can stop it.
                // When this tap paused playback, the value becomes -1.
                lastPosPlay = if (files[position].playing)
                    position
                else
                    -1
                // Only this holder's icon is set directly. The other rows are refreshed by the
                // notifyItemChanged calls above.
                holder.effect.background = ContextCompat.getDrawable(context,if (files[position].playing) R.drawable.ic_pause else effectsRes[effectIndex])
            }
        })

        holder.delete.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                fileInterface.delete(files[holder.adapterPosition])
                // After a delete, the next row or menu tap will not touch files[lastPos].
                lastPos = -2
            }
        })

        holder.share.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fileInterface.share(files[holder.adapterPosition])
            }
        })

        holder.edit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fileInterface.edit(files[holder.adapterPosition])
            }
        })

        holder.notif.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fileInterface.notif(files[holder.adapterPosition])
            }
        })

        holder.menu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Before this row's menu opens, a menu left open on another row is closed and
                // redrawn. Nothing is reset when the last action was a delete.
                if (lastPos != -1 && lastPos != position && lastPos != -2) {
                    Log.d("FilesAdapter", "notifyItemChanged" + lastPos)
                    if (lastPos != -2)
                        files[lastPos].openedMenu = false
                    notifyItemChanged(lastPos)
                }
                // The openedMenu flag is saved on the item so that a later bind, which sets
                // visibility from the flag, keeps the card open. The views are also updated here
                // right away.
                files[position].openedMenu = true
                holder.card.visibility = View.VISIBLE
                holder.menu.visibility = View.GONE
                Log.e("pos", "$lastPos $position")
                lastPos = position
            }
        })
    }

    /**
     * Looks up each row's views once, when the holder is created, so a bind only sets their
     * values.
     */
    class RecordViewHolder(v: View): RecyclerView.ViewHolder(v) {
        val name: AppCompatTextView = v.findViewById(R.id.list_txv_filename)
        val date: AppCompatTextView = v.findViewById(R.id.list_txv_filedate)
        val effect: AppCompatImageView = v.findViewById(R.id.effect_item_imv)

        val container: ConstraintLayout = v.findViewById(R.id.file_item_container)
        val delete: AppCompatImageView = v.findViewById(R.id.file_trash)
        val share: AppCompatImageView = v.findViewById(R.id.file_share)
        val edit: AppCompatImageView = v.findViewById(R.id.file_edit)
        val notif: AppCompatImageView = v.findViewById(R.id.file_notif)
        val menu: AppCompatImageView = v.findViewById(R.id.list_imv_menu)
        val card: CardView = v.findViewById(R.id.list_card_menu)
    }

    /**
     * These belong to this adapter, so a new list starts with no row remembered.
     */
    private var lastPos: Int = -1
    /**
     * Holds the position of the row whose playback was last started, or -1 when no row is playing.
     * A tap on a different row clears that row's playing flag.
     */
    private var lastPosPlay: Int = -1
    private var isDeleted = 0
}
