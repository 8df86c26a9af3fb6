/*
 * Each client-side error pairs a negative code with a readable description, such as -3 for no
 * login.
 */
package com.taptap.sdk.battle.model

/**
 * Errors found on the client before a request reaches the server.
 */
enum class ErrorCode(val code: Int, val description: String) {
    ERROR_UNKNOWN(-1, "Unknown error"),
    ERROR_NOT_LOGIN(-3, "User not logged in"),
}
