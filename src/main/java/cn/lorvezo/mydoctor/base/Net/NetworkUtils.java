/*
 * Turns network failures into toasts and adds debug logging to OkHttp builders. Each tips method
 * shows one string resource through the shared toast. handleHttpError picks a tip by status range,
 * and handleError picks one by connectivity and exception type. The client builders call
 * addLoggingInterceptor before adding their own header interceptors.
 */
package cn.lorvezo.mydoctor.base.Net;

import android.content.Context;
import android.util.Log;

import cn.lorvezo.mydoctor.base.R;
import cn.lorvezo.mydoctor.base.config.BaseConfig;
import cn.lorvezo.mydoctor.common.widgets.LorvezoToast;

import com.google.gson.JsonParseException;

import java.text.ParseException;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;

public class NetworkUtils {


    public static void showNoNetworkTips(Context context){
        LorvezoToast.getInstance(context).showText(R.string.no_network_tips);
    }

    public static void showServerErrorTips(Context context){
        LorvezoToast.getInstance(context).showText(R.string.server_error_tips);
    }

    public static void showApiInvalidTips(Context context){
        LorvezoToast.getInstance(context).showText(R.string.api_invalid_error_tips);
    }

    /**
     * 处理Http Response 错误
     * */
    public static void handleHttpError(int httpStatus,Context context){
        // Only 4xx and 5xx get a tip: 404 shows the API-invalid text, 503 the server-error text,
        // and 302 or 600 show nothing.
        if(400 <= httpStatus && httpStatus < 500){
            showApiInvalidTips(context);
        }else if(500 <= httpStatus && httpStatus < 600){
            showServerErrorTips(context);
        }
    }


    /**
     * 处理网络错误
     * */
    public static void handleError(Context context,Throwable e){
        if (BaseConfig.getProvider().isDebug()) {
            Log.d("NetworkUtils", "handleError e :" + e.toString());
        }

        Throwable cause = e;

        // Walks the cause chain but keeps the link just above the root. For A caused by B caused
        // by C, cause ends as B. With no cause it stays the original exception.
        while(e != null && e.getCause() != null){
            cause = e;
            e = e.getCause();
        }

        // Connectivity is checked first, so having no network outranks any exception type; a null
        // throwable falls through to the API-invalid tip.
        if(!NetUtil.isNetworkAvailable(context)){
            showNoNetworkTips(context);
        }else if(cause instanceof RuntimeException
                || cause instanceof JsonParseException
                || cause instanceof JSONException
                || cause instanceof ParseException){
            showServerErrorTips(context);
        }else{
            showApiInvalidTips(context);
        }
    }


    /**
     * 添加拦截器
     *
     * */
    public static void addLoggingInterceptor(OkHttpClient.Builder builder){

        //logging
        if (BaseConfig.getProvider().isDebug()) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            // BODY level logs request and response headers and bodies, and is added only in debug
            // builds.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(loggingInterceptor);
        }
    }
}
