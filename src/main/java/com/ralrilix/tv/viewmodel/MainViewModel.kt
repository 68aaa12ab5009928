/*
 * Exposes channels, a loading flag, an error message and an extracted stream URL as LiveData,
 * filled from StreamRepository calls launched in viewModelScope. Channels load on construction and
 * on each loadChannels call. Both operations share the one isLoading flag and set it false in both
 * result branches. An error stays until clearError or the next loadChannels, and a stream URL
 * stays until clearStreamUrl.
 */
package com.ralrilix.tv.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrilix.tv.model.Channel
import com.ralrilix.tv.model.StreamUrl
import com.ralrilix.tv.repository.StreamRepository
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    private val repository = StreamRepository()

    private val _channels = MutableLiveData<List<Channel>>()
    val channels: LiveData<List<Channel>> = _channels

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _streamUrl = MutableLiveData<StreamUrl?>()
    val streamUrl: LiveData<StreamUrl?> = _streamUrl

    init {
        loadChannels()
    }

    fun loadChannels() {
        viewModelScope.launch {
            _isLoading.value = true
            // Clears the previous error before retrying; on failure the last channel list is kept.
            _error.value = null
            repository.getChannels()
                .onSuccess { list ->
                    _channels.value = list
                    _isLoading.value = false
                }
                .onFailure { e ->
                    _error.value = e.message ?: "Error desconocido"
                    _isLoading.value = false
                }
        }
    }

    /**
     * Does not clear an earlier error first; on failure the exception is dropped and the previous
     * streamUrl value remains.
     */
    fun extractStreamUrl(streamPageUrl: String) {
        viewModelScope.launch {
            _isLoading.value = true
            repository.extractStreamUrl(streamPageUrl)
                .onSuccess { url ->
                    _streamUrl.value = url
                    _isLoading.value = false
                }
                .onFailure { _ ->
                    _error.value = "Error al obtener stream"
                    _isLoading.value = false
                }
        }
    }

    fun clearStreamUrl() {
        // Observers receive this null, so they must ignore it rather than treat it as a stream.
        _streamUrl.value = null
    }

    fun clearError() {
        _error.value = null
    }
}
