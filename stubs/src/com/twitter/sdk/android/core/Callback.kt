// Stand-in for Twitter Kit (twitter-core), not the real SDK: Twitter Kit is not served, so this plain
// placeholder holds only the types and members the registration screen uses, shaped like the real ones.
package com.twitter.sdk.android.core

abstract class Callback<T> {
    abstract fun success(result: Result<T>)
    abstract fun failure(exception: TwitterException)
}

class Result<T>(@JvmField val data: T)

class TwitterException(message: String) : RuntimeException(message)

class TwitterAuthToken(@JvmField val token: String)

class TwitterSession(val authToken: TwitterAuthToken)
