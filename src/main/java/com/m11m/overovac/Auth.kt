package com.m11m.overovac

/** Code period in seconds */
const val CODE_STEP_S = 30L

/** Picture period in seconds */
const val PICTURE_STEP_S = 120L

/** The 30 pictures by key, in a fixed order */
val PICTURES: LinkedHashMap<String, String> = linkedMapOf(
    "apple" to "\uD83C\uDF4E", "dog" to "\uD83D\uDC36", "star" to "\u2B50", "car" to "\uD83D\uDE97",
    "rainbow" to "\uD83C\uDF08", "ball" to "\u26BD", "balloon" to "\uD83C\uDF88", "cat" to "\uD83D\uDC31",
    "flower" to "\uD83C\uDF3B", "rocket" to "\uD83D\uDE80", "icecream" to "\uD83C\uDF66", "fish" to "\uD83D\uDC1F",
    "sun" to "\uD83C\uDF1E", "moon" to "\uD83C\uDF19", "tree" to "\uD83C\uDF33", "house" to "\uD83C\uDFE0",
    "banana" to "\uD83C\uDF4C", "strawberry" to "\uD83C\uDF53", "carrot" to "\uD83E\uDD55", "butterfly" to "\uD83E\uDD8B",
    "bird" to "\uD83D\uDC26", "horse" to "\uD83D\uDC34", "pig" to "\uD83D\uDC37", "train" to "\uD83D\uDE82",
    "helicopter" to "\uD83D\uDE81", "boat" to "\u26F5", "bike" to "\uD83D\uDEB2", "gift" to "\uD83C\uDF81",
    "mushroom" to "\uD83C\uDF44", "ladybug" to "\uD83D\uDC1E",
)
