/*
 * kotlinx.serialization serializer that writes an AtomicLong as a plain Long snapshot of its
 * current value and reads a Long back into an AtomicLong.
 */
package org.openapitools.client.infrastructure

import java.util.concurrent.atomic.AtomicLong

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object AtomicLongAdapter : KSerializer<AtomicLong> {
    /**
     * The primitive LONG kind makes formats encode this field exactly like an ordinary Long.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("AtomicLong", PrimitiveKind.LONG)
    override fun serialize(encoder: Encoder, value: AtomicLong) = encoder.encodeLong(value.get())
    override fun deserialize(decoder: Decoder) = AtomicLong(decoder.decodeLong())
}
