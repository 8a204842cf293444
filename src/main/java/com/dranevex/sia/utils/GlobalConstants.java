/*
 * Holds the process-wide SIA state as public static fields: business-code lists and maps filled at
 * start-up, configuration values with their defaults, caches used by CommonTool, and a MongoDB
 * client and database created on first use. getDefaultMongoDB builds that chain lazily: it calls
 * setDefaultMongoDB, which asks getMongoClient, which runs setMongoClient to connect to
 * MONGODB_HOST and MONGODB_PORT, looking the host up under mongodb.host through SIAProcess when it
 * has not been set. The string switches act only when they equal "true" exactly.
 */
package com.dranevex.sia.utils;

import com.dranevex.sia.imp.rmq.connection.RmqConnector;
import com.dranevex.sia.imp.rmq.progress.MqAsynSendProgressImpl;
import com.dranevex.sia.pojo.HessianConfig;
import com.dranevex.sia.pojo.SIABusinessConfig;
import com.dranevex.sia.pojo.WebServiceConfig;
import com.dranevex.sia.start.SIAProcess;
import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.MongoException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * @ClassName: GlobalConstants
 * @Description: 全局常量类
 */
public class GlobalConstants {
    /**
     * Messages from this class are logged under the SIAProcess logger.
     */
    private static Logger logger = Logger.getLogger(SIAProcess.class);
    public static List<String> webserviceBusinessCodeList = new ArrayList<String>();
    public static List<String> hessianBusinessCodeList = new ArrayList<String>();
    public static Map<String, HessianConfig> hessianBusinessCode = new HashMap<String, HessianConfig>();
    public static Map<String, WebServiceConfig> clients = new HashMap<String, WebServiceConfig>();
    public static List<String> mqBusinessCodeList = new ArrayList<String>();
    public static Map<String, MqAsynSendProgressImpl> threadMap = new TreeMap<String, MqAsynSendProgressImpl>(); // <SIA
    // 业务代码,启动线程实例>
    public static Map<String, RmqConnector> mqConnectorsMap = new HashMap<String, RmqConnector>(); // <SIA
    // 业务代码,队列连接方式配置信息>
    public static Map<String, SIABusinessConfig> siaConfigMap = new TreeMap<String, SIABusinessConfig>(); // <SIA
    // 业务代码,队列配置信息>

    public static Map<String, SIABusinessConfig> siaMqAsyncConfigMap = new TreeMap<String, SIABusinessConfig>(); // <SIA
    // 业务代码,队列配置信息>
    // 【异步收发配置】

    public static Map<String, SIABusinessConfig> siaMqSyncConfigMap = new TreeMap<String, SIABusinessConfig>(); // 【同步接收队列配置】

    public static Map<String, SIABusinessConfig> siaMqSyncSendConfigMap = new TreeMap<String, SIABusinessConfig>(); // <SIA
    // 业务代码,队列配置信息>
    // 【同步发送配置】

    public static Map<String, Integer> errorMap = new ConcurrentHashMap<String, Integer>(); //用于记录执行过多次的线程id,key为记录组合的一个键(SIA#签名),value为执行的次数
    /**
     * Filled by CommonTool.getProperties, which checks it before reading a resource; being a
     * Hashtable, it accepts no null keys or values.
     */
    public static Map<String, Properties> propMap = new Hashtable<String, Properties>(); //已读取的配置文件缓存,key为配置文件名称

    public static Map<String, List<String>> siaMqSendGroupConfigMap = new HashMap<String, List<String>>(); //相同MQ地址的SIA发送业务配置信息
    /**
     * 配置信息
     */
    public static int ERR_NUM = 6; //最多允许错误执行的次数
    /**
     * ThreadPool builds its executor from these four values (keep-alive in seconds) when first
     * loaded, and again on later calls while none exists; the executor needs a maximum of at least
     * 1 and not below the core size, and a queue of at least 1, so with the 0 defaults
     * construction throws, the error is caught and no executor exists.
     */
    public static int CORE_POOL_SIZE = 0;//线程池的基本大小
    public static int MAXIMUM_POOL_SIZE = 0;//线程池最大数量
    public static int KEEP_ALIVE_TIME = 0;//线程活动保持时间
    public static int WORK_QUEUE = 0;//任务队列
    public static String DRIVER_CLASS_NAME = "";
    public static String LOG_SWITCH = "false"; //日志开关
    /**
     * CommonPrint prints only when this is exactly "true"; ConfInfoUtil turns it on for its report
     * and restores it after.
     */
    public static String PRINT_SWITCH = "false"; //打印日志开关
    /**
     * CommonException prints stack traces only when this is exactly "true".
     */
    public static String EXCEPTION_SWITCH = "false"; //异常控制台打印开关
    /**
     * Null makes setMongoClient look up mongodb.host through SIAProcess on first use.
     */
    public static String MONGODB_HOST = null;
    /**
     * 27017 is MongoDB's standard port.
     */
    public static int MONGODB_PORT = 27017;
    public static String MONGODB_DATEBASE_NAME = "sia_db";
    public static String MONGODB_USER_NAME = "siamongouser";
    public static String MONGODB_USER_PWD = "<MONGODB_USER_PWD>";
    public static String TEMP = "<TEMP>";
    public static String MONGODB_COLLECTION_NAME = "sia_collection";
    public static String MQ_RECEIVE_HISTORY = "mq_receive_history";
    private static Mongo mongoClient = null;
    private static DB defaultMongoDB = null;

