/*
 * out T lets the single Loading object stand in for every UiState<T>.
 */
package com.taptap.sdk.leaderboard.ui

/**
 * A load starts as Loading and ends as Success with its data.
 */
sealed class UiState<out T> {
    object Loading : UiState<Nothing>()

    data class Success<T>(val data: T) : UiState<T>()
}
