package com.gartenex.kryptos

object KryptosVariable {
    @JvmField
    val KryptosVersionCode = "9458b454553ed0748b8ac398326dca106b330657"
    @JvmField
    val KryptosLabel = "KRYPTOS"
    @JvmField
    val KryptosExtension = "kryp"

    @JvmField
    val BASE_URL = "http://api.service.example"
    val sampleIV = "Bar12345Bar12345".toByteArray(charset("UTF-8"))
}
