package com.elvotra.route220.models.responses.user.products

/**
 * Only id is non-null; cost, desc, points and title may be absent from the JSON and arrive as
 * null.
 */
data class Item(
    val cost: Int?,
    val desc: String?,
    val id: Int,
    val points: Int?,
    val title: String?
)
