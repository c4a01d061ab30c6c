// Stand-in for Google's One Tap sign-in client: the app only declares a field of this type.
package com.google.android.gms.auth.api.identity

interface SignInClient
