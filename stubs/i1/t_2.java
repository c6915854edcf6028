// Stand-in for media3-transformer's default decoder factory (i1.t_2). A remux decodes nothing, so it only has
// to exist for the asset loader factory.
package i1;

import android.content.Context;

public final class t_2 {
    private t_2() {}

    public static final class b_2 {
        public b_2(Context context) {}

        public t_2 i() {
            return new t_2();
        }
    }
}
