/*
 * Lists 25 navigation destinations; ordinals and values() follow declaration order, so reordering
 * entries changes both for any code relying on them.
 */
package com.example.ui

enum class KawarNavDestination {
    LOGIN,
    PENDING,
    DASHBOARD,
    USERS,
    GENERATE,
    ACTIVE,
    VPN,
    DOWNGRADE,
    HOTSPOT_WIZARD,
    PROFILES,
    VOUCHERS,
    REPORTS,
    SALES_POINTS,
    TOOLS,
    PORTAL,
    ASSISTANT,
    TRAFFIC,
    HEALTH,
    SESSIONS,
    ACCESS_OPTIONS,
    NOTIFICATIONS,
    SUPPORT_CHAT,
    SUBSCRIPTION,
    UPDATES,
    ABOUT,
}
