/*
 * Packs a sequence string and cursor bytes into one byte array and unpacks them again, so decode
 * returns exactly what encode was given, and both reject a blank sequence.
 */
package one.agents.mobile.local

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Encodes the sequence and the opaque next-page cursor as one payload: a length-prefixed
 * UTF-8 sequence followed by the raw cursor bytes.
 */
internal object CursorPayloadCodec {
    fun encode(sequence: String, cursor: ByteArray): ByteArray {
        require(sequence.isNotBlank())
        val sequenceBytes = sequence.toByteArray(Charsets.UTF_8)
        // The capacity is only a size hint: four bytes for the length int, then the sequence and
        // cursor bytes.
        return ByteArrayOutputStream(4 + sequenceBytes.size + cursor.size).use { buffer ->
            DataOutputStream(buffer).use { data ->
                data.writeInt(sequenceBytes.size)
                data.write(sequenceBytes)
                data.write(cursor)
            }
            buffer.toByteArray()
        }
    }

    fun decode(value: ByteArray): Pair<String, ByteArray> {
        val data = DataInputStream(ByteArrayInputStream(value))
        val sequenceLength = data.readInt()
        // The length must be at least 1 and must fit after the 4-byte prefix, so a 10-byte value
        // allows at most 6.
        require(sequenceLength in 1..value.size - Int.SIZE_BYTES)
        val sequenceBytes = ByteArray(sequenceLength)
        data.readFully(sequenceBytes)
        // Every byte after the sequence is the cursor, so an empty cursor decodes to an empty
        // array.
        val cursor = ByteArray(data.available())
        data.readFully(cursor)
        val sequence = sequenceBytes.toString(Charsets.UTF_8)
        require(sequence.isNotBlank())
        return sequence to cursor
    }
}
