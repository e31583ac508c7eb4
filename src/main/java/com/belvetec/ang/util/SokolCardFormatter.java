/*
 * Turns raw status strings into Russian card text for three text views (title, subtitle, stats)
 * and colors them by the day or night setting. Each public method works on its own. The card
 * formatters read night mode from the title view's context, while the reset reads it from the
 * stats view. The Telegram link builder only parses a string and touches no views.
 */
package com.belvetec.ang.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.TextView;

/**
 * Вспомогательный класс для SokolFlay-форматирования карточек.
 * Конвертирует сырые статус-строки в удобочитаемый русский текст
 * и применяет корректный цвет с учётом режима (день/ночь).
 */
public class SokolCardFormatter {

    // --- Определение режима ---

    /**
     * Возвращает true если текущий режим — ночной (а также при отсутствии контекста).
     */
    public static boolean isNightMode(Context context) {
        // Without a context the night palette is chosen.
        if (context == null) return true;
        Resources res = context.getResources();
        return (res.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    // --- Карточка по умолчанию ---

    /**
     * Сбрасывает цвета всех трёх вью карточки на исходный вид.
     */
    public static void resetDefaultCard(TextView tvTitle, TextView tvSubtitle, TextView tvStats) {
        // Only colors are reset, so text set earlier by the formatters stays. A null stats view
        // skips the whole reset, even when the other two views exist.
        if (tvStats == null) return;
        boolean isNight = isNightMode(tvStats.getContext());

        tvStats.setTextColor(isNight ? 0xFF94A3B8 : 0xFF64748B);

        if (tvTitle != null) {
            tvTitle.setTextColor(isNight ? 0xFFFFFFFF : 0xFF1E293B);
        }
        if (tvSubtitle != null) {
            tvSubtitle.setTextColor(isNight ? 0xFF94A3B8 : 0xFF64748B);
        }
    }

    // --- VIP-карточка ---

    /**
     * Парсит VIP-строку и заполняет три вью с правильным текстом и цветом.
     */
    public static void formatVipCard(TextView tvTitle, TextView tvSubtitle, TextView tvStats, String vipText) {
        if (vipText == null) return;

        // A null title view gives a null context, so the night palette is used.
        Context context = tvTitle != null ? tvTitle.getContext() : null;
        boolean isNight = isNightMode(context);

        String cleanStr = vipText.replace("⏳", "").replace("SokolFly:", "").trim();

        // Without a parenthesised part this fallback keeps the whole cleaned string, bullet
        // section included.
        String titleText = "Осталось " + cleanStr;
        String subtitleText = "";
        String statsText = "";

        int openIdx = cleanStr.indexOf('(');
        int closeIdx = cleanStr.indexOf(')');
        int bulletIdx = cleanStr.indexOf('•');

        if (openIdx != -1 && closeIdx != -1 && closeIdx > openIdx) {
            // Example: "30д 0ч (…)" drops " 0ч", ends with "д" and becomes "30 дней"; "5д 3ч"
            // instead becomes "5 д.  3 ч.", with a double space.
            String daysPart = cleanStr.substring(0, openIdx).trim().replace(" 0ч", "").trim();
            if (daysPart.endsWith("д")) daysPart = daysPart.substring(0, daysPart.length() - 1).trim() + " дней";
            else daysPart = daysPart.replace("д", " д. ").replace("ч", " ч.");
            titleText = "Осталось " + daysPart;

            String dateVal = cleanStr.substring(openIdx + 1, closeIdx).trim();
            // A leading "до " in any case is kept as is, so the word is not doubled.
            if (dateVal.toLowerCase().startsWith("до ")) subtitleText = "Действует " + dateVal;
            else subtitleText = "Действует до " + dateVal;
        }

        if (bulletIdx != -1) {
            // Everything after the first bullet is taken, so "2/3 устр." becomes "Подключено: 2 из
            // 3 устройств".
            String devStr = cleanStr.substring(bulletIdx + 1).trim();
            devStr = devStr.replace("устр.", "").replace("устр", "").trim();
            if (devStr.contains("/")) {
                String[] parts = devStr.split("/");
                // A trailing slash, as in "5/", splits into one part, so the raw text is used.
                if (parts.length >= 2) statsText = "Подключено: " + parts[0].trim() + " из " + parts[1].trim() + " устройств";
                else statsText = "Подключено: " + devStr + " устройств";
            } else {
                statsText = "Подключено: " + devStr;
            }
        }

        if (tvTitle != null) {
            tvTitle.setText(titleText);
            tvTitle.setTextColor(isNight ? 0xFFFFFFFF : 0xFF1E1B4B);
        }
        // An empty subtitle or stats string leaves that view with its previous text and color.
        if (!subtitleText.isEmpty() && tvSubtitle != null) {
            tvSubtitle.setText(subtitleText);
            tvSubtitle.setTextColor(isNight ? 0xFFCBD5E1 : 0xFF475569);
        }
        if (!statsText.isEmpty() && tvStats != null) {
            tvStats.setText(statsText);
            tvStats.setTextColor(isNight ? 0xFF10B981 : 0xFF047857);
        }
    }

    // --- Telegram-карточка ---

    /**
     * Заполняет три вью Telegram-карточки.
     */
    public static void formatTgCard(TextView tvTitle, TextView tvSubtitle, TextView tvStats, String tgName) {
        if (tgName == null) return;

        Context context = tvTitle != null ? tvTitle.getContext() : null;
        boolean isNight = isNightMode(context);

        String cleanUsername = tgName.replace("📲", "").trim();
        if (tvTitle != null) {
            tvTitle.setText(cleanUsername);
            tvTitle.setTextColor(isNight ? 0xFFFFFFFF : 0xFF0C4A6E);
        }
        if (tvSubtitle != null) {
            tvSubtitle.setText("Официальный бот СоколФлай");
            tvSubtitle.setTextColor(isNight ? 0xFFCBD5E1 : 0xFF475569);
        }
        if (tvStats != null) {
            tvStats.setText("Нажмите для перехода в бот");
            tvStats.setTextColor(isNight ? 0xFF38BDF8 : 0xFF0284C7);
        }
    }

    /**
     * Формирует полную URL для Telegram-бота из строки @username.
     */
    public static String getTgUrl(String tgName) {
        // Example: "@name (x)" is cut at the first space after '@', giving "name"; a '(' ends the
        // name only when no space follows.
        if (tgName != null && tgName.contains("@")) {
            int startIdx = tgName.indexOf('@');
            int endIdx = tgName.indexOf(' ', startIdx);
            if (endIdx == -1) endIdx = tgName.indexOf('(', startIdx);
            if (endIdx == -1) endIdx = tgName.length();

            String pureUsername = tgName.substring(startIdx + 1, endIdx).trim();
            if (!pureUsername.isEmpty()) {
                return "https://t.me/" + pureUsername;
            }
        }
        // With no '@', or an empty name after it, the result is this fixed bot link.
        return "https://t.me/ExampleVpnBot";
    }
}
