// Part of the AppLovin MAX stand-in, not of AppLovin's API: a load answers at once with an ad for
// its unit, or with what a test's own call queued here for the next load.
package com.applovin.mediation

object MaxTestLoads {
    private class StandInAd(
        override val adUnitId: String,
        override val format: MaxAdFormat,
        override val revenue: Double
    ) : MaxAd {
        override val networkName = "stand-in"
        override val networkPlacement = adUnitId
        override val revenuePrecision = "exact"
        override val dspName: String? = null
        override val dspId: String? = null
    }

    private val answers = ArrayDeque<Any>()

    /** The next load gives an ad with this revenue. */
    fun answerNextLoadWithRevenue(revenue: Double) {
        answers.addLast(revenue)
    }

    /** The next load fails with this error code. */
    fun failNextLoad(errorCode: Int) {
        answers.addLast(MaxError(errorCode, "No fill"))
    }

    fun clear() = answers.clear()

    /** The loaded ad, or the error of a failed load. */
    internal fun load(adUnitId: String, format: MaxAdFormat): Any =
        when (val answer = answers.removeFirstOrNull()) {
            is MaxError -> answer
            is Double -> StandInAd(adUnitId, format, answer)
            else -> StandInAd(adUnitId, format, 0.0)
        }
}
