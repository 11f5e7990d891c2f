/*
 * Passes each value given to d into the transform function and drops the function's result.
 */
package app.events

import h.a.f.c_2

class ResultConsumer(val transform: (Any?) -> Any?): c_2 {
    override fun d(it: Any?){
        transform(it)
    }
}
