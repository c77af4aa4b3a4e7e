/*
 * Declares the HTTP endpoints as a Retrofit interface. FmFundRequest.createApi turns it into a
 * client bound to a base URL, and FmFundRequest.enqueue runs each returned Call asynchronously.
 * Methods with a @Url parameter call the given address instead of a path under the base URL. The
 * "{module}" routes put one path segment in front of a fixed service path.
 */
package com.talsaza.femas.common.api;

import com.talsaza.femas.common.bean.FmAD;
import com.talsaza.femas.common.bean.FmCapResponse;
import com.talsaza.femas.common.bean.FmCertificateData;
import com.talsaza.femas.common.bean.FmContentData;
import com.talsaza.femas.common.bean.FmHotUpdateResponse;
import com.talsaza.femas.common.bean.LinkConfig;
import com.talsaza.femas.common.bean.UploadBean;

import java.util.HashMap;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

public interface BusinessApi {

    @Streaming
    @GET
    Call<ResponseBody> download(@Url String url);

    @POST
    Call<UploadBean.Response> upload(@Url String url, @Body RequestBody body);

    @POST
    Call<UploadBean.SimpleResponse> simpleUpload(@Url String url, @Body RequestBody body);

    @GET
    Call<HashMap<String, Object>> getData(@Url String url);

    /**
     * encoded = true keeps the slashes in a path such as "a/b/c" instead of escaping them. The map
     * entries are sent as form fields.
     */
    @FormUrlEncoded
    @POST("{path}")
    Call<HashMap<String, Object>> postData(
            @Path(value = "path", encoded = true) String path,
            @FieldMap HashMap<String, Object> map);

    /**
     * This is the same service path as the overload below, with the module fixed to "department".
     */
    @POST("department/service/key/advertisementService/getAll")
    Call<FmAD> getAllAdvertisement();

    @POST("{module}/service/key/advertisementService/getAll")
    Call<FmAD> getAllAdvertisement(@Path("module") String module);

    @FormUrlEncoded
    @POST("{module}/service/key/sslCertificateManagerService/getCertificate")
    Call<FmCertificateData> getSSLCertificate(@Path("module") String module,
                                                  @Field("version") int version);

    @GET
    Call<LinkConfig> getLinkConfig(@Url String url);

    @POST("{module}/service/key/klineSubChartManager/getVersion")
    Call<FmCapResponse> getPosterUpdateLibVersion(@Path("module") String module);

    @FormUrlEncoded
    @POST("{module}/service/key/contentSystemService/getContentData")
    Call<FmContentData> getContentData(@Path("module") String module,
                                           @Field("id") String contentId);

    @POST("{module}/service/key/eventService/getEventPics")
    Call<FmAD> getEventPics(@Path("module") String module);
    @POST("{module}/service/key/versionManagerService/get")
    Call<FmHotUpdateResponse> getHotUpdateLibVersion(@Path("module") String module);
}
