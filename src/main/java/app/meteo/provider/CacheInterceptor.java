package app.meteo.provider;

import e.D;
import e.J;
import e.M;
import e.h_2;
import java.io.IOException;

/**
 * Rebuilds each request with the stored h_2 passed to its builder, then continues the chain with
 * the rebuilt request.
 */
public final class CacheInterceptor implements D {
    public h_2 cache;
    public CacheInterceptor(h_2 cache) {
        this.cache = cache;
    }
    @Override
    public M a(D.a_2 chain) throws IOException {
        J.a_2 builder = ((e.a.c.g_2) chain).f.c();
        builder.a(cache);
        return ((e.a.c.g_2) chain).a(builder.a(), ((e.a.c.g_2) chain).b, ((e.a.c.g_2) chain).c_4, ((e.a.c.g_2) chain).d);
    }
}
