/*
 * Records 16 kHz mono 16-bit PCM from the microphone into a WAV file in the app cache directory.
 * start begins capture and hands the AudioRecord to a background thread, which writes a
 * zero-length header, streams samples, then seeks back to write the real lengths. stop clears the
 * volatile flag, waits up to 800 ms for the thread and returns the file, or null if writing
 * failed.
 */
package cn.fenvavia.tiantiantingdu.core.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import java.io.File
import java.io.RandomAccessFile
import kotlin.concurrent.thread

class WavRecorder() {

    private val sampleRate: Int = 16000
    private val channelConfig: Int = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT

    @Volatile
    private var recording: Boolean = false
    private var recordThread: Thread? = null
    @Volatile
    private var outFile: File? = null

    fun start() {
        // Falls back to sampleRate * 2 bytes (32000, one second of 16-bit mono) when
        // getMinBufferSize returns zero or an error code.
        val bufferSize =
            AudioRecord.getMinBufferSize(
                sampleRate,
                channelConfig,
                audioFormat
            ).let { if (it > 0) it else sampleRate * 2 }

        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            audioFormat,
            bufferSize * 2
        )

        val cacheDir = TianTianTingDuApp.instance.cacheDir
        outFile = File(cacheDir, "record_${System.currentTimeMillis()}.wav")

        // Set before capture so the writer loop runs once the thread starts; on failure it is
        // reset, the recorder is released and the error is rethrown.
        recording = true
        try {
            recorder.startRecording()
        } catch (e: Exception) {
            recording = false
            runCatching { recorder.release() }
            throw e
        }

        recordThread = thread {
            writeWav(recorder, outFile!!, bufferSize)
        }
    }

    fun stop(): File? {
        recording = false
        // Waits at most 800 ms; if the thread is still writing, the returned file may not yet have
        // its final header.
        runCatching { recordThread?.join(800) }
        recordThread = null
        return outFile
    }

    private fun writeWav(recorder: AudioRecord, file: File, bufferSize: Int) {
        val raf = RandomAccessFile(file, "rw")
        try {
            // 写占位头
            writeWavHeader(raf, dataLen = 0)

            val buffer = ByteArray(bufferSize)
            var dataLen = 0L

            while (recording) {
                val r = recorder.read(buffer, 0, buffer.size)
                if (r > 0) {
                    raf.write(buffer, 0, r)
                    dataLen += r
                }
            }

            // 回写头
            raf.seek(0)
            writeWavHeader(raf, dataLen = dataLen)
        } catch (_: Exception) {
            // Clears outFile only if it still points at this file, so a later start's file is
            // kept.
            if (outFile == file) outFile = null
            runCatching { file.delete() }
        } finally {
            runCatching { recorder.stop() }
            runCatching { recorder.release() }
            runCatching { raf.close() }
        }
    }

    private fun writeWavHeader(raf: RandomAccessFile, dataLen: Long) {
        val channels = 1
        val bitsPerSample = 16
        val byteRate = sampleRate * channels * bitsPerSample / 8

        fun writeIntLE(v: Int) {
            raf.write(v and 0xff)
            raf.write((v shr 8) and 0xff)
            raf.write((v shr 16) and 0xff)
            raf.write((v shr 24) and 0xff)
        }

        fun writeShortLE(v: Int) {
            raf.write(v and 0xff)
            raf.write((v shr 8) and 0xff)
        }

        raf.write("RIFF".toByteArray())
        // The RIFF size counts the 36 header bytes after this field plus the data, e.g. 32000 data
        // bytes give 32036.
        writeIntLE((36 + dataLen).toInt())
        raf.write("WAVE".toByteArray())

        raf.write("fmt ".toByteArray())
        writeIntLE(16)              // Subchunk1Size
        writeShortLE(1)             // PCM
        writeShortLE(channels)
        writeIntLE(sampleRate)
        writeIntLE(byteRate)
        writeShortLE(channels * bitsPerSample / 8) // blockAlign
        writeShortLE(bitsPerSample)

        raf.write("data".toByteArray())
        writeIntLE(dataLen.toInt())
    }
}
