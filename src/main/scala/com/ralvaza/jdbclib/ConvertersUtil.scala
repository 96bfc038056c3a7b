package com.ralvaza.jdbclib

import java.math.{BigDecimal, BigInteger}
import java.nio.{ByteBuffer, ByteOrder}

object ConvertersUtil {

  /**
   * Reads a little-endian int scale followed by the unscaled value's bytes.
   */
  def fromByteBuffer(byteBuffer: ByteBuffer): BigDecimal = {
    if (byteBuffer == null) return null
    // This changes the caller's buffer order. Only the scale uses it.
    val scale = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt
    val unscaledBytes = new Array[Byte](byteBuffer.remaining)
    byteBuffer.get(unscaledBytes, 0, byteBuffer.remaining)
    // The rest is big-endian two's complement: scale 2 with bytes 04 D2 gives 12.34.
    new BigDecimal(new BigInteger(unscaledBytes), scale)
  }

}
