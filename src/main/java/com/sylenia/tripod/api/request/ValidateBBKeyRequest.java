package com.sylenia.tripod.api.request;

import com.sylenia.common.api.data.AbstractDataRequest;

/**
 * Key check request; requestData holds the BBValidity to send.
 */
public class ValidateBBKeyRequest extends AbstractDataRequest {
}
