package com.renlalin.vpnsdk.rest;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Factory for the Retrofit service interfaces used by the SDK.
 */
public class ApiClient {
    /**
     * Both values are read when a client is built, so set them before the first getApiInterface()
     * call. BASE_URL must end with "/" for Retrofit to accept it.
     */
    public static String BASE_URL = "";
    public static String API_KEY = "";
    /**
     * Retrofit instances keyed by base URL. The setters swap in a new map rather than clearing it,
     * so only later lookups see the new settings; interfaces already handed out keep their old
     * client.
     */
    private static Map<String, Retrofit> retrofit = new HashMap<>();
    private static Retrofit bandwidth = null;
    private static boolean logging = false;

    /**
     * Enables or disables HTTP body logging for all API clients. Invalidates the already created REST interfaces
     *
     * @param logging True for body logging, false for no logging
     */
    public static void setLogging(boolean logging) {
        ApiClient.logging = logging;
        retrofit = new HashMap<>();
        bandwidth = null;
    }

    /**
     * Sets the currently used API domain.
     * Invalidates the already created REST interfaces
     *
     * @param domainSettings Domain name with TLD
     */
    public static void setApiDomain(String domainSettings) {
        // With limit -1, trailing empty parts are kept, so "example.com" counts 2 and gets the
        // "client-api." prefix. "api.example.com" and "example.com." both count 3 and are used as
        // given.
        int count = 0;
        for (String s : domainSettings.split("\\.", -1)) {
            count++;
        }
        if (count == 2)
            BASE_URL = "https://client-api." + domainSettings + "/";
        else
            BASE_URL = "https://" + domainSettings + "/";
        retrofit = new HashMap<>();
        bandwidth = null;
    }

    /**
     * Creates a retrofit api interface with Gson converter to parse the API
     * results. Instances are cached per base URL.
     *
     * @param baseUrl Base URL of the API
     * @return ApiInterface Retrofit implementation of the REST interface
     */
    public static ApiInterface getApiInterface(String baseUrl) {
        if (!retrofit.containsKey(baseUrl)) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            if (logging) {
                interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            } else {
                interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            }
            Log.d("APICLIENT", baseUrl);
            // The logging interceptor is added first, so it wraps EscapeInterceptor and logs the
            // already-unescaped body. The connect timeout is 20 s, but reads give up after 5 s.
            OkHttpClient httpClient = CustomTrust.builder().addInterceptor(interceptor).addInterceptor(new EscapeInterceptor()).connectTimeout(20, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();

            Retrofit restAdapter = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).client(httpClient).build();
            retrofit.put(baseUrl, restAdapter);
        }

