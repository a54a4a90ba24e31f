/*
 * Lazily builds one Retrofit client for the app's HTTP API and declares its endpoints: the feed
 * page, post upload, like and complain actions, and push-token registration. Every request passes
 * through an OkHttp interceptor that adds app-specific headers. Gson reads and writes only fields
 * annotated @Expose and parses dates with DATE_FORMAT. uniqueKey gives a fresh random UUID string
 * on each call.
 */
package com.dalsalin.justsnap.api;

import com.dalsalin.justsnap.JustSnap;
import com.dalsalin.justsnap.R;
import com.dalsalin.justsnap.table.JSPost;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public final class JSAPI {
    /**
     * Dates in the JSON must match this SimpleDateFormat pattern, with milliseconds and a numeric
     * zone offset, which Z renders as +hhmm, so a value without them fails to parse.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Built on the first api() call and reused after that, with access guarded by the class lock
     * that synchronized api() takes.
     */
    private static JSAPIService service;

    public interface JSAPIService {
        @GET("feed")
        Call<JSAPIData<JSPost>> feed(@Query("page") Integer page);

        @POST("posts")
        Call<JSPost> createPost(@Body RequestBody image, @Query("uniqueKey") String uniqueKey);

        @FormUrlEncoded
        @POST("posts/{id}/like")
        Call<JSPost> likeAction(@Path("id") Integer postId, @FieldMap HashMap<String, String> params);

        @FormUrlEncoded
        @POST("posts/{id}/complain")
        Call<JSPost> complainAction(@Path("id") Integer postId, @FieldMap HashMap<String, String> params);

        @FormUrlEncoded
        @POST("push-token")
        Call<Void> updatePushToken(@FieldMap HashMap<String, String> params);
    }

    /**
     * Synchronized so that two threads making the first call cannot build two clients;
     * JustSnap.app must be non-null by then, because the base URL is read from its string
     * resources.
     */
    public static synchronized JSAPIService api() {
        if (service == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    // User-Agent and the token are read again on every request rather than once at
                    // build time, so a token set later is sent without rebuilding the client.
                    Request.Builder request = chain.request().newBuilder()
                            .header("User-Agent", JustSnap.app.getUserAgent());
                    String token = JustSnap.app.getToken();
                    // With no token the From header is left off entirely rather than sent empty.
                    if (token != null)
                        request.header("From", token);
                    return chain.proceed(request.build());
                }
            }).build();

            service = new Retrofit.Builder()
                    .baseUrl(JustSnap.app.getString(R.string.api_base_url))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .setDateFormat(DATE_FORMAT)
                            .create()))
                    .build()
                    .create(JSAPIService.class);
        }
        return service;
    }

    public static String uniqueKey() {
        return UUID.randomUUID().toString();
    }
}
