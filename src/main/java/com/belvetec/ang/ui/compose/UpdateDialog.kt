/*
 * Renders a modal update prompt whose body depends on UpdateState: a download offer, a progress
 * bar, a finished notice, or an error with retry. The caller owns the state, progress and error
 * text and passes them in. The dialog only reports user choices through onDownload and onDismiss.
 * When isForce is true, every dismissal path in this code is disabled.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun UpdateDialog(
    versionName: String,
    isForce: Boolean,
    state: UpdateState,
    progress: Int,
    errorMsg: String?,
    onDownload: () -> Unit,
    onDismiss: () -> Unit
) {
    val c = LocalNkColors.current
    // Back-press and outside-tap dismissal is blocked in two ways. DialogProperties turns it off
    // for forced updates, and this lambda also ignores it while DOWNLOADING, so even an optional
    // update cannot be closed mid-download.
    Dialog(
        onDismissRequest = { if (!isForce && state != UpdateState.DOWNLOADING) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !isForce, dismissOnClickOutside = !isForce)
    ) {
        Column(
            modifier            = Modifier.fillMaxWidth().background(c.card, RoundedCornerShape(16.dp)).padding(24.dp),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.CenterHorizontally
        ) {
            Text("Доступно обновление", color = c.text1, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("Версия $versionName", color = c.text2, fontSize = 14.sp)
            Spacer(Modifier.height(20.dp))

            // Each state shows one primary action. The secondary dismiss buttons appear only when
            // isForce is false, and only in IDLE and ERROR.
            when (state) {
                UpdateState.IDLE -> {
                    Button(onClick = onDownload, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = c.accent)) { Text("Скачать и установить") }
                    if (!isForce) {
                        Spacer(Modifier.height(8.dp))
                        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                            Text("Позже", color = c.text2, fontSize = 13.sp)
                        }
                    }
                }
                // This state has no buttons, so with the onDismissRequest guard the dialog stays
                // open until the caller moves to another state.
                UpdateState.DOWNLOADING -> {
                    Text("Загрузка... $progress%", color = c.text2, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    // Converts the percent into the 0..1 fraction the indicator reads; for
                    // example, progress 45 gives 0.45. Keying remember on progress rebuilds the
                    // lambda only when the value changes.
                    val progressFraction = remember(progress) { { progress / 100f } }
                    LinearProgressIndicator(
                        progress   = progressFraction,
                        modifier   = Modifier.fillMaxWidth(),
                        color      = c.accent,
                        trackColor = c.border
                    )
                }
                UpdateState.DOWNLOADED -> {
                    Text("Загрузка завершена", color = c.green, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    // This button reuses onDownload and the IDLE label, so the caller decides what
                    // a click means once the download is complete.
                    Button(onClick = onDownload, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = c.accent)) { Text("Скачать и установить") }
                }
                UpdateState.ERROR -> {
                    // A null errorMsg falls back to a generic message.
                    Text(errorMsg ?: "Ошибка загрузки", color = c.error, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    // Retry goes through the same onDownload callback as the first attempt.
                    Button(onClick = onDownload, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = c.accent)) { Text("Повторить") }
                    if (!isForce) {
                        Spacer(Modifier.height(8.dp))
                        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                            Text("Пропустить", color = c.text2, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}