        // The Retrofit instance is cached, but a new interface proxy is created on every call.
        return retrofit.get(baseUrl).create(ApiInterface.class);
    }

    /**
     * Returns the retrofit API interface for api related functions for this SDK.
     *
     * @return Retrofit API interface
     */
    public static ApiInterface getApiInterface() {
        return ApiClient.getApiInterface(BASE_URL);
    }

    /**
     * Returns the retrofit rest interface for the bandwidth endpoint.
     *
     * @return ApiBandwidth Retrofit bandwidth interface
     */
    public static ApiBandwidth getBandwidthInterface() {
        if (bandwidth == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            if (logging) {
                interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            } else {
                interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            }
            OkHttpClient httpClient = CustomTrust.builder().addInterceptor(interceptor).connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();

            // This fixed base URL ignores setApiDomain(). There is no EscapeInterceptor here, so
            // bodies reach Gson unchanged.
            bandwidth = new Retrofit.Builder().baseUrl("https://frost.example/YOUR_BANDWIDTH_TOKEN/bw/ip/").addConverterFactory(GsonConverterFactory.create()).client(httpClient).build();
        }

        return bandwidth.create(ApiBandwidth.class);
    }


    /**
     * Escape Interceptor to convert a special type of string containing escaped characters to use it with Gson Converter
     */
    final static class EscapeInterceptor implements Interceptor {

        public String unescapeJavaString(String st) {

            StringBuilder sb = new StringBuilder(st.length());

            for (int i = 0; i < st.length(); i++) {
                char ch = st.charAt(i);
                if (ch == '\\') {
                    // A backslash at the very end is read as an escaped backslash, so one
                    // backslash is emitted.
                    char nextChar = (i == st.length() - 1) ? '\\' : st
                            .charAt(i + 1);
                    // Octal escape?
                    if (nextChar >= '0' && nextChar <= '7') {
                        String code = "" + nextChar;
                        i++;
                        // Each further digit is taken only while it exists and is 0-7. "\12" stops
                        // after two digits and yields '\n' (10); "\777" is 511, which still fits a
                        // char.
                        if ((i < st.length() - 1) && st.charAt(i + 1) >= '0'
                                && st.charAt(i + 1) <= '7') {
                            code += st.charAt(i + 1);
                            i++;
                            if ((i < st.length() - 1) && st.charAt(i + 1) >= '0'
                                    && st.charAt(i + 1) <= '7') {
                                code += st.charAt(i + 1);
                                i++;
                            }
                        }
                        sb.append((char) Integer.parseInt(code, 8));
                        continue;
                    }
                    switch (nextChar) {
                        case '\\':
                            ch = '\\';
                            break;
                        case 'b':
                            ch = '\b';
                            break;
                        case 'f':
                            ch = '\f';
                            break;
                        case 'n':
                            ch = '\n';
                            break;
                        case 'r':
                            ch = '\r';
                            break;
                        case 't':
                            ch = '\t';
                            break;
                        case '\"':
                            ch = '\"';
                            break;
                        case '\'':
                            ch = '\'';
                            break;
                        case '/':
                            ch = '/';
                            break;
                        // Hex Unicode: u????
                        case 'u':
                            // Four hex digits are needed after 'u'. If fewer remain, only 'u' is
                            // emitted and the backslash is dropped. Non-hex digits make parseInt
                            // throw NumberFormatException.
                            if (i >= st.length() - 5) {
                                ch = 'u';
                                break;
                            }
                            int code = Integer.parseInt(
                                    "" + st.charAt(i + 2) + st.charAt(i + 3)
                                            + st.charAt(i + 4) + st.charAt(i + 5), 16);
                            sb.append(Character.toChars(code));
                            // Together with the loop's i++ this moves past 6 characters:
                            // backslash, 'u' and four digits.
                            i += 5;
                            continue;
                    }
                    i++;
                }
                sb.append(ch);
            }
            return sb.toString();
        }

        /**
         * Unescapes a quoted string and removes the surrounding quotes
         */
        String transformInputStream(String inputStream) {
            if (inputStream == null)
                return null;
            // Only a body that is one quoted string is unescaped; object and array bodies pass
            // through untouched. Unescaping runs before the quotes are cut, e.g. "{\"a\":1}" in
            // quotes becomes {"a":1}.
            if (inputStream.startsWith("\"") && inputStream.endsWith("\"")) {
                String unescape = unescapeJavaString(inputStream);
                inputStream = unescape.substring(1,unescape.length()-1);
            }
            return inputStream;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            okhttp3.Request originalRequest = chain.request();

            okhttp3.Response originalResponse = chain.proceed(originalRequest);
            ResponseBody body = originalResponse.body();
            // string() reads the whole body into memory and closes it, so a new body must be
            // built. This also applies to @Streaming calls.
            String content = body.string();
            String stringResponse = transformInputStream(content);
            // The length below must be the byte count, not the char count, because multi-byte
            // characters differ.
            byte[] bytes = stringResponse.getBytes();
            Buffer bufferBody = new Buffer().write(bytes);
            // The original content type is kept, so Gson still sees the same media type.
            return originalResponse.newBuilder().body(ResponseBody.create(body.contentType(), bytes.length, bufferBody)).build();
        }

    }
}
