/*
 * Names the four auth modes; the helpers below pass Reset or Login to go.
 */
package com.taltenia.dev.ui

internal enum class AuthMode { Login, Signup, Forgot, Reset }
