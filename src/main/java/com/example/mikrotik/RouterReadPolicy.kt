/*
 * Sets per-path rules for router reads: the properties print commands request, the wait before
 * timing out, a ttl per path, and whether a command counts as a read. degraded checks a resource
 * print result against CPU and memory thresholds.
 */
package com.example.mikrotik

internal object RouterReadPolicy {
    const val RESOURCE = "/system/resource/print"
    const val ACTIVE = "/ip/hotspot/active/print"
    const val USERS = "/ip/hotspot/user/print"
    const val PROFILES = "/ip/hotspot/user/profile/print"
    const val SCRIPTS = "/system/script/print"
    const val CLOCK = "/system/clock/print"

    /**
     * Property lists keyed by print path; print paths not listed here fall back to ".id,name" in
     * params.
     */
    private val properties = mapOf(
        RESOURCE to "cpu-load,free-memory,total-memory,uptime,version,board-name",
        CLOCK to "date,time,time-zone-name",
        "/system/identity/print" to "name",
        "/system/routerboard/print" to "routerboard,model,firmware-type,current-firmware",
        USERS to ".id,name,password,profile,limit-uptime,limit-bytes-total,uptime,bytes-in,bytes-out,comment,disabled,limit-bytes-in,limit-bytes-out,last-seen",
        ACTIVE to ".id,user,address,mac-address,uptime,session-time-left,idle-time,bytes-in,bytes-out,server,login-by",
        PROFILES to ".id,name,session-timeout,idle-timeout,keepalive-timeout,shared-users,rate-limit,on-login,on-logout,address-pool,transparent-proxy,status-autorefresh,open-status-page,mac-cookie-timeout,add-mac-cookie",
        SCRIPTS to ".id,name,comment,owner",
        "/interface/print" to ".id,name,type,running",
        "/ip/hotspot/print" to ".id,name,interface",
        "/system/scheduler/print" to ".id,name,on-event,interval,disabled,comment",
        "/ip/hotspot/host/print" to ".id,address,mac-address,server,authorized",
        "/ip/hotspot/cookie/print" to ".id,user,mac-address,expires-in",
        "/ip/hotspot/ip-binding/print" to ".id,address,mac-address,type,comment",
        "/ip/dhcp-server/lease/print" to ".id,address,mac-address,status,host-name,server",
        "/log/print" to ".id,time,topics,message",
        "/system/script/job/print" to ".id,script",
    )

    fun params(path: String, params: Map<String, String>): Map<String, String> {
        // Non-print commands and calls that already set .proplist pass through unchanged;
        // otherwise a new map with the added entry is returned.
        if (!path.endsWith("/print") || ".proplist" in params) return params
        return params + (".proplist" to (properties[path] ?: ".id,name"))
    }

    fun timeout(path: String, params: Map<String, String>) = when {
        path == "/system/script/run" || path == "/tool/fetch" || path == "/tool/profile" -> 30_000L
        // Without this branch a count-only USERS print would fall to 6000 ms, because the next
        // branch excludes count-only.
        path == USERS && "count-only" in params -> 20_000L
        // The three small prints and any other count-only print fall through to 6000 ms.
        path.endsWith("/print") && path !in setOf(RESOURCE, CLOCK, "/system/identity/print") && "count-only" !in params -> 20_000L
        else -> 6_000L
    }

    /**
     * Paths not listed get 60 seconds; the job list and traffic monitor get 0.
     */
    fun ttl(path: String) = when (path) {
        RESOURCE, ACTIVE -> 15_000L
        PROFILES -> 30_000L
        "/ip/hotspot/print" -> 30_000L
        CLOCK -> 30_000L
        "/system/script/job/print" -> 0L
        "/interface/monitor-traffic" -> 0L
        else -> 60_000L
    }

    /** Router is considered degraded above 85 % CPU or below 16 MiB of free memory. */
    fun degraded(resource: Map<String, String>): Boolean {
        // Missing or unparsable values count as healthy, as CPU 0 and unlimited free memory;
        // cpu-load 90 returns true, and free-memory 10000000 returns true because 16 MiB is
        // 16777216.
        val cpu = resource["cpu-load"]?.toIntOrNull() ?: 0
        val free = resource["free-memory"]?.toLongOrNull() ?: Long.MAX_VALUE
        return cpu > 85 || free < 16 * 1024 * 1024
    }

    /**
     * monitor-traffic counts as a read only when "once" is present.
     */
    fun isRead(path: String, params: Map<String, String>) =
        path.endsWith("/print") || path.endsWith("/get") || path.endsWith("/find") ||
            (path.endsWith("/monitor-traffic") && "once" in params)
}
