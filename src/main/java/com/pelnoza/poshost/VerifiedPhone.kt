/*
 * Pairs a ticket string with the list of TillStore entries it carries.
 */
package com.pelnoza.poshost

data class VerifiedPhone(val ticket: String, val stores: List<TillStore>)
