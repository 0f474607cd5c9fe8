/*
 * Exception carrying CPU load, board name and version alongside its message.
 */
package com.example.mikrotik

class RouterSaturated(val cpu: Int, val board: String, val version: String, message: String) : Exception(message)
