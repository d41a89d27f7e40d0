// Stand-in for the runtime-permission library's ForeverDeniedCallback: called when the permissions are forever denied.
package c.c.a.a.e;

public interface c_2 {
    void a(c.c.a.a.c_2 result);
}
