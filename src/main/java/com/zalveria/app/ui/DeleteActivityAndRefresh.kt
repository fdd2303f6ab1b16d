/*
 * Deletes the activity with the given id through the API, then increments the shared refresh
 * counter so the change is registered.
 */
package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import com.zalveria.app.data.Api

// Удаляет тренировку и инкрементирует счётчик обновления
suspend fun deleteActivityAndRefresh(id: Int, refreshTickState: MutableState<Int>) {
    Api.delete("activity/$id")
    refreshTickState.value = refreshTickState.value + 1
}
