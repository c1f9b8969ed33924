/*
 * Retrofit declaration of the version-check GET, which sends the installed version code as the
 * verCode query parameter.
 */
package cn.lorvezo.mydoctor.updater;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NetAppInfoApi {

    @GET( value = "app/version-check")
    Call<UpdateResult> checkAppVersion(
            @Query(value = "verCode") int verCode);

}
