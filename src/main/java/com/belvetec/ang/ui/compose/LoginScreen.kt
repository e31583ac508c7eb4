/*
 * Renders the sign-in screen, a centered column with a logo, a code field, a login button and a
 * collapsible emergency-access section. Typed text is filtered into the local input state; the
 * Done key and the login button both go through submit(), which hands the code upward through
 * onLogin. The caller owns isLoading and error: this screen only reads them, and it expects the
 * caller to switch isLoading on while a request runs and to supply error text when one fails. The
 * emergency section calls onEmergencyLogin and neither reads nor changes the code.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R

/**
 * NEXA — Экран входа: ввод кода доступа (8 символов).
 */
@Composable
fun LoginScreen(
    onLogin: (String) -> Unit,
    onEmergencyLogin: () -> Unit,
    isLoading: Boolean,
    error: String?
) {
    // Every color on the screen is read from nk, which comes from the composition local, so a
    // different provider above this call changes the whole palette.
    val nk = LocalNkColors.current
    // Holds the filtered code. It is kept with remember, so it survives recomposition but starts
    // empty again if the screen leaves the composition or the activity is recreated.
    var input by remember { mutableStateOf("") }
    // Only the link text below toggles this; it starts false, so the emergency section is hidden
    // on first show.
    var emergencyExpanded by remember { mutableStateOf(false) }
    // The controller can be null when no software keyboard controller is available, which is why
    // every use goes through a safe call.
    val keyboard = LocalSoftwareKeyboardController.current

    // Any code of 1 to 8 characters passes. The field filter already strips whitespace, so
    // isNotBlank works here as a non-empty check: "AB12" enables the button just as "AB12CD34"
    // does. The value is recomputed on each recomposition from input and isLoading.
    val isValid = input.isNotBlank() && !isLoading

    // Both the Done key and the login button call this. The button is disabled when isValid is
    // false, but the keyboard action is not, so the check here is what stops an empty code, or a
    // second submit while loading, from reaching onLogin through the keyboard.
    fun submit() {
        if (isValid) {
            keyboard?.hide()
            // The value is passed trimmed and in upper case, as UppercaseVisualTransformation
            // shows it.
            onLogin(input.trim().uppercase())
        }
    }

    // Fills the screen with the background color and centers the form column in both directions,
    // so the form sits mid-screen at any height.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(nk.bg),
        contentAlignment = Alignment.Center
    ) {
        // The text is kept with only letters and digits, so a pasted "1234-5678" becomes
        // "12345678"; an edit that leaves more than 8 characters is rejected whole.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Логотип
            Image(
                painter = painterResource(id = R.drawable.nk_logo),
                contentDescription = "Nexa VPN",
                modifier = Modifier
                    .size(88.dp)
                    .clip(RoundedCornerShape(20.dp))
            )

            Spacer(Modifier.height(24.dp))

            Text(
                text = "Nexa VPN",
                style = TextStyle(
                    color = nk.text1,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif
                )
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = "Введите код из Telegram бота",
                style = TextStyle(
                    color = nk.text2,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily.SansSerif
                ),
                textAlign = TextAlign.Center
            )

            // The field below is disabled while isLoading, so the code cannot change between
            // onLogin and the caller's answer. ImeAction.Done routes the keyboard's action key to
            // submit().
            Spacer(Modifier.height(40.dp))

            // Поле ввода кода
            OutlinedTextField(
                value = input,
                onValueChange = {
                    val code = it.filter { c -> c.isLetterOrDigit() }
                    if (code.length <= 8) input = code
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                singleLine = true,
                placeholder = {
                    Text(
                        text = "00000000",
                        style = TextStyle(
                            color = nk.text2.copy(alpha = 0.4f),
                            fontSize = 20.sp,
                            fontFamily = FontFamily.Monospace,
                            textAlign = TextAlign.Center
                        ),
                        modifier = Modifier.fillMaxWidth()
                    )
                },
                textStyle = TextStyle(
                    color = nk.text1,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                    letterSpacing = 6.sp
                ),
                visualTransformation = UppercaseVisualTransformation,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = nk.accent,
                    unfocusedBorderColor = nk.border,
                    focusedContainerColor = nk.card,
                    unfocusedContainerColor = nk.card,
                    focusedTextColor = nk.text1,
                    unfocusedTextColor = nk.text1,
                    cursorColor = nk.accent
                )
            )

            // Below, the error row's visibility depends only on error being non-null, and it fades
            // rather than appearing at once.
            Spacer(Modifier.height(8.dp))

            // Ошибка
            AnimatedVisibility(
                visible = error != null,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // The fallback is needed because error is nullable. During the fade-out, error is
                // already null, so the row fades away with no text in it.
                Text(
                    text = error ?: "",
                    style = TextStyle(
                        color = nk.error,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.SansSerif
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp, bottom = 4.dp),
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(16.dp))

            // Кнопка входа
            Button(
                onClick = { submit() },
                enabled = isValid,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = nk.accent,
                    contentColor = Color.White,
                    disabledContainerColor = nk.btnOff,
                    disabledContentColor = nk.text2
                )
            ) {
                // While isLoading, a spinner replaces the label. isValid is false at that time, so
                // the button is also disabled and cannot be pressed twice.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.5.dp
                    )
                } else {
                    Text(
                        text = "Войти",
                        style = TextStyle(
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.SansSerif,
                            color = Color.White
                        )
                    )
                }
            }

            // Below, the emergency section works apart from the code field: it neither reads nor
            // clears input, and its button does not depend on isValid.
            Spacer(Modifier.height(24.dp))

            // ── Экстренный вход ──
            HorizontalDivider(color = nk.border)
            Spacer(Modifier.height(16.dp))

            // The same link both opens and closes the section, and its label switches with
            // emergencyExpanded.
            Text(
                text = if (emergencyExpanded) "Скрыть" else "Нет доступа к Telegram?",
                style = TextStyle(
                    color = nk.accent,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.SansSerif
                ),
                modifier = Modifier.clickable { emergencyExpanded = !emergencyExpanded }
            )

            // Once the fade-out finishes, the hidden content leaves the composition, so the
            // explanation and button are not composed while the section is collapsed.
            AnimatedVisibility(
                visible = emergencyExpanded,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(12.dp))

                    // The daily limit stated here is only text. Nothing on this screen counts
                    // attempts, so each enabled press calls onEmergencyLogin.
                    Text(
                        text = "Если у вас нет Telegram или бот недоступен — получите временный доступ к VPN. Лимит: 3 раза в сутки с одного устройства.",
                        style = TextStyle(
                            color = nk.text2,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.SansSerif
                        ),
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(12.dp))

                    // Enabled whenever isLoading is false, whatever the code field holds, so an
                    // empty field does not block temporary access. The keyboard is hidden first,
                    // as in submit().
                    Button(
                        onClick = { keyboard?.hide(); onEmergencyLogin() },
                        enabled = !isLoading,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = nk.card2,
                            contentColor = nk.text1,
                            disabledContainerColor = nk.btnOff,
                            disabledContentColor = nk.text2
                        )
                    ) {
                        // Both buttons read the same isLoading flag. A code login in progress
                        // therefore also shows this spinner and disables this button, and an
                        // emergency request does the same to the login button.
                        if (isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = nk.accent,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                text = "Получить временный доступ",
                                style = TextStyle(
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Medium,
                                    fontFamily = FontFamily.SansSerif
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
