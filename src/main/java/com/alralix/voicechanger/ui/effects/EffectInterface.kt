/*
 * Groups callback contracts as nested interfaces: picking an effect by integer id, saving under a
 * name, five actions on one RecordsModel, and confirming a deletion.
 */
package com.alralix.voicechanger.ui.effects

import com.alralix.voicechanger.data.RecordsModel

interface EffectInterface {

    interface List{
        fun onClick(effectId: Int)
    }
    interface Save{
        fun save(name: String)
    }

    interface MyFile{

        fun share(file: RecordsModel)
        fun playPause(file: RecordsModel)
        fun edit(file: RecordsModel)
        fun notif(file: RecordsModel)
        fun delete(file: RecordsModel)
    }

    interface Delete{

        fun deleteOk(file: RecordsModel)
    }
}
