/*
 * Sets the User-Agent header of each outgoing OkHttp request from the app's package name, its
 * version name, the Android release and the SDK level, then hands the request on down the chain.
 */
package app.meteo.provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Locale;

public final class UserAgentInterceptor implements Interceptor {

    public Context context;
    public UserAgentInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        Context context = this.context;
        String packageName = context.getPackageName();
        // If the package manager cannot find this package, the version stays "undefined" and the
        // request still goes out.
        String version = "undefined";

        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {}

        // header() replaces any User-Agent already set. Formatting with the default locale can
        // print the SDK number in that locale's digits.
        requestBuilder.header("User-Agent",
                String.format(Locale.getDefault(),"%s/%s (Android %s; SDK %d) %s",
                        packageName, version, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, "okhttp/3.11.0"));

        Request request = requestBuilder.build();

        // passes the request on to the next interceptor
        return chain.proceed(request);
    }
}
