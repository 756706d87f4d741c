package net.ixnotix.praecomanager

/** Uma opcao selecionavel em dialogos de escolha. */
class PickOption(val id: Int?, val label: String, val group: String? = null)
