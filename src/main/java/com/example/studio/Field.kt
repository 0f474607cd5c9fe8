/*
 * Defines a closed tree of field kinds. ListOf and Obj nest further fields, while the others are
 * leaves carrying defaults, limits or labels. Because Field is sealed, a when over it can be
 * exhaustive.
 */
package com.example.studio

/**
 * Schema field types describing editable values: nested lists and objects,
 * literals, and primitive inputs with their defaults and labels.
 */
sealed class Field {
  data class ListOf(val item: Field, val label: String = "") : Field()

  data class Obj(val fields: Map<String, Field>, val label: String = "") : Field()

  data class Literal(val value: Int) : Field()

  data class Text(val default: String = "", val max: Int = 500, val label: String = "", val multiline: Boolean = false) : Field()

  data class Asset(val label: String = "") : Field()

  data class Url(val label: String = "") : Field()

  data class Color(val default: String, val label: String = "") : Field()

  data class Choice(val default: String, val options: List<String>, val label: String = "") : Field()

  data class Bool(val default: Boolean = false, val label: String = "") : Field()

  /**
   * The bounds and step are stored as given, and nothing here checks that default lies within
   * them.
   */
  data class Num(
    val default: Double?,
    val min: Double,
    val max: Double,
    val label: String = "",
    val nullable: Boolean = false,
    val step: Double = 1.0,
  ) : Field()
}
