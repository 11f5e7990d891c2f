/*
 * One saved phone entry: number, integer type, name and optional comment.
 */
package app.phonedb

data class BwItemClass(val phone: String,
                       val type: Int,
                       var name: String,
                       val comment: String? = null) {

}
