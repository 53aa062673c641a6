/*
 * Thrown by Api for any HTTP status of 400 or above; keeps that status.
 */
package com.m11m.overovac

class ApiError(message: String, val status: Int) : Exception(message)
