package com.example.data

import com.example.mikhmon.MikhmonScripts
import com.example.mikhmon.VoucherTemplates
import org.json.JSONObject
import java.math.BigDecimal
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CommercialLedger(private val store: RouterLocalStore, private val scope: String) {
    // Groups the vouchers by their own price and records each group in one transaction.
    fun recordConfirmed(items: List<VoucherTemplates.VoucherItem>, currency: String, actor: String, now: Long = System.currentTimeMillis()): Int {
        var created = 0
        store.writeTransaction {
            // The group key is the normalized price, so "2,5" and "2.5" share a group while "10"
            // and "10.00" do not; an invalid price throws IllegalArgumentException out of the
            // transaction.
            items.groupBy { price(it.price).toPlainString() }.forEach { (unitPrice, group) ->
                created += record(group, unitPrice, currency, actor, now)
            }
        }
        return created
    }

    fun record(items: List<VoucherTemplates.VoucherItem>, unitPrice: String, currency: String, actor: String, now: Long = System.currentTimeMillis()): Int {
        val price = price(unitPrice).toPlainString()
        // A batch must be non-empty with no blank username, no two vouchers hashing to the same
        // key, and a currency of 1 to 12 characters; otherwise IllegalArgumentException is thrown
        // before anything is written.
        require(items.isNotEmpty() && items.all { it.username.isNotBlank() })
        require(items.map(::key).distinct().size == items.size)
        require(currency.isNotBlank() && currency.length <= 12)
        var created = 0
        store.writeTransaction {
            items.forEach { item ->
                val id = key(item)
                // Rows that already exist are left untouched and not counted, so the result is the
                // number of new sales only.
                if (store.get(scope, "cashsales", id) == null) {
                    store.put(scope, "cashsales", id, JSONObject().put("id", id).put("user", item.username).put("amount", price).put("currency", currency).put("at", now).put("actor", actor).put("profile", item.profile).put("comment", item.comment).put("validity", item.validity))
                    created++
                }
            }
        }
        return created
    }

    fun delete(currency: String, match: (MikhmonScripts.SaleRecord) -> Boolean): Int {
        // sales prefixes each row id with "cash:" in scriptId, so stripping it recovers the store
        // key; the returned count is of matched sales.
        val ids = sales(currency).filter(match).map { it.scriptId.removePrefix("cash:") }
        store.deleteRows(scope, "cashsales", ids)
        return ids.size
    }

    /**
     * Dates use the default time zone; the zero-padded yyyy-MM-dd HH:mm:ss string sorts correctly
     * as text, newest first.
     */
    fun sales(currency: String): List<MikhmonScripts.SaleRecord> = store.rows(scope, "cashsales").filter { it.optString("currency") == currency }
        .map { MikhmonScripts.SaleRecord(SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(it.getLong("at"))), SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date(it.getLong("at"))), it.getString("user"), BigDecimal(it.getString("amount")).toDouble(), "", "", it.optString("validity"), it.optString("profile"), it.optString("comment"), "cash:${it.getString("id")}", "cash:${it.getString("id")}") }
        .toList().sortedByDescending { "${it.date} ${it.time}" }

    companion object {
        /**
         * Accepts 1 to 9 digits with an optional dot or comma and 1 or 2 decimals, e.g. "12,5"
         * becomes 12.5 while "-1" or "1.234" throw.
         */
        fun price(raw: String) = raw.takeIf { it.matches(Regex("[0-9]{1,9}([.,][0-9]{1,2})?")) && BigDecimal(it.replace(',', '.')) >= BigDecimal.ZERO }?.let { BigDecimal(it.replace(',', '.')) } ?: throw IllegalArgumentException("Saisissez un prix positif, avec au plus deux décimales.")
        // Sale id: SHA-256 of the username and the voucher's KB tag from the comment.
        fun key(item: VoucherTemplates.VoucherItem) = MessageDigest.getInstance("SHA-256").digest("${item.username}\u0000${Regex("\\|KB:([^|]+)\\|").find(item.comment)?.groupValues?.get(1).orEmpty()}".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
