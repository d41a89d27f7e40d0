// Stand-in for the runtime-permission library's AcceptedCallback: called when the permissions are accepted.
package c.c.a.a.e;

public interface a {
    void a(c.c.a.a.c_2 result);
}
