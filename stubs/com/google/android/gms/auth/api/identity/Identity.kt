// SKELETON (issue 5 fills it): stand-in for Google's Identity authorization client.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

object Identity {
  fun getAuthorizationClient(ctx: Context): AuthorizationClient = TODO()
}

class AuthorizationClient {
  fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> = TODO()
  fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult = TODO()
}

class AuthorizationRequest(val scopes: List<Scope>) {
  class Builder {
    fun setRequestedScopes(scopes: List<Scope>): Builder = TODO()
    fun build(): AuthorizationRequest = TODO()
  }
  companion object {
    fun builder(): Builder = Builder()
  }
}

class AuthorizationResult(val accessToken: String?, val pendingIntent: PendingIntent?) {
  fun hasResolution(): Boolean = pendingIntent != null
}
