/*
 * Loops until cancelled, setting the given state to the current Unix second each second.
 */
package com.m11m.overovac

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

internal suspend fun MainActivity.tickNowSeconds(
	now: MutableLongState,
) {
	while (true) {
		delay(1000)
		now.longValue = System.currentTimeMillis() / 1000
	}
}
