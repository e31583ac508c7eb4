/*
 * kotlinx.serialization serializer that writes an AtomicBoolean as a plain boolean taken from its
 * current value, and reads a boolean back into an AtomicBoolean.
 */
package org.openapitools.client.infrastructure

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object AtomicBooleanAdapter : KSerializer<AtomicBoolean> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("AtomicBoolean", PrimitiveKind.BOOLEAN)
    override fun serialize(encoder: Encoder, value: AtomicBoolean) = encoder.encodeBoolean(value.get())
    /**
     * Each decode builds a new instance, so no previously shared AtomicBoolean is reused or
     * updated.
     */
    override fun deserialize(decoder: Decoder) = AtomicBoolean(decoder.decodeBoolean())
}
