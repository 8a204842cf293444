/*
 * Forwards each configuration lookup to CommonMongodbHandlerImpl, which loads the map from MongoDB
 * on first use and returns the shared instance keyed by businessCode. A failed load in the
 * WebService or Hessian getters reaches the caller as an exception, while the other four print it
 * and return the map as it stands.
 */
package com.dranevex.sia.database;

import com.dranevex.sia.pojo.HessianConfig;
import com.dranevex.sia.pojo.SIABusinessConfig;
import com.dranevex.sia.pojo.WebServiceConfig;

import java.util.Map;

public class CommonHandlerImpl {
    public static Map<String, SIABusinessConfig> getSiaConfigMap(){
        return CommonMongodbHandlerImpl.getSiaConfigMap();
    }

    public static Map<String, SIABusinessConfig> getSiaMqAsyncConfigMap(){
        return CommonMongodbHandlerImpl.getSiaMqAsyncConfigMap();
    }

    public static Map<String, SIABusinessConfig> getSiaMqSyncConfigMap(){
        return CommonMongodbHandlerImpl.getSiaMqSyncConfigMap();
    }

    public static Map<String, SIABusinessConfig> getSiaMqSyncSendConfigMap(){
        return CommonMongodbHandlerImpl.getSiaMqSyncSendConfigMap();
    }

    public static Map<String, WebServiceConfig> getWebServiceConfigMap(){
        return CommonMongodbHandlerImpl.getWebServiceConfigMap();
    }

    public static Map<String, HessianConfig> getHessianConfigMap(){
        return CommonMongodbHandlerImpl.getHessianConfigMap();
    }
}
