/*
 * Builds one shared Retrofit client for a remote HTTP service on the first call and returns that
 * same instance afterwards. getClient pins the service host's certificates and adds an interceptor
 * that can redirect each request to a different scheme, host and port. It then binds the GetCatAPI
 * interface to Gson conversion and a download adapter. Callers get the interface through getClient
 * and call its methods to authenticate, fetch work sheets and instrument details, post scan
 * counts, and request and stream certificate files.
 */
package com.calsator.catapp.catapi;

import com.calsator.catapp.datamodel.AsuntosInstrumentos;
import com.calsator.catapp.datamodel.CertificateURL;
import com.calsator.catapp.datamodel.CustomersId;
import com.calsator.catapp.datamodel.HojasDeTrabajo;
import com.github.samizerouta.retrofit2.adapter.download.Download;
import com.github.samizerouta.retrofit2.adapter.download.DownloadCallAdapterFactory;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class CatAPI {

    /**
     * Cached client, which stays null until the first getClient call builds it.
     */
    private static GetCatAPI getCatAPI = null;

    public static GetCatAPI getClient() {

        if (getCatAPI == null) {

            // Four pins are registered for the one host, and a TLS connection to that host goes
            // ahead when its certificate chain matches any of them.
            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("api.service.example","sha256/kfax9rKxQvEzELmMIQTI9dpqu5vpH/+2obAKHsRPNug=")
                    .add("api.service.example","sha256/8Rw90Ej3Ttt8RRkrg+WYDS9n7IS03bk5bjP/UXPtaY8=")
                    .add("api.service.example","sha256/grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=")
                    .add("api.service.example","sha256/Ko8tivDrEjiY90yGasP6ZpBU4jwXvHqVvQI0GS3GNdA=")
                    .build();


            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request original = chain.request();
                            Request.Builder request = original.newBuilder().method(original.method(), original.body());
                            // The property catapp.server (e.g. http://127.0.0.1:8080) points every call at another server
                            HttpUrl server = HttpUrl.parse(System.getProperty("catapp.server", ""));
                            if (server != null) {
                                request.url(original.url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build());
                            }
                            return chain.proceed(request.build());
                        }
                    })
                    .certificatePinner(certificatePinner)
                    .build();

            // Every annotated path starts with a slash, so it resolves from the root of this base
            // URL. The download adapter factory is what lets getCertificatePDF return
            // Download.Builder.
            getCatAPI = new Retrofit.Builder()
                    .baseUrl(API_URL_SECURE)
                    .addCallAdapterFactory(DownloadCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(GetCatAPI.class);
        }

        return getCatAPI;
    }

    private static final String API_URL_SECURE = "https://api.service.example";

    public interface GetCatAPI {

        /**
         * Credentials are sent as the query parameters param[usuario] and param[pw], and the
         * caller supplies both path segments.
         */
        @GET("/velneoapi/vERP_2_dat_dat/v1/{query}/{login}")
        Call<CustomersId>
        authenticateUser(@Path(value = "query") String query, @Path(value = "login") String login, @Query(value = "param[usuario]")String username, @Query(value = "param[pw]")String password, @Query(value = "api_key")String apiKey);

        @GET("/velneoapi/vERP_2_dat_dat/v1/{query}/{hojas_de_trabajo}")
        Call<HojasDeTrabajo>
        getHojaDeTrabajoQueryApp(@Path(value = "query") String query, @Path(value = "hojas_de_trabajo") String hojasDeTrabajo, @Query(value = "param[cliente]") String clientID, @Query(value = "param[fecha1]") String fecha1, @Query(value = "param[fecha2]") String fecha2, @Query(value = "api_key") String apiKey );

        /**
         * The four values are sent as a form-encoded body, and the JSON reply is converted into
         * CertificateURL.
         */
        @POST("/getCertificate.php")
        @FormUrlEncoded
        Call<CertificateURL>
        getURL(@Field("key") String key, @Field("path") String path, @Field("issue") String issue, @Field("file") String file);

        /**
         * The full URL passed in replaces the base URL, and streaming keeps the PDF body from
         * being read into memory all at once.
         */
        @Streaming
        @GET
        Download.Builder
        getCertificatePDF(@Url String url);

        @GET("/velneoapi/vERP_2_dat_dat/v1/{query}/{asuntos}")
        Call<AsuntosInstrumentos>
        getInstrumentDetail(@Path(value = "query") String query, @Path(value = "asuntos") String asuntos, @Query(value = "param[instrumento]") int instrumentID, @Query(value = "api_key") String apiKey);

        /**
         * Gson serializes the JsonObject as the request body, and the uid fills the second path
         * segment.
         */
        @Headers({"Content-Type: application/json"})
        @POST("/velneoapi/vERP_2_dat_dat/v1/{asuntos_instrumentos}/{uid}")
        Call<AsuntosInstrumentos>
        setScanCount(@Path(value = "asuntos_instrumentos") String asuntosInstrumentos, @Body JsonObject jsonObject, @Path(value = "uid")String uid, @Query(value= "api_key") String apiKey);

    }
}
