package c.c.a.a.f

import c.c.a.a.d_2

class a(runtimePermission: d_2) {

    // a() is called on the wrapped object as soon as this wrapper is built
    private val a = runtimePermission.apply { a() }

    /**
     * Returns the object passed to the constructor, on which a() has already run.
     */
    fun a(): d_2 = a
}
