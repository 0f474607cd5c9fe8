/*
 * Passes the coupon text held at call time to the repository's redeem call and returns its JSON
 * reply.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.CentralRepository

import org.json.JSONObject

suspend fun redeemRewardsCoupon(repository: CentralRepository, couponDelegate: MutableState<String>): JSONObject =
    repository.redeemCoupon(couponDelegate.value)
