/*
 * Reads single bytes, little-endian 32-bit integers and UTF-8 strings from a buffered stream, and
 * throws IOException when fewer bytes arrive than requested. All reads share one 200-byte buffer,
 * so a string length over 200 is out of range for it, and one reader should not serve concurrent
 * reads.
 */
package app.phonedb

import java.io.BufferedInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets

class PhoneStreamReader(val phone: String, val stream: BufferedInputStream) {

    val buffer = ByteArray(200)

    @Throws(IOException::class)
    fun readByte(stream: BufferedInputStream): Byte {
        if (stream.read(buffer, 0, 1) != 1)
            throw IOException("Unexpected end of file")
        return buffer[0]
    }

    // Little-endian 32-bit value
    @Throws(IOException::class)
    fun readInt(stream: BufferedInputStream): Int {
        if (stream.read(buffer, 0, 4) != 4)
            throw IOException("Unexpected end of file")
        // Bytes 01 02 03 04 give 0x04030201; masking each byte with 0xff stops negative bytes from
        // sign-extending into the higher bits.
        return (buffer[3].toInt().and(0xff) shl 24) or
                (buffer[0].toInt().and(0xff))  or
                ((buffer[1]).toInt().and(0xff) shl 8) or
                (buffer[2].toInt().and(0xff) shl 16)
    }

    @Throws(IOException::class)
    fun readString(stream: BufferedInputStream?, length: Int): String {
        if (stream == null) {
            throw IOException("BufferedInputStream is null")
        }
        if (stream.read(buffer, 0, length) != length) {
            throw IOException("Unexpected end of file")
        }
        return String(buffer, 0, length, StandardCharsets.UTF_8)
    }

}
