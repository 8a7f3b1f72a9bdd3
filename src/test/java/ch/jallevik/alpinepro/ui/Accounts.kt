package ch.jallevik.alpinepro.ui

import ch.jallevik.alpinepro.models.AccountInfo

/** An account of the given module flags and roles, as the server sends it. */
fun account(dashboard: Boolean = false, tasks: Boolean = false, fleet: Boolean = false, sos: Boolean = false, roles: List<String> = listOf()) =
    AccountInfo(7, "Muster", "Anna", "hash7", null, roles, "#ffffff", 11, 12, dashboard, tasks, fleet, true, sos, null)
