// Stand-in for Firebase JobDispatcher's Job and its builder (the library cannot be had here), with
// only the builder fields the app sets: b service, d tag, e trigger, f lifetime, g constraints,
// h retry strategy, j recurring.
package com.firebase.jobdispatcher;

public final class l {

    final Class b;
    final String d;
    final u e;
    final boolean j;

    private l(a builder) {
        b = builder.b;
        d = builder.d;
        e = builder.e;
        j = builder.j;
    }

    public static final class a {
        public Class b;
        public String d;
        public u e;
        public int f;
        public int[] g;
        public t h;
        public boolean j;

        public a(g driver) {
        }

        public final l j() {
            return new l(this);
        }
    }
}
