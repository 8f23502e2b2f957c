/*
 * Wraps a call result for Unity as either a data payload or an error, tagged by a status string.
 */
package com.taptap.sdk.leaderboard.unity

import kotlinx.serialization.Serializable

sealed class UnityWrapper {
    abstract val status: String

    /**
     * Serializing a Success needs a serializer for its type argument T.
     */
    @Serializable
    data class Success<T>(
        override val status: String = "success",
        val data: T
    ) : UnityWrapper()

    @Serializable
    data class Failure(
        override val status: String = "failure",
        val errCode: Int,
        val errMessage: String
    ) : UnityWrapper()
}
