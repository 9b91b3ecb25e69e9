package com.taltenia.dev.ui

/** A document type: id, emoji, name, persona and system prompt. */
private class DocType(val id: String, val emoji: String, val name: String, val persona: String, val system: String)
