/*
 * kotlinx.serialization serializer that writes an AtomicInteger as a plain Int snapshot of its
 * current value and reads an Int back into an AtomicInteger.
 */
package org.openapitools.client.infrastructure

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object AtomicIntegerAdapter : KSerializer<AtomicInteger> {
    /**
     * The primitive INT kind makes formats encode this field exactly like an ordinary Int.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("AtomicInteger", PrimitiveKind.INT)
    override fun serialize(encoder: Encoder, value: AtomicInteger) = encoder.encodeInt(value.get())
    override fun deserialize(decoder: Decoder) = AtomicInteger(decoder.decodeInt())
}
