package com.calvodex.ads.fw.common.util;

import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserAdapter;

/**
 * Stand-in for the host framework's object factory: the response builder and the user adapter.
 */
public class ObjectFactory {
    private static final ObjectFactory INSTANCE = new ObjectFactory();

    public static ObjectFactory getInstance() {
        return INSTANCE;
    }

    public ResponseBuilder getResponseBuilderImpl() {
        return new ResponseBuilder();
    }

    public UserAdapter getUserAdapter() {
        return new UserAdapter();
    }
}
