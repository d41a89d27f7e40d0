// Stand-in for the runtime-permission library's DeniedCallback: called when the permissions are denied.
package c.c.a.a.e;

public interface b_2 {
    void a(c.c.a.a.c_2 result);
}
