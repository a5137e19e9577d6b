package com.zenranor.blehunter.rxApi;

import com.zenranor.blehunter.rxApi.model.ApiError;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Answer of an enqueued server call: onSuccess with the reply text, or onFailure with the error of
 * an error reply, an HTTP error or a failed connection.
 */
public abstract class ApiCallback implements Callback<String> {

    public abstract void onSuccess(String result);

    public abstract void onFailure(ApiError error);

    /**
     * Whether a refused token signs the user out before onFailure; sign-in calls answer false.
     */
    public boolean shouldHandleError() {
        return true;
    }

    @Override
    public final void onResponse(Call<String> call, Response<String> response) {
        ApiError error = ApiErrorHandler.fromResponse(response);
        if (error == null) {
            onSuccess(response.body());
        } else {
            fail(error);
        }
    }

    @Override
    public final void onFailure(Call<String> call, Throwable t) {
        fail(ApiErrorHandler.fromThrowable(t));
    }

    private void fail(ApiError error) {
        if (shouldHandleError()) {
            ApiErrorHandler.endExpiredSession(error);
        }
        onFailure(error);
    }
}
