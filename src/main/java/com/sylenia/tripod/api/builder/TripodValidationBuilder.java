package com.sylenia.tripod.api.builder;

import com.sylenia.common.api.data.AbstractDataRequest;
import com.sylenia.common.api.data.DataResult;
import com.sylenia.tripod.api.result.BackboneValidResult;

/**
 * Sends the app key (a BBValidity in requestData) to the API for checking. A refused key gives a
 * result without entity.
 */
public class TripodValidationBuilder extends TripodBaseBuilder {

    public enum TripodRequestType {
        VALIDATE_TRIPOD_API_KEY
    }

    @Override
    public DataResult<?> execute(AbstractDataRequest request) {
        DataResult<BackboneValidResult> result = post(TripodUrlBuilder.getValidateKeyUrl(),
                request.requestData, BackboneValidResult.class);
        if (result.entity != null && !result.entity.valid) {
            result.entity = null;
        }
        return result;
    }
}
