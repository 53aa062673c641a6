/*
 * Derives time-based values from a base32 secret. The secret is decoded to key bytes, the step
 * counter is signed with HMAC-SHA1, and four bytes picked by the hash's last nibble form a
 * non-negative 31-bit number. code() keeps six zero-padded digits per CODE_STEP_S window;
 * picture() maps the number to a PICTURES key per PICTURE_STEP_S window.
 */
package com.m11m.overovac

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** TOTP generace (RFC 6238, HMAC-SHA1, 30 s, 6 číslic). */
object Otp {

	private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

	private fun base32(s: String): ByteArray {
		var buffer = 0
		var bits = 0
		val out = mutableListOf<Byte>()
		for (ch in s.uppercase()) {
			val idx = ALPHABET.indexOf(ch)
			if (idx < 0) continue
			buffer = (buffer shl 5) or idx
			bits += 5
			if (bits >= 8) {
				bits -= 8
				out.add(((buffer ushr bits) and 0xFF).toByte())
			}
		}
		return out.toByteArray()
	}

	private fun number(secret: String, step: Long): Int {
		val mac = Mac.getInstance("HmacSHA1")
		mac.init(SecretKeySpec(base32(secret), "HmacSHA1"))
		val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
		// The offset is 0 to 15, so offset + 3 stays inside the 20-byte SHA-1 hash.
		val offset = hash[hash.size - 1].toInt() and 0x0F
		return ((hash[offset].toInt() and 0x7F) shl 24) or
			((hash[offset + 1].toInt() and 0xFF) shl 16) or
			((hash[offset + 2].toInt() and 0xFF) shl 8) or
			(hash[offset + 3].toInt() and 0xFF)
	}

	fun code(secret: String, nowS: Long = System.currentTimeMillis() / 1000): String {
		val value = number(secret, nowS / CODE_STEP_S) % 1_000_000
		return value.toString().padStart(6, '0')
	}

	/** Obrázkový kód se mění po 120 s a počítá se ze stejného tajemství jako číselný kód. */
	fun picture(secret: String, nowS: Long = System.currentTimeMillis() / 1000): String {
		val names = PICTURES.keys.toList()
		// The non-negative number indexes the keys in map order; for example, 10 pictures and a
		// number of 1234567 pick index 7.
		return names[number(secret, nowS / PICTURE_STEP_S) % names.size]
	}
}
