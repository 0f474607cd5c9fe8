package com.example.mikrotik

/** Thrown when a duration such as 2h or 1d cannot be parsed. */
class TimeParseError : IllegalArgumentException(
    "Format de durée invalide. Utilisez 2h ou 1d. Le commentaire de lot n'est pas une durée."
)
