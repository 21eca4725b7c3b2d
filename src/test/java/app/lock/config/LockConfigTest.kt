/*
 * Checks that the LockConfig message round-trips. A written config parses back with the same
 * version and payload, and fields the message does not know are kept byte for byte through
 * parsing, toBuilder and a rebuild. Building without a required field, or parsing an encoding cut
 * short, throws.
 */
package app.lock.config

import com.google.protobuf.ByteString
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.UninitializedMessageException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayOutputStream

class LockConfigTest {
    private fun config(version: Int, payload: String) =
        LockConfig.newBuilder().setVersion(version).setPayload(ByteString.copyFromUtf8(payload)).build()

    @Test
    fun writesAndParsesBack() {
        val parsed = LockConfig.PARSER.parseFrom(config(3, "abc").toByteArray()) as LockConfig
        assertEquals(3, parsed.version)
        assertEquals("abc", parsed.payload.toStringUtf8())
    }

    @Test
    fun keepsUnknownFields() {
        val out = ByteArrayOutputStream()
        // Field 7, holding 42, is appended after the known fields, so the parser meets a tag that
        // the message does not define.
        CodedOutputStream.newInstance(out).apply { writeInt32(7, 42); flush() }
        val input = config(1, "x").toByteArray() + out.toByteArray()
        val parsed = LockConfig.PARSER.parseFrom(input) as LockConfig
        assertArrayEquals(input, parsed.toByteArray())
        // Rebuilding from toBuilder must carry the unknown field along as well.
        assertArrayEquals(input, parsed.toBuilder().build().toByteArray())
    }

    @Test
    fun refusesMissingAndTruncatedFields() {
        // Leaving out the payload makes build throw instead of giving a partial message.
        assertThrows(UninitializedMessageException::class.java) { LockConfig.newBuilder().setVersion(1).build() }
        val bytes = config(3, "abc").toByteArray()
        // Dropping the last byte cuts the encoding short, so parsing must throw.
        assertThrows(InvalidProtocolBufferException::class.java) { LockConfig.PARSER.parseFrom(bytes.copyOf(bytes.size - 1)) }
    }
}
