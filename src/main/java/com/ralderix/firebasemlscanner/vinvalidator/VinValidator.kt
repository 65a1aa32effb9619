/*
 * Turns OCR text into a VIN candidate and decides whether it passes VIN format rules. parseVIN
 * cleans the input with cleanVIN, then tries the whole string and every 17-character window.
 * isValidVIN runs length, banned-letter, tenth-character, check-digit and repeated-character tests
 * in that order, stopping at the first failure. All rules read the mutable top-level values, so
 * changing one changes every check.
 */
package com.ralderix.firebasemlscanner.vinvalidator

import android.util.Log

import java.text.Normalizer
import java.util.Locale

var TAG = "VinValidator"
/**
 * When true, each failed test in isValidVIN writes an error log, which happens for every candidate
 * and window tried.
 */
var debugMode = true

var prohibitedCharacters = listOf('I','O','Q')

var prohibitedTenthCharacters = listOf('U','Z','0')

var regexUnaccent = "\\p{InCombiningDiacriticalMarks}+".toRegex()

fun cleanVIN(value: String): String {
    // strip accents, map O and Ø to 0 and remove unwanted characters
    return Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(regexUnaccent, "")
        .uppercase(Locale.ROOT)
        .replace("O", "0")
        .replace("Ø", "0")
        .run {unwanted.fold(this) { s, it -> s.replace(it, "") } }
}

fun parseVIN(value: String): String
{
    val clean = cleanVIN(value)
    if (isValidVIN(clean)) return clean
    // Look for a valid 17-character VIN inside longer text
    if (clean.length > vinMaxLength) {
        // A 20-character cleaned string gives i = 0..3, four windows, and the first valid one is
        // returned.
        for (i in 0..clean.length - vinMaxLength) {
            val vin = clean.substring(i, i + vinMaxLength)
            if (isValidVIN(vin)) {
                return vin
            }
        }
    }
    // Falls back to the raw input, not the cleaned text, so callers must validate the result
    // again.
    return value
}

fun isValidVIN(vinString: String): Boolean {
    // Length is checked first, which keeps the reads at indexes 8 and 9 in the later tests in
    // range.
    if (!validVINLength(vinString)) {
        if (debugMode) {
            Log.e(TAG, "InvalidVINLength")
        }
        return false
    }
    if (!validVINCharacters(vinString)) {
        if (debugMode) {
            Log.e(TAG, "InvalidVINCharacters")
        }
        return false
    }
    if (!validVINCharacter(vinString, tenthCharIndex)) {
        if (debugMode) {
            Log.e(TAG, "InvalidVINCharacterAtTenthChar")
        }
        return false
    }
    if (!validVINCheckDigit(vinString)) {
        if (debugMode) {
            Log.e(TAG, "InvalidVINCheckDigit")
        }
        return false
    }
    // Needed because a run of one character can pass the check digit: the weights sum to 89 and 89
    // % 11 = 1, so seventeen 1s pass every earlier test.
    if (!validVINRepeatedCharacters(vinString)) {
        if (debugMode) {
            Log.e(TAG, "InvalidVINRepeatedCharacters")
        }
        return false
    }
    return true
}

private fun validVINLength(vinString: String): Boolean {
    return vinString.length == vinMaxLength
}

private fun validVINCharacters(vinString: String): Boolean {
    return prohibitedCharacters.all { vinString.indexOf(it) == -1 }
}

private fun validVINCharacter(vinString: String, tenthCharacterIndex: Int): Boolean {
    return prohibitedTenthCharacters.all { prohibitedTenthCharacter: Char ->
        prohibitedTenthCharacter != vinString[tenthCharacterIndex]
    }
}

private fun validVINCheckDigit(vinString: String): Boolean {
    var sum = zeroSum
    for (i in vinString.indices) {
        val c = vinString[i]
        // Characters missing from vinTranslations, such as lowercase letters, spaces, I, O and Q,
        // fail the check at once.
        val transliteratedValue = vinTranslations[c] ?: return false
        sum += vinWeights[i] * transliteratedValue
    }
    // Index 8 has weight 0, so the check digit itself does not count; a sum of 351 gives 351 % 11
    // = 10, requiring X, while 350 gives 9, requiring '9'.
    val checkDigitValue = sum % divisor
    val checkDigit = vinString[ninthCharIndex]
    return if (checkDigitValue == ten) {
        checkDigit == charX
    } else checkDigit.toString() == checkDigitValue.toString()
}

private fun validVINRepeatedCharacters(vinString: String): Boolean {
    val firstCharacter = vinString[0]
    // True as soon as any character differs from the first.
    return vinString.any { firstCharacter != it }
}

var unwanted = listOf("I","O","Q")

var charX = 'X'
var ten = 10
var divisor = 11
var ninthCharIndex = 8
var tenthCharIndex = 9
var zeroSum = 0
var vinMaxLength = 17
/**
 * One weight per position; its size must match vinMaxLength, since validVINCheckDigit indexes it
 * with each string position.
 */
var vinWeights = listOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)

var vinTranslations = mapOf(
    'A' to 1, 'L' to 3, 'Y' to 8,
    'B' to 2, 'M' to 4, 'Z' to 9,
    'C' to 3, 'N' to 5,
    '1' to 1, 'D' to 4, 'P' to 7,
    '2' to 2, 'E' to 5, 'R' to 9,
    '3' to 3, 'F' to 6, 'S' to 2,
    '4' to 4, 'G' to 7, 'T' to 3,
    '5' to 5, 'H' to 8, 'V' to 5,
    '6' to 6, 'J' to 1, 'W' to 6,
    '7' to 7, 'K' to 2, 'X' to 7,
    '8' to 8, '9' to 9, '0' to 0, 'U' to 4)
