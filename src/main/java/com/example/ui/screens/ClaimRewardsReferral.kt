/*
 * Passes the referral text held at call time to the repository's referral claim and returns its
 * JSON reply.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.CentralRepository

import org.json.JSONObject

suspend fun claimRewardsReferral(repository: CentralRepository, referralDelegate: MutableState<String>): JSONObject =
    repository.claimReferral(referralDelegate.value)
