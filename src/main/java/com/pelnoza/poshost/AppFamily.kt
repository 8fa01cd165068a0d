package com.pelnoza.poshost

/**
 * Which terminal family this host belongs to. The family picks the
 * cashier/waiter package pair and the update manifest.
 */
enum class AppFamily(
    val wire: String,
    val cashierPackage: String,
    val waiterPackage: String,
    val manifestUrl: String,
    /** Leading label for host display versions. */
    val displayPrefix: String,
) {
    V6(
        wire = "",
        cashierPackage = "com.pelnoza.poshost",
        waiterPackage = "com.pelnoza.waiter",
        manifestUrl = "https://downloads.example/download/v6/manifest.json",
        displayPrefix = "",
    ),
    V7(
        wire = "",
        cashierPackage = "com.pelnoza.v7.pos",
        waiterPackage = "com.pelnoza.v7.waiter",
        manifestUrl = "https://downloads.example/download/v7/manifest.json",
        displayPrefix = "",
    ),
    ;

    val packages: Set<String> get() = setOf(cashierPackage, waiterPackage)

    /** Prefixes a version name with the family's display label. */
    fun display(versionName: String): String = displayPrefix + versionName

    companion object {
        // Lowest version code of the V7 host line.
        const val V7_VERSION_CODE_FLOOR = 7_000_000L

        /** The family a package belongs to. */
        fun fromPackage(packageName: String): AppFamily = when (packageName) {
            V6.cashierPackage, V6.waiterPackage -> V6
            V7.cashierPackage, V7.waiterPackage -> V7
            else -> if (packageName.startsWith("")) V7 else V6
        }

        fun fromWire(raw: String?): AppFamily? = entries.firstOrNull { it.wire == raw }
    }
}
