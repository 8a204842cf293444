/*
 * Loads configuration documents from one MongoDB collection into static maps keyed by
 * businessCode, and writes sent messages into a collection. Every query filters on siaType "2",
 * GlobalConstants.PROJECT_NAME and a type code: "1", "2", "4" and "8" fill the four
 * SIABusinessConfig maps in GlobalConstants, "5" or "6" fill the WebService map held here, and "7"
 * fills GlobalConstants.hessianBusinessCode. Each getter loads once and sets its flag only after
 * the load returns normally, so a failed load is tried again on the next call. Callers get the
 * shared maps themselves, not copies.
 */
package com.dranevex.sia.database;

import com.dranevex.sia.pojo.HessianConfig;
import com.dranevex.sia.pojo.SIABusinessConfig;
import com.dranevex.sia.pojo.SIAMessage;
import com.dranevex.sia.pojo.WebServiceConfig;
import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.CommonLog;
import com.dranevex.sia.utils.GlobalConstants;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class CommonMongodbHandlerImpl{

    private static Logger logger = Logger.getLogger(CommonMongodbHandlerImpl.class);

    /**
     * Each flag is read without holding a lock and set only after its load completes; until then
     * every call that sees it unset starts a load.
     */
    private static boolean siaConfigMapInitialized = false;

    private static boolean siaConfigMqAsyncMapInitialized = false;

    private static boolean siaConfigMqSyncMapInitialized = false;

    private static boolean siaConfigMqSyncSendMapInitialized = false;

    private static boolean siaConfigHessianMapInitialized = false;
    
    private static boolean webServiceConfigMapInitialized = false;

    /**
     * Replaced by a fresh TreeMap at the start of every initWebServiceConfigMap call, so a
     * reference obtained earlier keeps pointing at the old map; entries are ordered by
     * businessCode.
     */
    private static Map<String, WebServiceConfig> webServiceConfigMap = null;

    /**
     * Shared by the four SIABusinessConfig getters, so their loads run one at a time; the
     * WebService getter synchronises on CommonHandlerImpl.class instead and the Hessian getter
     * takes no lock.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Type "4" fills siaConfigMap. initSIAConfigMap passes a failed query on, so the flag stays
     * unset and the next call loads again; the map keeps whatever was put before the failure.
     */
    public static Map<String, SIABusinessConfig> getSiaConfigMap(){
        if (!siaConfigMapInitialized) {
            try {
                // The flag is checked before the lock is taken, so a caller that waited here still
                // loads after another has finished; that second pass puts the same keys again.
                lock.lock();

                initSIAConfigMap("4");
                siaConfigMapInitialized = true;
            } catch (Exception e) {
                // Failures are printed and swallowed here, so the caller gets the map as it
                // stands, possibly empty or only partly filled.
                e.printStackTrace();
            }finally {
                lock.unlock();
            }
        }
        return GlobalConstants.siaConfigMap;
    }

    public static Map<String, SIABusinessConfig> getSiaMqAsyncConfigMap(){
        if (!siaConfigMqAsyncMapInitialized) {
            try {
                lock.lock();

                // Type "2" fills siaMqAsyncConfigMap; the handling otherwise matches
                // getSiaConfigMap.
                initSIAConfigMap("2");
                siaConfigMqAsyncMapInitialized = true;
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                lock.unlock();
            }
        }
        return GlobalConstants.siaMqAsyncConfigMap;
    }

    public static Map<String, SIABusinessConfig> getSiaMqSyncConfigMap(){
        if (!siaConfigMqSyncMapInitialized) {
            try {
                lock.lock();

                // Type "1" fills siaMqSyncConfigMap.
                initSIAConfigMap("1");
                siaConfigMqSyncMapInitialized = true;
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                lock.unlock();
            }
        }
        return GlobalConstants.siaMqSyncConfigMap;
    }

    public static Map<String, SIABusinessConfig> getSiaMqSyncSendConfigMap(){
        if (!siaConfigMqSyncSendMapInitialized) {
            try {
                lock.lock();

                // Type "8" fills siaMqSyncSendConfigMap.
                initSIAConfigMap("8");
                siaConfigMqSyncSendMapInitialized = true;
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                lock.unlock();
            }
        }
        return GlobalConstants.siaMqSyncSendConfigMap;
    }
    /**
	 * 初始化配置队列表
	 */
	private static void initSIAConfigMap(String type) {
		// Adds entries to the shared static map for the given type and never clears it. Any
		// failure stops the loop and is logged and passed on; documents read before it stay in the
		// map.
		CommonLog.info(logger,null,"【SIA-INFO】查询队列配置表数据");
        DBCollection mongoBusinessConfig = null;
        DBCursor cur = null;
        try {
            // Both the database and the collection name come from GlobalConstants; an error from
            // either lookup goes through the same catch and rethrow.
            mongoBusinessConfig = GlobalConstants.getDefaultMongoDB().getCollection(GlobalConstants.MONGODB_COLLECTION_NAME);
            DBObject obj = new BasicDBObject();
            //按type字段过滤，结果放入该type对应的map
            obj.put("siaType", "2");
            // Matching is exact and type-sensitive, so a document that stores siaType or type as a
            // number instead of a string is not selected.
            obj.put("projectName", GlobalConstants.PROJECT_NAME);
            obj.put("type", type);
            cur = mongoBusinessConfig.find(obj);
			SIABusinessConfig SIAConfig = null;
			// Every matching document becomes a new SIABusinessConfig; a later document with the
			// same businessCode replaces the earlier one in the map.
			while (cur.hasNext()) {
				SIAConfig = new SIABusinessConfig();
                DBObject config = cur.next();

				//塞值
                String businessId = (String)config.get("businessId");
                // These casts throw ClassCastException when a field is stored as a non-string,
                // which ends the loop through the catch below; a missing field just gives null.
                String businessCode = (String)config.get("businessCode");
                String businessName = (String)config.get("businessName");
                String mqQueueName = (String)config.get("mqQueueName");
                String mqServerUrl = (String)config.get("mqServerUrl");
                // The stored field names differ from the setter names in two places: mqUsername
                // feeds mqUserName and creator feeds creater.
                String mqUserName = (String)config.get("mqUsername");
                String mqPwd = (String)config.get("mqPwd");
                String mqFlag = (String)config.get("mqFlag");
                String jmsConnfacJndi = (String)config.get("jmsConnfacJNDI");
                // Concatenation accepts any stored type: a number 30 becomes "30", and a missing
                // field becomes the text "null" rather than null.
                String jmsTimeOut = config.get("jmsTimeout") + "";
                String jmsQueueJndi = (String)config.get("jmsQueueJNDI");
                String jmsServerUrl = (String)config.get("jmsServerUrl");
                String ackType = (String)config.get("ackType");
                String jmsFlag = (String)config.get("jmsFlag");
                String creater = (String)config.get("creator");
                // A stored date is copied to a Timestamp with the same milliseconds; an absent
                // field leaves the time null, while a non-date value throws ClassCastException.
                Timestamp createTime = config.get("createTime") != null ? new Timestamp(((Date) config.get("createTime")).getTime()) : null;
                String updater = (String)config.get("updater");
                Timestamp updateTime = config.get("updateTime") != null ? new Timestamp(((Date) config.get("updateTime")).getTime()) : null;
                String sendSystemName = (String)config.get("sendSystemName");
                String sendSystemShort = (String)config.get("sendSystemShort");
                String receiveSystemName = (String)config.get("receiveSystemName");
                String receiveSystemShort = (String)config.get("receiveSystemShort");
                SIAConfig.setBusinessId(businessId);
                SIAConfig.setBusinessCode(businessCode);
                SIAConfig.setBusinessName(businessName);
                SIAConfig.setMqFlag(mqFlag);
                SIAConfig.setMqPwd(mqPwd);
                SIAConfig.setMqQueueName(mqQueueName);
                SIAConfig.setMqServerUrl(mqServerUrl);
                SIAConfig.setMqUserName(mqUserName);
                SIAConfig.setAckType(ackType);
                SIAConfig.setJmsConnfacJndi(jmsConnfacJndi);
                SIAConfig.setJmsFlag(jmsFlag);
                SIAConfig.setJmsQueueJndi(jmsQueueJndi);
                SIAConfig.setJmsServerUrl(jmsServerUrl);
                SIAConfig.setJmsTimeOut(jmsTimeOut);
                SIAConfig.setCreater(creater);
                SIAConfig.setCreateTime(createTime);
                SIAConfig.setUpdater(updater);
                SIAConfig.setUpdateTime(updateTime);
                SIAConfig.setReceiveSystemName(receiveSystemName);
                SIAConfig.setReceiveSystemShort(receiveSystemShort);
                SIAConfig.setSendSystemName(sendSystemName);
                SIAConfig.setSendSystemShort(sendSystemShort);

				//返回值塞值
                if("4".equals(type)){
                    // Only types "4", "2", "1" and "8" store anything; any other type reads every
                    // document and keeps none.
                    GlobalConstants.siaConfigMap.put(businessCode, SIAConfig);
                }
                if("2".equals(type)){
                    GlobalConstants.siaMqAsyncConfigMap.put(businessCode, SIAConfig);
                }
                if("1".equals(type)){
                    GlobalConstants.siaMqSyncConfigMap.put(businessCode, SIAConfig);
                }
                if("8".equals(type)){
                    GlobalConstants.siaMqSyncSendConfigMap.put(businessCode, SIAConfig);
                }
            }
        }catch(Exception ex){
			CommonLog.error(logger,ex,"【SIA-ERROR】查询队列配置表数据报错");
			CommonException.printStackTrace(ex);
			throw ex;
        }finally{
            // Closing in finally releases the cursor both after a full read and after a failure.
            if(cur != null){
                cur.close();
            }
        }

    }

    /**
     * 查询所有webservice配置表
     */
    public static Map<String, WebServiceConfig> getWebServiceConfigMap() {
        // initWebServiceConfigMap assigns the map before it queries and passes a failed load on,
        // so the flag stays unset and the next call loads again.
        if (!webServiceConfigMapInitialized) {
            // The inner check keeps a thread that waited on this monitor from loading a second
            // time after another thread finished.
            synchronized (CommonHandlerImpl.class) {
                if (!webServiceConfigMapInitialized) {
                    initWebServiceConfigMap();
                    webServiceConfigMapInitialized = true;
                }
            }
        }
        return webServiceConfigMap;
    }
    //获取webservice信息并封装到map中
    public static Map<String, WebServiceConfig> initWebServiceConfigMap() {
		CommonLog.info(logger,null,"【SIA-INFO】【WebService】查询WebService配置表数据");
		// Calling this public method directly also replaces the map, but leaves the getter's flag
		// as it is.
		webServiceConfigMap = new TreeMap<>();

        DBCollection mongoWebServiceConfig = null;
        DBCursor cur = null;
        try{
            mongoWebServiceConfig = GlobalConstants.getDefaultMongoDB().getCollection(GlobalConstants.MONGODB_COLLECTION_NAME);
            DBObject obj = new BasicDBObject();
            obj.put("siaType", "2");
            obj.put("projectName", GlobalConstants.PROJECT_NAME);
            
            BasicDBList values = new BasicDBList();
            values.add(new BasicDBObject("type", "5"));
            values.add(new BasicDBObject("type", "6"));
            // $or selects documents whose type is "5" or "6"; both kinds go into the same map.
            obj.put("$or", values);

            cur = mongoWebServiceConfig.find(obj);
            WebServiceConfig config = null;
            while (cur.hasNext()) {
                config = new WebServiceConfig();
                DBObject wsconfig = cur.next();
                // TreeMap.put throws NullPointerException for a document without businessCode,
                // which ends the load through the catch below.
                String businessCode = (String) wsconfig.get("businessCode");
                String implementClass = (String) wsconfig.get("siaClass");
                String wsUrl = (String) wsconfig.get("wsUrl");
                String interfaceClass = (String) wsconfig.get("interfaceClass");
                String osbUrl = (String) wsconfig.get("osbUrl");
                String cxfUrl = (String) wsconfig.get("cxfUrl");

                config.setBusinessCode(businessCode);
                config.setImplementClass(implementClass);
                config.setWsUrl(wsUrl);
                config.setInterfaceClass(interfaceClass);
                config.setOsbUrl(osbUrl);
                config.setCxfUrl(cxfUrl);
                config.setMethodName((String) wsconfig.get("siaMethod"));
                webServiceConfigMap.put(businessCode, config);

			}
        }catch(Exception ex){
            CommonLog.error(logger,ex,"【SIA-ERROR】【WebService】查询WebService配置表数据报错");
            CommonException.printStackTrace(ex);
            throw ex;
        }finally{
            if(cur != null){
                cur.close();
            }
        }

        return webServiceConfigMap;
    }


    /**
     * 查询所有hessian配置表
     */
    public static Map<String, HessianConfig> getHessianConfigMap() {
        // Type "7" entries go into GlobalConstants.hessianBusinessCode. Repeated loads overwrite
        // entries by businessCode but never remove any; a failed load is passed on and tried again.
        if (!siaConfigHessianMapInitialized) {
            // No lock is taken, so callers that arrive together before the flag is set may each
            // run the load.
            initHessianConfigMap();
            siaConfigHessianMapInitialized = true;
        }
        return GlobalConstants.hessianBusinessCode;
    }
    //获取hessian信息并封装到map中
    public static Map<String, HessianConfig> initHessianConfigMap() {
		CommonLog.info(logger,null,"【SIA-INFO】【Hessian】查询Hessian配置表数据");

        DBCollection mongoHessianConfig = null;
        DBCursor cur = null;
        try{
            mongoHessianConfig = GlobalConstants.getDefaultMongoDB().getCollection(GlobalConstants.MONGODB_COLLECTION_NAME);
            DBObject obj = new BasicDBObject();
            obj.put("siaType", "2");
            obj.put("projectName", GlobalConstants.PROJECT_NAME);
            obj.put("type", "7");

            cur = mongoHessianConfig.find(obj);
            HessianConfig config = null;
            while (cur.hasNext()) {
                config = new HessianConfig();
                DBObject wsconfig = cur.next();
                // Each document overwrites any earlier entry with the same businessCode;
                // hessianPath is read from siaClass and the method name from siaMethod.
                String businessCode = (String) wsconfig.get("businessCode");

                config.setBusinessCode(businessCode);
                config.setHessianUrl((String) wsconfig.get("hessianUrl"));
                config.setHessianPath((String) wsconfig.get("siaClass"));
                config.setHessianMethodname((String) wsconfig.get("siaMethod"));
                GlobalConstants.hessianBusinessCode.put(businessCode, config);

            }
        }catch(Exception ex){
            CommonLog.error(logger,ex,"【SIA-ERROR】【WebService】查询WebService配置表数据报错");
            CommonException.printStackTrace(ex);
            throw ex;
        }finally{
            if(cur != null){
                cur.close();
            }
        }

        return GlobalConstants.hessianBusinessCode;
    }


    /** 
     * 插入消息数据
     */
    public boolean insertSIASendedMessageHis(DBCollection collection,SIAMessage message) throws Exception {
        boolean flag = false;
        // A null message or an empty messageId returns false without inserting; a null messageId
        // passes this check.
        if(message != null && !"".equals(message.getMessageId())){
			CommonLog.info(logger,null,"【SIA-INFO】向Mongo中插入历史信息，信息内容为："+ message.getMessageInfoClob());
            try{
                BasicDBObject obj = new BasicDBObject();
                obj.put("businessCode", message.getBusinessCode());
                obj.put("errorNum", message.getErrorNum());
                obj.put("messageId", message.getMessageId());
                obj.put("messageInfo", message.getMessageInfoClob());
                obj.put("acceptTime", message.getAcceptTime());
                obj.put("sendTime", message.getSendTime());
                obj.put("serverIp", message.getServerIp());
                obj.put("queueName", message.getQueueName());
                // siaType "3" differs from the "2" that every configuration query above filters
                // on.
                obj.put("siaType", "3");
                collection.insert(obj);
                flag = true;
            }catch(Exception e){
                // Insert failures are logged and turned into a false result rather than thrown.
                CommonLog.error(logger,e,"【SIA-ERROR】向Mongo中插入历史信息报错");
            }

        }
        return flag;
    }
}
