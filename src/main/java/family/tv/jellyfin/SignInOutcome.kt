package family.tv.jellyfin

import android.content.SharedPreferences

/**
 * Sends the name and password to the server's sign-in endpoint and returns the
 * sign-in result together with the server address. A failed request counts as a
 * connection failure.
 */
internal suspend fun signInOutcome(
    typedUser: String,
    entered: String,
    prefs: SharedPreferences,
    base: String,
): Pair<JellyfinLogin, String> {
    val body = JellyfinCatalog.loginBody(typedUser, entered)
    // An empty token is sent because there is no session yet.
    val authorization = JellyfinLog.authorization("", deviceId(prefs))
    // A thrown failure becomes a code-0 "connection" reply, so signIn handles it like any other
    // reply.
    val reply = JellyfinHttp.runCatching { JellyfinHttp.post("$base/Users/AuthenticateByName", body, authorization) }
        .getOrElse { JellyfinReply(0, "", "connection") }
    return JellyfinCatalog.signIn(reply) to base
}
