/*
 * Lists the supported languages, English and Italian, each with its short language tag.
 */
package com.elvotra.route220.enums

enum class LanguagesEnum(val language: String) {
    ENGLISH("en"),
    ITALIAN("it");

}
