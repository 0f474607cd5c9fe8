package com.example.data

/** One queued router write, as [RouterLocalStore] stores it; payload and response are already opened. */
data class RouterJob(
    val id: String,
    val scope: String,
    val batch: String,
    val path: String,
    val payload: Map<String, String>,
    val status: String,
    val response: String,
    val attempts: Int
)
