/*
 * Holds every argument of radioTunerScreenContent so that the call can be run later as a
 * two-argument function. The filter, texts, lists, callbacks and flags are fixed at construction.
 * Only the composer and changed values vary from one invocation to the next. The four Int flag
 * fields are passed on unchanged after the callbacks.
 */
package family.tv

import androidx.compose.runtime.Composer

/**
 * The constructor order matches radioTunerScreenContent's parameter order, so the fields must stay
 * in the same positions whenever either one changes.
 */
class RadioTunerScreenContentLambda(
    private val filter: RadioFilter,
    private val firstText: String,
    private val firstList: List<*>,
    private val secondList: List<*>,
    private val station: RadioStation,
    private val itemSet: Set<*>,
    private val firstFlag: Boolean,
    private val secondText: String,
    private val thirdText: String,
    private val secondFlag: Boolean,
    private val firstCallback: Function1<*, *>,
    private val secondCallback: Function1<*, *>,
    private val firstAction: Function0<*>,
    private val secondAction: Function0<*>,
    private val thirdCallback: Function1<*, *>,
    private val fourthCallback: Function1<*, *>,
    private val fifthCallback: Function1<*, *>,
    private val thirdAction: Function0<*>,
    private val fourthAction: Function0<*>,
    private val thirdFlag: Boolean,
    private val fifthAction: Function0<*>,
    private val fourthText: String,
    private val fifthText: String,
    private val sixthAction: Function0<*>,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val changedFlags2: Int,
    private val defaultFlags: Int,
) : (Any?, Any?) -> Any? {
    /**
     * Casts composer to Composer and changed to Int before the call, so any other argument types
     * throw ClassCastException. The result is whatever radioTunerScreenContent returns.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? =
        radioTunerScreenContent(
            filter,
            firstText,
            firstList,
            secondList,
            station,
            itemSet,
            firstFlag,
            secondText,
            thirdText,
            secondFlag,
            firstCallback,
            secondCallback,
            firstAction,
            secondAction,
            thirdCallback,
            fourthCallback,
            fifthCallback,
            thirdAction,
            fourthAction,
            thirdFlag,
            fifthAction,
            fourthText,
            fifthText,
            sixthAction,
            changedFlags,
            changedFlags1,
            changedFlags2,
            defaultFlags,
            composer as Composer,
            changed as Int,
        )
}
