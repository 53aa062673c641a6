package com.m11m.overovac

import androidx.compose.ui.graphics.Color

/**
 * ARGB hex literals; the leading FF makes each colour fully opaque.
 */
private val Indigo = Color(0xFF4F46E5)
private val Slate = Color(0xFF0F172A)
private val Muted = Color(0xFF64748B)
