package com.renlalin.vpnsdk.rest;

import com.renlalin.vpnsdk.rest.model.AccountDetailsResponse;
import com.renlalin.vpnsdk.rest.model.AddClientResponse;
import com.renlalin.vpnsdk.rest.model.AddKeyResponse;
import com.renlalin.vpnsdk.rest.model.AddWgKeyResponse;
import com.renlalin.vpnsdk.rest.model.AmapiConfigResponse;
import com.renlalin.vpnsdk.rest.model.CommonResponse;
import com.renlalin.vpnsdk.rest.model.DnsResponse;
import com.renlalin.vpnsdk.rest.model.GetProductsResponse;
import com.renlalin.vpnsdk.rest.model.RefreshTokenResponse;
import com.renlalin.vpnsdk.rest.model.ServerInfo;
import com.renlalin.vpnsdk.rest.model.ServerListStatus;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

/**
 * Retrofit 2 REST API interface for android VPN client management including
 * authentication and server lists.
 */
public interface ApiInterface {

    @FormUrlEncoded
    @POST("api/public/mobilelogin")
    Call<AccountDetailsResponse> getMobileAccountDetails(@Field("email") String email, @Field("country") String country);

    /**
     * Returns account details.
     *
     * @param email    Account e-mail
     * @param password Password
     * @return Call&lt;AccountDetailsResponse&gt;
     */
    @FormUrlEncoded
    @POST("api/public/packages")
    Call<AccountDetailsResponse> getAccountDetails(@Field("email") String email, @Field("password") String password);


    /**
     * Returns account details.
     *
     * @param authorization Authorization header value
     * @return Call&lt;AccountDetailsResponse&gt;
     */
    @POST("api/public/packages")
    Call<AccountDetailsResponse> getAccountDetails(@Header("Authorization") String authorization);

    /**
     * Get the list of all servers
     *
     * @return Call&lt;List&lt;ServerInfo&gt;&gt; List of locations, returns
     * ServerInfo[] JSON array
     */
    @POST("api/serverlist/")
    Call<List<ServerInfo>> getServerList();

    /**
     * Get the list of all non-premium servers.
     *
     * @return Call&lt;List&lt;ServerInfo&gt;&gt; List of locations, returns
     * ServerInfo[] JSON array
     */
    @POST("api/non-premium-serverlist/")
    Call<List<ServerInfo>> getNPServerList();

    /**
     * Returns a TLS key for the given server
     *
     * @param serverIp IP address of the server
     * @return Call&lt;ResponseBody&gt; The ResponseBody object containing the
     * file stream
     */
    @GET("api/public/tlscrypt/{SERVER_IP}")
    @Streaming
    Call<ResponseBody> getTLSCert(@Path("SERVER_IP") String serverIp);

    /**
     * Gets the OpenVPN temporary configuration template containing placeholders
     *
     * @return Call&lt;ResponseBody&gt; The ResponseBody object containing the
     * template file stream
     */
    @GET("config/openvpn-android-sdk.tpl")
    @Streaming
    Call<ResponseBody> getTempConfiguration();

    /**
     * Gets the Wireguard temporary configuration template containing
     * placeholders
     *
     * @return Call&lt;ResponseBody&gt; The ResponseBody object containing the
     * template file stream
     */
    @GET("config/wg.tpl")
    @Streaming
    Call<ResponseBody> getWgConfiguration();

    /**
     * Gets the DNS configuration
     *
     * @return Call&lt;DnsResponse&gt;
     */
    @GET("config/dns.json")
    Call<DnsResponse> getDnsConfiguration();

    /**
     * Get AMAPI configuration
     *
     * @return AmapiConfigResponse Object
     */
    @GET("api/public/installer")
    Call<AmapiConfigResponse> getConfig();

    /**
     * Get timestamp of the server list
     *
     * @return Call&lt;ServerListStatus&gt;
     */
    @GET("api/public/timestamp-ip")
    Call<ServerListStatus> getServerListStatus();

