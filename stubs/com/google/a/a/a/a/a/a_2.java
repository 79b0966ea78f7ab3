// Stands in for the desugaring runtime's stack-trace printer (shrunk name a in
// com.google.a.a.a.a.a, renamed a_2 here), which no registry serves: b(Throwable) prints the stack
// trace.
package com.google.a.a.a.a.a;

public final class a_2 {
    private a_2() {
    }

    public static void b(Throwable throwable) {
        throwable.printStackTrace();
    }
}
