/*
 * Writes and reads 16-bit little-endian mono WAV data at 48000 samples a second with the JDK's
 * javax.sound API. It measures a tone's pitch by counting zero crossings. It reads the audio file
 * named by an environment variable from a chosen frame on, and registers the duration
 * Robolectric's retriever reports.
 */
package com.alralix.voicechanger

import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import android.media.MediaMetadataRetriever
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileDescriptor
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin

/** 16-bit mono WAV files for the tests, and what the speaker stand-in received. */
object TestAudio {
    const val RATE = 48000
    val microphone = File(System.getenv("VOICECHANGER_MIC"))
    private val speaker = File(System.getenv("VOICECHANGER_SPEAKER"))

    fun tone(file: File, hertz: Double, seconds: Double): File {
        // Two bytes a sample: 7 seconds gives 336000 samples, which is 672000 bytes.
        val bytes = ByteArray((seconds * RATE).toInt() * 2)
        for (i in 0 until bytes.size / 2) {
            val sample = (sin(2 * PI * hertz * i / RATE) * 16000).toInt()
            // Low byte first, matching the little-endian format below (its last argument is
            // false); an amplitude of 16000 stays inside the 16-bit range.
            bytes[2 * i] = sample.toByte()
            bytes[2 * i + 1] = (sample shr 8).toByte()
        }
        val format = AudioFormat(RATE.toFloat(), 16, 1, true, false)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(bytes), format, bytes.size / 2L), AudioFileFormat.Type.WAVE, file)
        return file
    }

    fun read(file: File): ShortArray {
        val bytes = AudioSystem.getAudioInputStream(file).use { it.readAllBytes() }
        // The low byte is masked with 0xff so its sign does not spread into the high byte.
        return ShortArray(bytes.size / 2) { ((bytes[2 * it + 1].toInt() shl 8) or (bytes[2 * it].toInt() and 0xff)).toShort() }
    }

    /** Upward zero crossings a second, between the first and the last sound. */
    fun frequency(samples: ShortArray): Double {
        val first = samples.indexOfFirst { it.toInt() != 0 }
        val last = samples.indexOfLast { it.toInt() != 0 }
        // A 440 Hz tone filling one second gives about 440 crossings over about 48000 samples, so
        // about 440 a second.
        val crossings = (first + 1..last).count { samples[it - 1] < 0 && samples[it] >= 0 }
        return crossings * RATE.toDouble() / (last - first)
    }

    fun speakerFrames() = if (speaker.exists()) read(speaker).size else 0

    /**
     * Returns the samples written after a frame count taken earlier with speakerFrames.
     */
    fun speakerSince(frame: Int): ShortArray = read(speaker).let { it.copyOfRange(frame, it.size) }

    /** What Robolectric's MediaMetadataRetriever, the host's part, gives as any file's duration. */
    fun duration(milliseconds: Long) {
        // The transform ignores the descriptor and keys only on the offset. The metadata
        // registered for a blank descriptor therefore matches whatever file is later opened by
        // descriptor at the same offset.
        DataSource.setFileDescriptorTransform { _, offset -> "fd@$offset" }
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(FileDescriptor()), MediaMetadataRetriever.METADATA_KEY_DURATION, "$milliseconds")
    }
}
