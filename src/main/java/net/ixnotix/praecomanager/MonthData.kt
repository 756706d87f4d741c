package net.ixnotix.praecomanager

/** One month of days with its display label. */
data class MonthData(
    val year: Int,
    val month: Int,
    val label: String,
    val days: List<Day>,
)
