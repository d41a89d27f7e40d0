// Stand-in for the runtime-permission library's result (PermissionResult): handed to each callback,
// it can ask again.
package c.c.a.a;

public class c_2 {
    private final d_2 request;

    c_2(d_2 request) {
        this.request = request;
    }

    /** Asks for the same permissions again. */
    public void a() {
        request.a();
    }
}
