/*
 * Converts SpeedLimit values to and from one string, so the round trip goes through format on
 * write and parse on read, and text that parse rejects fails decoding.
 */
package com.brinedor.ketch.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes [SpeedLimit] to/from human-readable string format.
 * Deserialization accepts strings like "10m", "500k", "unlimited", or raw bytes.
 */
internal object SpeedLimitSerializer : KSerializer<SpeedLimit> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("SpeedLimit", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: SpeedLimit) {
        // format uses the largest unit that divides evenly: 2097152 gives "2m", 2048 gives "2k",
        // 1536 stays "1536".
        encoder.encodeString(SpeedLimit.format(value))
    }

    override fun deserialize(decoder: Decoder): SpeedLimit {
        val str = decoder.decodeString()
        // parse returns null for zero, negative or non-numeric input such as "0" or "5g", which
        // becomes this exception.
        return SpeedLimit.parse(str)
            ?: throw IllegalArgumentException(
                "Invalid speed limit: '$str'. " +
                    "Use 'unlimited', '10m', '500k', or raw bytes."
            )
    }
}
