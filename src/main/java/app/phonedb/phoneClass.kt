/*
 * One recent-call row; its mutable fields let callers set the classification before calling
 * updatePhoneRecord.
 */
package app.phonedb

data class phoneClass(var phone: String,
                      val date: String,
                      var company: String,
                      var type: String,
                      var typeData: String,
                      var timestamp: String? = null) {

}
