/*
 * Handles the sign-in form's submit: the address is checked first, the request runs on the IO
 * dispatcher, and the resulting pair decides which UI states change. The pair's second value is
 * the accepted base address, or null when the server was never reached. Only a CONNECTED login
 * that has a base is saved.
 */
package family.tv.jellyfin

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the typed server address, signs in on the IO dispatcher and, on success,
 * stores the server, user and token and clears the password and message.
 * Otherwise the sign-in message is shown.
 */
internal suspend fun submitSignIn(
    typedAddress: String,
    prefs: SharedPreferences,
    context: Context,
    passwordState: MutableState<String>,
    typedUser: String,
    entered: String,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    serverState: MutableState<String>,
    userIdState: MutableState<String>,
    tokenState: MutableState<String>,
    signingState: MutableState<Boolean>,
) {
    val result = try {
        // A rejected address makes accept return null, which skips the network call and yields the
        // error pair.
        JellyfinAddress.accept(typedAddress, true)
            ?.let { base -> withContext(Dispatchers.IO) { signInOutcome(typedUser, entered, prefs, base) } }
            ?: (JellyfinLogin(JellyfinPhase.ERROR, "The server address was not accepted.") to null)
    } catch (e: Exception) {
        // Any exception, including one thrown during the sign-in call, is logged under "auth" with
        // code 0 and becomes an error result.
        JellyfinLog.record("auth", 0, "exception")
        JellyfinLogin(JellyfinPhase.ERROR, "Sign-in stopped before it finished.") to null
    }
    // The busy flag is cleared on every path, before the outcome is applied.
    busyState.value = false

    val (login, base) = result
    if (login.phase == JellyfinPhase.CONNECTED && base != null) {
        JellyfinSettings.save(prefs, base, true)
        prefs.edit().putString("jellyfin.user", login.userId).apply()
        JellyfinSession.save(context, login.token)
        serverState.value = base
        userIdState.value = login.userId
        tokenState.value = login.token
        // The password is cleared only on success, so a failed attempt keeps it in the form.
        passwordState.value = ""
        messageState.value = ""
        signingState.value = false
    } else {
        messageState.value = login.message
    }
}
