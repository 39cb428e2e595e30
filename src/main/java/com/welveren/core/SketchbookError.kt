/*
 * Conflict marks a manifest head write whose expected generation was stale.
 */
package com.welveren.core

sealed class SketchbookError(message: String) : Exception(message) {
    class Conflict(message: String) : SketchbookError(message)
}
