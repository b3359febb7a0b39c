package app.meteo.provider;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import java.io.IOException;

/**
 * Rebuilds each request with the stored CacheControl passed to its builder, then continues the
 * chain with the rebuilt request.
 */
public final class CacheInterceptor implements Interceptor {
    public CacheControl cache;
    public CacheInterceptor(CacheControl cache) {
        this.cache = cache;
    }
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        builder.cacheControl(cache);
        return chain.proceed(builder.build());
    }
}
