/*
 * Wraps a MainActivity receiver as a no-argument function that calls its scan().
 */
package com.m11m.overovac

import kotlin.jvm.internal.FunctionReferenceImpl

private class ScanFunction3(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "scan", "scan()V", 0), Function0<Any?> {
	override fun invoke() {
		(receiver as MainActivity).scan()
	}
}
