package app.meteo.provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import e.D;
import e.J;
import e.M;

import java.io.IOException;
import java.util.Locale;

/**
 * Sets a User-Agent header on every request that passes through it.
 */
public final class UserAgentInterceptor implements D {

    public Context context;
    public UserAgentInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public M a(D.a_2 chain) throws IOException {
        // The chain must be an e.a.c.g_2, or the cast throws ClassCastException.
        J.a_2 requestBuilder = ((e.a.c.g_2) chain).f.c();
        Context context = this.context;
        String packageName = context.getPackageName();
        // Kept when the package info lookup fails.
        String version = "undefined";

        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {}

        // Form is package/version (Android release; SDK level), then a fixed okhttp token; the SDK
        // number uses the default locale.
        requestBuilder.a("User-Agent",
                String.format(Locale.getDefault(),"%s/%s (Android %s; SDK %d) %s",
                        packageName, version, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, "okhttp/3.11.0"));

        J request = requestBuilder.a();

        // passes the request on to the next interceptor
        e.a.c.g_2 realChain = (e.a.c.g_2) chain;
        return realChain.a(request, realChain.b, realChain.c_4, realChain.d);
    }
}
