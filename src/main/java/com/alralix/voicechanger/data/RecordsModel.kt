/*
 * Wraps one recording file with two mutable flags, both starting false.
 */
package com.alralix.voicechanger.data

import java.io.File

class RecordsModel(var file: File) {
    var openedMenu = false
    var playing = false
}
