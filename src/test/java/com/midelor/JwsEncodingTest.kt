package com.midelor

import java.math.BigInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JwsEncodingTest {
  private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

  @Test
  fun derSignatureBecomesFixedWidthRawPair() {
    // r has its top bit set, so DER carries a leading 0x00; s is short and must be left-padded.
    val r = ByteArray(32) { 0x80.toByte() }
    val der = bytes(0x30, 38, 0x02, 33, 0x00) + r + bytes(0x02, 1, 0x05)
    val raw = JwsEncoding.derToRaw(der)
    assertEquals(64, raw.size)
    assertArrayEquals(r + ByteArray(31) + bytes(0x05), raw)
  }

  @Test
  fun derLongLengthFormIsRead() {
    val integer = bytes(0x02, 1, 0x01)
    val der = bytes(0x30, 0x81, 6) + integer + integer
    assertArrayEquals(ByteArray(31) + bytes(1) + ByteArray(31) + bytes(1), JwsEncoding.derToRaw(der))
  }

  @Test
  fun malformedDerIsRefused() {
    val integer = bytes(0x02, 1, 0x01)
    listOf(
      bytes(0x31, 6) + integer + integer, // not a SEQUENCE
      bytes(0x30, 7) + integer + integer, // SEQUENCE length past the end
      bytes(0x30, 9) + integer + integer + bytes(0x02, 1, 0x01), // a third INTEGER trails
      bytes(0x30, 6, 0x04, 1, 0x01) + integer, // not an INTEGER
      bytes(0x30, 4) + integer + bytes(0x02), // ends early
      bytes(0x30, 5) + bytes(0x02, 0) + integer, // empty INTEGER
      bytes(0x30, 0x83, 0, 0, 6) + integer + integer, // three length octets
    ).forEach { der -> assertThrows(IllegalArgumentException::class.java) { JwsEncoding.derToRaw(der) } }
  }

  @Test
  fun fixedLengthPadsAndRefusesWhatDoesNotFit() {
    assertArrayEquals(ByteArray(32), JwsEncoding.fixedLength(BigInteger.ZERO))
    assertArrayEquals(ByteArray(31) + bytes(0xff), JwsEncoding.fixedLength(BigInteger.valueOf(255)))
    assertThrows(IllegalArgumentException::class.java) { JwsEncoding.fixedLength(BigInteger.ONE.shiftLeft(256)) }
    assertThrows(IllegalArgumentException::class.java) { JwsEncoding.fixedLength(BigInteger.ONE.negate()) }
  }
}
