package com.midelor

import java.math.BigInteger

/**
 * Raw ECDSA (r‖s) values and DER signature conversion.
 */
internal object JwsEncoding {
  /** Width of one field element of the fixed curve, in bytes. */
  const val P256_FIELD_BYTES = 32

  /**
   * One coordinate as exactly [length] bytes.
   *
   * `BigInteger.toByteArray` is signed and may carry a leading 0x00, so leading
   * zero bytes are dropped and the result is left-padded with zeros.
   */
  fun fixedLength(
    value: BigInteger,
    length: Int = P256_FIELD_BYTES,
  ): ByteArray {
    require(value.signum() >= 0) { "A coordinate is never negative" }
    // A value with its top bit set comes back as 33 bytes with a leading 0x00, which this drops to
    // 32. A zero value gives an empty magnitude and all-zero output.
    val magnitude = value.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
    require(magnitude.size <= length) { "The value does not fit in $length bytes" }
    return ByteArray(length - magnitude.size) + magnitude
  }

  /**
   * Converts a DER-encoded ECDSA signature (a SEQUENCE of two INTEGERs) to the
   * raw r‖s form, each value zero-padded to [half] bytes.
   *
   * Parses DER strictly and throws [IllegalArgumentException] on any malformed
   * input.
   */
  fun derToRaw(
    der: ByteArray,
    half: Int = P256_FIELD_BYTES,
  ): ByteArray {
    var cursor = 0
    fun readByte(): Int {
      require(cursor < der.size) { "The signature ends early" }
      return der[cursor++].toInt() and 0xff
    }

    fun readLength(): Int {
      val first = readByte()
      // The short form is below 0x80. The long form 0x81 or 0x82 is followed by one or two length
      // bytes, so 0x81 0x90 means 144.
      if (first < 0x80) return first
      val octets = first and 0x7f
      require(octets in 1..2) { "Unexpected length form in the signature" }
      var length = 0
      repeat(octets) { length = (length shl 8) or readByte() }
      return length
    }

    fun readInteger(): BigInteger {
      require(readByte() == 0x02) { "Expected an INTEGER in the signature" }
      val length = readLength()
      require(length > 0 && cursor + length <= der.size) { "Bad INTEGER length" }
      val magnitude = der.copyOfRange(cursor, cursor + length)
      cursor += length
      // Sign 1 reads the bytes as unsigned, so the DER leading 0x00 has no effect on the value.
      return BigInteger(1, magnitude)
    }

    require(readByte() == 0x30) { "Expected a SEQUENCE" }
    val sequenceLength = readLength()
    // The SEQUENCE length must cover exactly the rest of the input.
    require(cursor + sequenceLength == der.size) { "Bad SEQUENCE length" }
    val r = readInteger()
    val s = readInteger()
    require(cursor == der.size) { "Trailing bytes after the signature" }
    // With half set to 32, the result is always 64 bytes.
    return fixedLength(r, half) + fixedLength(s, half)
  }
}
