package com.zalrebex.zangi.screens.register

/**
 * The registration in progress, kept as JSON under REGISTRATION_OBJACT while a verification code
 * is awaited, so that a restart resumes at the code step with the same identity.
 */
data class RegistrationObject(
        val phoneNumber: String?,
        val email: String?,
        val userId: String?,
        val countryCode: String?,
        val countryIso: String?,
        val isNewUser: Boolean?,
        val countryName: String?
)
