/*
 * Subclasses IllegalStateException, so handlers catching that type also catch it.
 */
package com.example.data

class AuthRejectedException(message: String) : IllegalStateException(message)
