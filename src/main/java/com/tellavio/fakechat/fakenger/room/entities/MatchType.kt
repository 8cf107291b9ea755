package com.tellavio.fakechat.fakenger.room.entities

@Suppress("unused")
enum class MatchType {
    SINGLE_WORD, PHRASE_EXACT_MATCH, PHRASE_ANY_MATCH;

    companion object MatchTypeLookup {
        /**
         * finds the MatchType enum by the ordinal of the enum rather
         * than using valueOf() which requires passing in name of the enum as a string.
         *
         * @param type the ordinal index of the enum
         */
        fun fromOrdinal(type: Int): MatchType {
            // Unknown ordinals fall back to PHRASE_EXACT_MATCH rather than the first constant.
            // Reordering the constants changes which stored ordinal maps to which type.
            var matchType = PHRASE_EXACT_MATCH //default
            for (types in values()) {
                if (types.ordinal == type) {
                    matchType = types
                    break
                }
            }
            return matchType
        }
    }
}
