/*
 * Immutable pair of an integer status and a who string.
 */
package app.phonedb

data class BwAnswer(val status: Int,
                    val who: String){

}
