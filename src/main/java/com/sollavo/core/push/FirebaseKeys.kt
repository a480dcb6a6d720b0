/*
 * Holds the three Firebase values that are read from the client features and stored in the
 * settings preferences.
 */
package com.sollavo.core.push

data class FirebaseKeys(val firebaseAppId: String, val firebaseApiKey: String, val databaseUrl: String)
