@file:JvmName("c_2")

package c.c.a.a.f

import c.c.a.a.c_2
import c.c.a.a.d_2

/**
 * Asks for the given permissions and runs acceptedblock once they are accepted.
 */
fun androidx.fragment.app.FragmentActivity.a(
    permissions: Array<String>,
    acceptedblock: (c_2) -> Unit
): a {
    // The permission list and callback are set before wrapping, so the a() call made by the
    // wrapper already sees them.
    return d_2.a(this).apply {
        a(permissions.toList())
        a(b_2(acceptedblock))
    }.let {
        c.c.a.a.f.a(it)
    }
}
