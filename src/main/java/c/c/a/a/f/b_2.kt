package c.c.a.a.f

import c.c.a.a.c_2

/**
 * Adapts a plain function to the c.c.a.a.e.a interface by forwarding each result to it.
 */
internal class b_2(private val a: (c_2) -> Unit) : c.c.a.a.e.a {
    override fun a(result: c_2) =
        a.invoke(result)
}