    /**
     * 获得默认的数据库
     *
     * @return
     */
    public static DB getDefaultMongoDB() {
        // The first call connects and selects MONGODB_DATEBASE_NAME; later calls return the stored
        // DB.
        if (GlobalConstants.defaultMongoDB == null) {
            setDefaultMongoDB();
        }

        return defaultMongoDB;
    }

    /**
     * 设置默认的数据库连接
     */
    public static void setDefaultMongoDB() {
        // Without a mongodb.host, getMongoClient returns null and this line throws
        // NullPointerException; a client that could not be created passes its own error on.
        defaultMongoDB = GlobalConstants.getMongoClient().getDB(GlobalConstants.MONGODB_DATEBASE_NAME);

    }

    /**
     * 获得默认的mongoDB的客户端
     *
     * @return
     */
    public static Mongo getMongoClient() {

        if (GlobalConstants.mongoClient == null) {
            setMongoClient();
        }

        return GlobalConstants.mongoClient;
    }

    /**
     * 为默认的mongoDB客户端赋值<br>
     * 如果MONGODB_HOST参数没有设置，则从资源文件中读取<br>
     * 如果MONGODB_HOST完成初始化，则创建mongoDB的Client
     */
    private static void setMongoClient() {

        try {
            if (GlobalConstants.MONGODB_HOST != null) {
                // A host that is already set connects directly, using the port in MONGODB_PORT.
                GlobalConstants.mongoClient = new Mongo(GlobalConstants.MONGODB_HOST, GlobalConstants.MONGODB_PORT);
            } else {
                // After the lookup the recursive call finds a non-null host and takes the branch
                // above, so it recurses at most once; a missing property only logs, leaving the
                // client null.
                GlobalConstants.MONGODB_HOST = SIAProcess.getPropertyValue("mongodb.host");
                if (GlobalConstants.MONGODB_HOST != null)
                    setMongoClient();
                else
                    CommonLog.error(logger, null, "\u521d\u59cb\u5316\u65f6mongodb.host\u6ca1\u6709\u627e\u5230");
            }

        } catch (UnknownHostException e) {
            // Errors are logged and passed on; mongoClient stays null, so the next getMongoClient
            // call tries again.
            CommonLog.error(logger, e);
            // Wrapping in the unchecked MongoException lets the error leave methods that declare
            // no checked exceptions.
            throw new MongoException(e.getMessage(), e);
        } catch (MongoException e) {
            CommonLog.error(logger, e);
            throw e;
        }
    }

    public static String PROJECT_NAME = "";

    /**
     * 通用常量
     */
    public static String localHostIP = null;
    public static String SOCKETSERVERIP;
    public static String SOCKETSERVERPORT;
    public static String UPLOADFILEPATH;
    public static String LIGHT_CLIENT = "false";
    public static String FILE_NAME;
    public static int WORKER_THREAD_POOL_SIZE = 100;
    public static int WORKER_THREAD_QUEUE_SIZE = 2000;
    public static int RMQ_CONN_POOL_SIZE = 20;
    public static int CHAIN_SWITCH = 0;//默认为0，即关闭链式发送功能。
    public static int CHAIN_SEND_NODE =0;//默认为0，非中心交易节点。
    public static int USE_WORKER_THREADS = 0;//默认为0
    public static String SIA_CLAZZ = "";
    public static String MESSAGE_OFFER = null;
    public static boolean AUTO_ACK = false;//消息是否自动确认
    public static int AUTO_ACK_COUNT = 1000;//自动确认处理的消息条数
    public static boolean AUTO_COMMIT = true;//消息发送是否自动提交
    public static boolean SEND_MSG_LOG_SW = true;
    public static boolean RECIVE_MSG_LOG_SW = true;
}
