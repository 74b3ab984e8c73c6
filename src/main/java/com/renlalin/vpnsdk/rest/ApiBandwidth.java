/*
 * Single GET whose path is just the IP, resolved against the base URL and answered with a JSON
 * array of bandwidth entries.
 */
package com.renlalin.vpnsdk.rest;

import com.renlalin.vpnsdk.rest.model.BandwidthResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Retrofit interface of the bandwidth service (base URL set in ApiClient).
 */
public interface ApiBandwidth {
    @GET("{ip}")
    Call<List<BandwidthResponse>> getBandwidth(@Path("ip") String ip);
}
