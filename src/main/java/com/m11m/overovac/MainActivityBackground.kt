package com.m11m.overovac

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> MainActivity.runInBackground(
	showBusy: Boolean,
	work: () -> T,
	onDone: (T) -> Unit,
	onError: (Exception) -> Unit,
) {
	try {
		val result = withContext(Dispatchers.IO) { work() }
		onDone(result)
	} catch (e: ApiError) {
		onError(e)
	} catch (e: CancellationException) {
		throw e
	} catch (e: Exception) {
		// Any failure other than ApiError or a cancellation is reported as the generic network error.
		onError(Exception(getString(R.string.error_network)))
	} finally {
		if (showBusy) busy = false
	}
}
