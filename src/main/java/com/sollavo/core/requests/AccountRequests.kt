package com.sollavo.core.requests

/** POST account/signup: a new email account; the avatar, when picked, as base64. */
class SignUpRequest(
    private val name: String,
    private val surname: String,
    private val email: String,
    private val password: String,
    private val avatar: String?
) : ModelRequest("account/signup") {
    override fun params() = mapOf("name" to name, "surname" to surname, "email" to email, "password" to password) +
        (avatar?.let { mapOf("avatar" to it) } ?: emptyMap())
}

/** POST account/signin with an email account's credentials. */
class SignInRequest(private val email: String, private val password: String) : ModelRequest("account/signin") {
    override fun params() = mapOf("email" to email, "password" to password)
}

/** POST account/social: a provider's ("facebook", "google", "twitter") sign-in token. */
class SocialSignInRequest(private val provider: String, private val token: String) : ModelRequest("account/social") {
    override fun params() = mapOf("provider" to provider, "token" to token)
}
