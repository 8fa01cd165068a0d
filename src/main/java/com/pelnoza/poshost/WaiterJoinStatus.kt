package com.pelnoza.poshost

/** Outcome of polling a waiter join request. */
sealed interface WaiterJoinStatus {
    /**
     * Only Approved carries data; these three states hold none.
     */
    data object Pending : WaiterJoinStatus
    data object Rejected : WaiterJoinStatus
    data object Expired : WaiterJoinStatus
    /** Approved: the host/port to pair with plus its four-digit code. */
    data class Approved(val host: String, val port: Int, val code: String) : WaiterJoinStatus
}
