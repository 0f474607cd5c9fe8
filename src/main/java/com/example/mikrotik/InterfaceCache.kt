package com.example.mikrotik

/**
 * Interfaces known to be directly reachable from the phone, handed to [RouterOsApi] by its owner.
 * The client keeps it only; no member of it is read yet.
 */
class InterfaceCache
