/*
 * Connection steps in order, each carrying the French label placed in failure messages.
 */
package com.example.mikrotik

enum class RouterConnectionStage(val label: String) {
    TCP("accès réseau"),
    TLS("négociation SSL/TLS"),
    LOGIN("authentification API"),
    IDENTITY("lecture du nom du routeur"),
}
