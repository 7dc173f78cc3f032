/*
 * Declares the Retrofit endpoints the app calls, relative to the base URL set in ApiFactory, and
 * each returns a Call whose body Gson maps to BaseReturn. Every POST and PUT sends form-encoded
 * fields, with any fixed fields plus an open FieldMap for the rest. The authenticated calls carry
 * userId and accessToken as request headers.
 */
package com.melmera.opinionapp.api;

import com.melmera.opinionapp.entity.response.BaseReturn;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface OpinionApi {
    /**
     * The username form field is filled from the email argument, and params adds any further
     * fields to the same form body.
     */
    @FormUrlEncoded
    @POST("v1/login")
    Call<BaseReturn> login(@Field("username") String email, @Field("password") String password, @FieldMap Map<String, String> params);

    @GET("v1/initial/data")
    Call<BaseReturn> getInitialData(@Header("userId") int userId, @Header("accessToken") String accessToken);

    @FormUrlEncoded
    @POST("v1/surveys")
    Call<BaseReturn> createSurvey(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("v1/users")
    Call<BaseReturn> createUser(@FieldMap Map<String, String> params);

    /**
     * userId goes in a header and pathUserId fills the path, so callers pass both.
     */
    @FormUrlEncoded
    @PUT("v1/users/{usuarioId}")
    Call<BaseReturn> updateUser(@Header("userId") int userId, @Header("accessToken") String accessToken, @Path("usuarioId") int pathUserId, @FieldMap Map<String, String> params);

    /**
     * Like updateUser, the header userId and the path pathUserId are separate arguments, so both
     * must be supplied.
     */
    @FormUrlEncoded
    @PUT("v1/users/{usuarioId}/new-password")
    Call<BaseReturn> changePassword(@Header("userId") int userId, @Header("accessToken") String accessToken, @Path("usuarioId") int pathUserId, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("v1/users/new-password")
    Call<BaseReturn> resetPassword(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("v1/feedbacks/array")
    Call<BaseReturn> createFeedbacks(@FieldMap Map<String, String> params);

    /**
     * The map takes Object values, so non-string entries such as an int user id are turned into
     * text before they are form-encoded.
     */
    @FormUrlEncoded
    @POST("v1/contact")
    Call<BaseReturn> sendContact(@FieldMap Map<String, Object> params);

}
