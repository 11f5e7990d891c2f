// Stand-in for an obfuscated library interface that can't be identified; CallbackHolder
// implements its nested type b, which declares nothing that the project calls.
package e.q.u

interface c_2 {
    interface b
}
