/*
 * A RecyclerView adapter for DeviceItem rows that keeps its own copy of the list. submitList
 * replaces the whole list and redraws every row. removeItem drops one row, found by deviceId, and
 * animates only that removal. Each row shows a shortened device ID, with a suffix when it matches
 * currentDeviceId. It also shows a last-seen or creation time and a delete button that passes the
 * item to onDelete.
 */
package com.belvetec.ang.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.databinding.ItemDeviceBinding
import com.belvetec.ang.network.DeviceItem
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class DevicesAdapter(
    private val currentDeviceId: String,
    private val onDelete: (DeviceItem) -> Unit,
) : RecyclerView.Adapter<DevicesAdapter.ViewHolder>() {

    private val items = mutableListOf<DeviceItem>()

    /**
     * No diff is computed, so every visible row is rebound.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun submitList(list: List<DeviceItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * An ID that is not in the list, such as one already removed, leaves the list unchanged and
     * sends no notification.
     */
    fun removeItem(deviceId: String) {
        val idx = items.indexOfFirst { it.deviceId == deviceId }
        if (idx >= 0) {
            items.removeAt(idx)
            notifyItemRemoved(idx)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount() = items.size

    inner class ViewHolder(private val binding: ItemDeviceBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: DeviceItem) {
            // For example, "a1b2c3d4e5f6" becomes "C3D4E5F6", and IDs shorter than 8 characters
            // are shown whole.
            val shortId = item.deviceId.takeLast(8).uppercase()
            binding.tvDeviceId.text = if (item.deviceId == currentDeviceId) {
                "···$shortId  (это устройство)"
            } else {
                "···$shortId"
            }
            // lastSeenAt takes priority, createdAt is the fallback, and only when both are null is
            // the no-data text shown.
            binding.tvLastSeen.text = when {
                item.lastSeenAt != null -> "Активно: ${formatDate(item.lastSeenAt)}"
                item.createdAt  != null -> "Добавлено: ${formatDate(item.createdAt)}"
                else                    -> "Нет данных"
            }
            binding.btnDelete.setOnClickListener { onDelete(item) }
        }

        /**
         * The first attempt parses millisecond ISO timestamps with a literal Z as UTC. The second
         * accepts an explicit offset, and if both fail the raw string is shown. Output uses the
         * device's default time zone.
         */
        private fun formatDate(iso: String) = runCatching {
            val src = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
            val dst = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
            dst.format(src.parse(iso)!!)
        }.getOrElse {
            runCatching {
                val src = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault())
                val dst = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                dst.format(src.parse(iso)!!)
            }.getOrElse { iso }
        }
    }
}
