/*
 * Declares the app's calls to a single server address. Every method posts to ".", which Retrofit
 * resolves to the base URL itself, so the request body alone tells the server what to do. Form
 * calls send either one JSON string in the Request field or a field map. Multipart calls send text
 * parts plus a file part. Each call returns an RxJava Observable of the response.
 */
package `in`.fendelix.util.network

import `in`.fendelix.pojo.BasePojo
import `in`.fendelix.pojo.CompanyDetailPojo
import `in`.fendelix.pojo.DocUploadStatusPojo
import io.reactivex.Observable
import java.util.HashMap
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface RequestInterface {

    /**
     * Returns the raw body for the caller to parse. getCompanyLogo sends the same Request field
     * but has Gson map the reply to CompanyDetailPojo.
     */
    @FormUrlEncoded
    @POST(".")
    fun performServerRequests(@Field("Request") json: String): Observable<ResponseBody>

    @FormUrlEncoded
    @POST(".")
    fun getCompanyLogo(@Field("Request") json: String): Observable<CompanyDetailPojo>

    /**
     * Each map entry is sent as its own form field.
     */
    @FormUrlEncoded
    @POST(".")
    fun performServerRequest(@FieldMap fields: HashMap<String, String>): Observable<ResponseBody>

    /**
     * The unnamed file part must be a MultipartBody.Part, which carries its own part name and
     * filename. It may be null, and then the request carries only the JSON part.
     */
    @Multipart
    @POST(".")
    fun createFranchise(@Part("Request") json: RequestBody, @Part file: MultipartBody.Part?): Observable<BasePojo>

    /**
     * Unlike createFranchise, the file part here is not nullable.
     */
    @Multipart
    @POST(".")
    fun editProfile(@Part("method") method: RequestBody, @Part("memberid") memid: RequestBody,
                    @Part("FirstName") firstName: RequestBody,
                    @Part("LastName") lastName: RequestBody,
                    @Part("CountryName") countryName: RequestBody,
                    @Part("StateName") stateName: RequestBody,
                    @Part("CityName") cityName: RequestBody,
                    @Part("address") address: RequestBody,
                    @Part("type") type: RequestBody,
                    @Part file: MultipartBody.Part): Observable<BasePojo>

    @Multipart
    @POST(".")
    fun updateKyc(@Part("method") method: RequestBody,
                  @Part("member_id") memid: RequestBody,
                  @Part("docType") docType: RequestBody,
                  @Part("gstno") gstno: RequestBody,
                  @Part file: MultipartBody.Part): Observable<BasePojo>

    /**
     * Same shape as createFranchise, but the reply is read as DocUploadStatusPojo.
     */
    @Multipart
    @POST(".")
    fun uploadDoc(@Part("Request") json: RequestBody, @Part file: MultipartBody.Part?): Observable<DocUploadStatusPojo>

}
