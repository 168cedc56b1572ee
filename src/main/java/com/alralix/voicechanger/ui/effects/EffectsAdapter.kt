/*
 * Shows the voice effects in a RecyclerView, pairing each name from the effects_name string array
 * with the drawable at the same index in effectsRes, and reports taps through
 * EffectInterface.List. Selection is kept in effectsActive together with the shared lastPos. A tap
 * highlights its item at once, clears the previously selected item and asks RecyclerView to rebind
 * that item so its background goes back to the plain circle.
 */
package com.alralix.voicechanger.ui.effects

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alralix.voicechanger.R

class EffectsAdapter(effectInterface: EffectInterface.List , val context: Context) : RecyclerView.Adapter<EffectsAdapter.EffectViewHolder>() {

   private val effects=context.resources.getStringArray(R.array.effects_name)
    var effectInterface:EffectInterface.List
    /**
     * Holds one flag per item and must stay as long as effectsRes and the string array, because
     * onBindViewHolder indexes all three with the same position.
     */
    private val effectsActive= Array(12){false}
    private  val effectsRes= arrayOf(R.drawable.ic_normal,R.drawable.ic_helium,R.drawable.ic_giant,R.drawable.ic_robot,R.drawable.ic_cave,
    R.drawable.ic_monster,R.drawable.ic_nervous,R.drawable.ic_drunk, R.drawable.ic_squirrel ,R.drawable.ic_child,R.drawable.ic_death,R.drawable.ic_dots)
    var clickNumber=0
    init {
       this.effectInterface=effectInterface

    }

    companion object {
        // Shared by all adapters: the position of the last selected effect
        var lastPos= -1
    }

    override fun getItemCount(): Int {
        return effects.size

    }

    override fun onBindViewHolder(holder: EffectViewHolder, position: Int) {
        holder.bindEffect(effects[position],effectsRes[position])
        holder.itemView.findViewById<FrameLayout>(R.id.effect_item_bg).background = ContextCompat.getDrawable(this.context,
            if (effectsActive[position]) R.drawable.effect_active_with_shadow else R.drawable.circle)

        // Item 11 gets no click listener, and setting null also drops any listener left from an
        // earlier binding of this recycled view.
        if (position==11){
            holder.itemView.setOnClickListener(null)
        }else{
            Log.e("onbind","bg  " +position+ " "+effectsActive[position])
            holder.itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View?) {
                    effectInterface.onClick(position)
                    // The tapped view is repainted directly, without notifyItemChanged, so the
                    // highlight shows without waiting for a rebind.
                    holder.itemView.findViewById<FrameLayout>(R.id.effect_item_bg).background = ContextCompat.getDrawable(context,
                        R.drawable.effect_active_with_shadow)
                    // Example: with item 3 selected and item 5 tapped, flag 3 is cleared and item
                    // 3 rebinds to the circle; tapping item 5 again skips this block.
                    if ( lastPos!=-1 && lastPos != position) {
                        effectsActive[lastPos] = false
                        notifyItemChanged(lastPos)
                        Log.e("notify","changed " +lastPos+ " "+position+ " "+effectsActive[lastPos])
                    }


                    effectsActive[position] = true
                    lastPos=position
                }

            })
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EffectViewHolder {
      return EffectViewHolder(parent.inflate(R.layout.effect_item,false))
    }

     class EffectViewHolder(private val view: View) :RecyclerView.ViewHolder(view){

        fun bindEffect(name: String, res : Int)
        {
            with(view){
                findViewById<AppCompatTextView>(R.id.effect_item_txv).text=name
                findViewById<AppCompatImageView>(R.id.effect_item_imv).background= ContextCompat.getDrawable(context,res)
            }

        }

    }
}
