package net.ixnotix.praecomanager

/**
 * One liturgical color; [values] holds the [Parse.COLOR_FIELDS] as `#RRGGBB` strings.
 */
data class ColorRow(val id: Int, val name: String, val values: Map<String, String>)
