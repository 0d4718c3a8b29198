/*
 * Auth token with optional permission and role strings, null by default.
 */
package com.obsalix.kitchen.data

data class MemberAuthResult(
    val token: String,
    val permissions: String? = null,
    val rolePermissions: String? = null,
    val role: String? = null,
    val roleName: String? = null
)
