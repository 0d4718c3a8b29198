package com.obsalix.kitchen.model

/** Canonical lowercase item statuses. */
object ItemStatus {
    const val PREPARING = "preparing"
    const val READY = "ready"
    const val SERVED = "served"
    const val DELIVERED = "delivered"
    const val CANCELED = "canceled"

    val ALL = listOf(PREPARING, READY, SERVED, DELIVERED, CANCELED)

    /**
     * A recognized status always wins. Only unrecognized or missing values consult isReadyToServe,
     * giving READY when it is true and PREPARING otherwise.
     */
    fun normalize(raw: String?, isReadyToServe: Boolean? = false): String {
        return when (raw?.trim()?.lowercase()) {
            SERVED -> SERVED
            DELIVERED -> DELIVERED
            CANCELED, "cancelled" -> CANCELED
            READY -> READY
            // "preparing", "inprogress", "pending", "open", "new" and unknown values end up here too
            else -> if (isReadyToServe == true) READY else PREPARING
        }
    }

}
