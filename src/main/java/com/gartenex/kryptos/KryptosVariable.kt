package com.gartenex.kryptos

object KryptosVariable {
    @JvmField
    val KryptosVersionCode = "9458b454553ed0748b8ac398326dca106b330657"
    @JvmField
    val KryptosLabel = "KRYPTOS"
    @JvmField
    val KryptosExtension = "kryp"

    // Read at each call: the system property "kryptos.api.url" points the app at another API server.
    val BASE_URL: String
        get() = System.getProperty("kryptos.api.url", "http://api.service.example")
    val sampleIV = "Bar12345Bar12345".toByteArray(charset("UTF-8"))
}
