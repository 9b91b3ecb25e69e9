/*
 * Declares 27 screen identifiers as enum constants; each is a singleton whose ordinal follows
 * declaration order.
 */
package com.taltenia.dev.ui

enum class Screen {
    Home, Chat, History,
    Settings, Connections, VoiceLang, VoiceStudio, ChatsMemory,
    PhoneControl, Permissions, Privacy, Personality, Language,
    ResponseStyle, LookFeel, OrbStyle, Site,
    Live, Studio, Doctor, Astro, Calls, VoiceLock, Plans,
    Guard,
    Profile, Planner
}
