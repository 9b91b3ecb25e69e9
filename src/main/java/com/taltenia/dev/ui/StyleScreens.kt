/*
 * Settings pickers for the assistant's personality, reply language and response style, and for the
 * app's look (theme, accent, orb style). Each pick is written to core.store; voice picks re-apply
 * the voice settings, look picks are applied to DevColors at once, as MainActivity does on start.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import com.taltenia.dev.data.AccentThemes
import com.taltenia.dev.data.AppThemes
import com.taltenia.dev.data.Languages
import com.taltenia.dev.data.OrbStyles
import com.taltenia.dev.data.Personalities
import com.taltenia.dev.data.Plans
import com.taltenia.dev.data.ResponseStyles
import com.taltenia.dev.voice.VState

@Composable
private fun PickerPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        ScreenHeader(title, onBack)
        SettingGroup { content() }
        Spacer(Modifier.height(24.dp))
    }
}

/** A locked persona opens the plans page with a note naming the feature that unlocks it. */
@Composable
fun PersonalityScreen(core: DevCore, onUpgrade: (String) -> Unit, onBack: () -> Unit) {
    val s = core.store
    var current by remember { mutableStateOf(Personalities.find(s.personality.value).id) }
    var editCustom by remember { mutableStateOf(false) }
    PickerPage("Personality", onBack) {
        Personalities.all.forEach { p ->
            val feature = Plans.personaFeature(p.id)
            val locked = Plans.personaLocked(s, p.id)
            SettingRow(p.emoji, p.name, p.desc,
                tag = if (locked) "🔒" else if (p.id == current) "✓" else null,
                color = if (locked) DevColors.warn else DevColors.good) {
                if (locked && feature != null) onUpgrade("${Plans.featureName(feature)} ke liye plan chahiye")
                else {
                    s.personality.update(p.id); current = p.id
                    if (p.id == "custom") editCustom = true
                    else core.previewPersonality(p)
                }
            }
        }
    }
    if (editCustom) TextEditDialog("Custom personality", s.customPersonality.value, { editCustom = false }) {
        s.customPersonality.update(it.trim()); editCustom = false
        core.previewPersonality(Personalities.find("custom", it))
    }
}

/** "custom" takes the user's own language name and an optional note. */
@Composable
fun LanguageScreen(core: DevCore, onBack: () -> Unit) {
    val s = core.store
    var current by remember { mutableStateOf(s.language.value) }
    var editCustom by remember { mutableStateOf(false) }
    fun pick(key: String) { s.language.update(key); current = key; core.applyVoiceSettings() }
    PickerPage("Language", onBack) {
        Languages.all.forEach { l ->
            SettingRow("🌐", l.name, l.native, tag = if (l.key == current) "✓" else null, color = DevColors.good) { pick(l.key) }
        }
        SettingRow("✍️", "Custom", s.customLanguage.value.ifBlank { "Apni bhasha likhein" },
            tag = if (current == "custom") "✓" else null, color = DevColors.good) { editCustom = true }
    }
    if (editCustom) TextEditDialog("Language name", s.customLanguage.value, { editCustom = false }) {
        s.customLanguage.update(it.trim()); editCustom = false
        if (it.isNotBlank()) pick("custom")
    }
}

@Composable
fun ResponseStyleScreen(core: DevCore, onBack: () -> Unit) {
    var current by remember { mutableStateOf(ResponseStyles.find(core.store.responseStyle.value).id) }
    PickerPage("Response style", onBack) {
        ResponseStyles.all.forEach { r ->
            SettingRow(r.emoji, r.name, r.desc, tag = if (r.id == current) "✓" else null, color = DevColors.good) {
                core.store.responseStyle.update(r.id); current = r.id
            }
        }
    }
}

/** Themes and accents; a blank accent keeps the theme's own accents. */
@Composable
fun LookFeelScreen(core: DevCore, navigate: (Screen) -> Unit, onBack: () -> Unit) {
    val s = core.store
    var theme by remember { mutableStateOf(AppThemes.find(s.appTheme.value).id) }
    var accent by remember { mutableStateOf(s.accent.value) }
    fun apply() {
        DevColors.applyApp(AppThemes.find(theme))
        if (accent.isNotBlank()) DevColors.applyTheme(AccentThemes.find(accent))
    }
    PickerPage("Themes & orbs", onBack) {
        SettingRow("🌀", "Orb style", OrbStyles.all.firstOrNull { it.id == s.orbStyle.value }?.name ?: "") { navigate(Screen.OrbStyle) }
        SectionLabel("Theme")
        AppThemes.all.forEach { t ->
            SettingRow(t.emoji, t.name, t.desc, tag = if (t.id == theme) "✓" else null, color = DevColors.good) {
                s.appTheme.update(t.id); theme = t.id; apply()
            }
        }
        SectionLabel("Accent")
        SettingRow("🎨", "Theme default", "", tag = if (accent.isBlank()) "✓" else null, color = DevColors.good) {
            s.accent.update(""); accent = ""; apply()
        }
        AccentThemes.all.forEach { a ->
            SettingRow("●", a.name, "", tag = if (a.id == accent) "✓" else null, color = a.a1) {
                s.accent.update(a.id); accent = a.id; apply()
            }
        }
    }
}

@Composable
fun OrbStyleScreen(core: DevCore, onBack: () -> Unit) {
    var current by remember { mutableStateOf(core.store.orbStyle.value) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        ScreenHeader("Orb styles", onBack)
        LazyVerticalGrid(GridCells.Fixed(3), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(OrbStyles.all) { o ->
                Column(Modifier.clickable {
                    core.store.orbStyle.update(o.id); current = o.id; DevColors.orbStyle = o.id
                }.padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Orb(VState.Idle, 0f, 72.dp, style = o.id)
                    Text(o.name, color = if (o.id == current) DevColors.violet else DevColors.text, fontSize = 12.sp,
                        textAlign = TextAlign.Center)
                }
            }
        }
    }
}
