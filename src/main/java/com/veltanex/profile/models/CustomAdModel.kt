package com.veltanex.profile.models

/**
 * The custom ad card from remote config: whether it shows, its text (English and other languages)
 * and the address it opens.
 */
class CustomAdModel(
    val isShow: Boolean,
    val text: String,
    val textEn: String,
    val url: String
)
