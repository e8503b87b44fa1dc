package com.sylenia.tripod.api.builder;

import com.google.gson.Gson;
import com.sylenia.common.api.data.DataRequestDelegate;
import com.sylenia.common.api.data.DataResult;
import com.sylenia.tripod.log.BLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Sends a request body as JSON and reads the JSON answer.
 */
public abstract class TripodBaseBuilder implements DataRequestDelegate {

    private final static String TAG = TripodBaseBuilder.class.getSimpleName();

    /**
     * POSTs body as JSON to url. The entity of the result stays null on any error or when the
     * server answers with a status other than 2xx.
     */
    protected <T> DataResult<T> post(String url, Object body, Class<T> resultClass) {
        DataResult<T> result = new DataResult<T>();
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new StringEntity(new Gson().toJson(body), ContentType.APPLICATION_JSON));
            HttpResponse response = httpClient.execute(httpPost);

            int status = response.getStatusLine().getStatusCode();
            String answer = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status >= 200 && status < 300) {
                result.entity = new Gson().fromJson(answer, resultClass);
            } else {
                BLog.e(TAG, "post() :: " + url + " answered " + status + " :: " + answer);
            }
        } catch (Exception e) {
            BLog.e(TAG, "post() :: " + e.toString());
        }
        return result;
    }
}