    /**
     * Generates a new token and returns it.
     *
     * @param fields        contains all necessary data
     * @param authorization Authorization header value
     * @return Call&lt;RefreshTokenResponse&gt;
     */
    @FormUrlEncoded
    @POST("api/public/token_refresh")
    Call<RefreshTokenResponse> refreshToken(@FieldMap HashMap<String, String> fields, @Header("Authorization") String authorization);

    @POST("api/amapi/NewProduct")
    @FormUrlEncoded
    /**
     * Returns common response
     *
     * @param fields contains all necessary data
     * @return Call&lt;CommonResponse&gt;
     */
    Call<CommonResponse> newProduct(@FieldMap HashMap<String, Object> fields);

    /**
     * The same HashMap may be reused between calls. Retrofit encodes it when the request is
     * created, so later changes do not affect a call already built.
     */
    @POST("api/amapi/GetProducts")
    @FormUrlEncoded
    /**
     * Returns the products
     *
     * @param fields contains all necessary data
     * @return Call&lt;GetProductsResponse&gt;
     */
    Call<GetProductsResponse> getProducts(@FieldMap HashMap<String, Object> fields);

    /**
     * Adds a client
     *
     * @param fields contains all necessary data
     * @return Call&lt;AddClientResponse&gt;
     */

    @POST("api/amapi/AddClient")
    @FormUrlEncoded
    Call<AddClientResponse> addClient(@FieldMap HashMap<String, Object> fields);

    /**
     * Returns common response
     *
     * @param fields contains all necessary data
     * @return Call&lt;CommonResponse&gt;
     */

    @POST("api/amapi/CloseClient")
    @FormUrlEncoded
    Call<CommonResponse> closeClient(@FieldMap HashMap<String, Object> fields);

    /**
     * Returns the SS2 key response field
     *
     * @param email    Username of the user
     * @param password Password of the user account
     * @param deviceid Device id
     * @return Call&lt;AddKeyResponse&gt;
     */
    @POST("api/public/addSS2key")
    @FormUrlEncoded
    Call<AddKeyResponse> getSS2Key(@Field("email") String email, @Field("password") String password, @Field("deviceid") String deviceid);

    /**
     * Returns the SS2 key response field
     *
     * @param authorization Authorization header value
     * @param deviceid     Device id
     * @return Call&lt;AddKeyResponse&gt;
     */
    @POST("api/public/addSS2key")
    @FormUrlEncoded
    Call<AddKeyResponse> getSS2Key(@Header("Authorization") String authorization, @Field("deviceid") String deviceid);

    /**
     * Returns the WireGuard key response
     *
     * @param authorization Authorization header value
     * @param deviceid     Device id
     * @return Call&lt;AddWgKeyResponse&gt;
     */
    @POST("api/public/addWGkey")
    @FormUrlEncoded
    Call<AddWgKeyResponse> getWgKey(@Header("Authorization") String authorization, @Field("deviceid") String deviceid);

    /**
     * Returns the WireGuard key response
     *
     * @param email    Username of the user
     * @param password Password of the user account
     * @param deviceid Device id
     * @return Call&lt;AddWgKeyResponse&gt;
     */
    @POST("api/public/addWGkey")
    @FormUrlEncoded
    Call<AddWgKeyResponse> getWgKey(@Field("email") String email, @Field("password") String password, @Field("deviceid") String deviceid);

    /**
     * Upgrade product
     *
     * @param fields contains all necessary data
     * @return Returns common response
     */

    @FormUrlEncoded
    @POST("api/amapi/UpgradeProduct")
    Call<CommonResponse> upgradeProduct(@FieldMap HashMap<String, Object> fields);

    /**
     * Posts a log
     *
     * @param fields contains all necessary data
     * @return Call&lt;ResponseBody&gt;
     */

    @FormUrlEncoded
    @POST("api/public/save_log")
    Call<ResponseBody> postLog(@FieldMap HashMap<String, Object> fields);
}
