// Stand-in for Google's Identity authorization client (play-services-auth needs Google Play services on a
// device). No real sign-in: it keeps the user's consent in its own SharedPreferences. Until the user has
// consented to the requested scopes, authorize answers with a resolution, a PendingIntent whose Intent
// carries the scopes; the consent screen's activity result hands that Intent back as its data, and
// getAuthorizationResultFromIntent records the consent and issues a token. From then on authorize answers
// silently with that token.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object Identity {
  fun getAuthorizationClient(ctx: Context): AuthorizationClient = AuthorizationClient(ctx.applicationContext)
}

class AuthorizationClient(private val ctx: Context) {
  private val prefs = ctx.getSharedPreferences("identity-stand-in", Context.MODE_PRIVATE)

  fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
    val scopes = request.scopes.map { it.scopeUri }
    if (prefs.getStringSet("scopes", emptySet())!!.containsAll(scopes)) {
      return Tasks.forResult(AuthorizationResult(prefs.getString("token", null), null))
    }
    val consent = Intent("identity.stand-in.CONSENT").setPackage(ctx.packageName).putExtra("scopes", scopes.toTypedArray())
    return Tasks.forResult(AuthorizationResult(null, PendingIntent.getActivity(ctx, 0, consent, PendingIntent.FLAG_IMMUTABLE)))
  }

  fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult {
    val scopes = data?.getStringArrayExtra("scopes") ?: error("no consent")
    val token = UUID.randomUUID().toString()
    prefs.edit().putStringSet("scopes", scopes.toSet()).putString("token", token).commit()
    return AuthorizationResult(token, null)
  }
}

class AuthorizationRequest(val scopes: List<Scope>) {
  class Builder {
    private var scopes = listOf<Scope>()
    fun setRequestedScopes(scopes: List<Scope>): Builder = apply { this.scopes = scopes }
    fun build(): AuthorizationRequest = AuthorizationRequest(scopes)
  }
  companion object {
    fun builder(): Builder = Builder()
  }
}

class AuthorizationResult(val accessToken: String?, val pendingIntent: PendingIntent?) {
  fun hasResolution(): Boolean = pendingIntent != null
}
