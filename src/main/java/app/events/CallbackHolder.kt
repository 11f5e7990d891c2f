/*
 * Holds a no-argument callback as an implementation of the imported c_2.b type.
 */
package app.events

import e.q.u.c_2

class CallbackHolder( val callback: () -> Unit ): c_2.b {
}
