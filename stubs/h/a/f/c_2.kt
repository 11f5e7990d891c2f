// Stand-in for an obfuscated library interface that can't be identified; ResultConsumer
// implements its one member d, which takes each value.
package h.a.f

interface c_2 {
    fun d(it: Any?)
}
