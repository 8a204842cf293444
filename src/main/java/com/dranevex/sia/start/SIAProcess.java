/*
 * Starts the SIA integration when a web application boots. initProcessMain stores local properties
 * into static fields of GlobalConstants. initSwitch then reads the project's siaType "1" MongoDB
 * record and copies its JSON switches. initProcess walks the siaType "2" records to start receiver
 * threads, publish services and collect send, web-service and Hessian codes, then runs the client
 * setup for whatever it collected. Every step shares state only through GlobalConstants, so the
 * order matters: the Mongo host and the switches such as CHAIN_SWITCH and MESSAGE_OFFER must be
 * stored before initProcess reads them.
 */
package com.dranevex.sia.start;

import com.dranevex.sia.api.SIA;
import com.dranevex.sia.chain.RMQConnectionFactory;
import com.dranevex.sia.imp.rmq.SIARPCServer;
import com.dranevex.sia.imp.rmq.SIARecClient;
import com.dranevex.sia.imp.rmq.progress.AsynRecResolveHandler;
import com.dranevex.sia.imp.rmq.progress.MqAsynSendProgressImpl;
import com.dranevex.sia.imp.rmq.progress.SynRecResolveHandler;
import com.dranevex.sia.pojo.SIABusinessConfig;
import com.dranevex.sia.threadpool.ThreadPool;
import com.dranevex.sia.utils.CommonException;
import com.dranevex.sia.utils.CommonLog;
import com.dranevex.sia.utils.CommonPrint;
import com.dranevex.sia.utils.CommonTool;
import com.dranevex.sia.utils.ConfInfoUtil;
import com.dranevex.sia.utils.GlobalConstants;
import com.dranevex.sia.utils.HessianTool;
import com.dranevex.sia.utils.WebServiceTool;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class SIAProcess{
	
	private static Logger logger = Logger.getLogger(SIAProcess.class);

	/**
	 * 启动asynSendThread异步发送线程
	 * @throws Exception
	 */
	public static void init() throws Exception{

		// Runs only when at least one MQ send code is registered; initProcess already checks for a
		// non-empty list before calling, and this check repeats it for any other caller.
		if(GlobalConstants.mqBusinessCodeList != null && GlobalConstants.mqBusinessCodeList.size() > 0){
			try {
				// The handler is wrapped in a named Thread and handed to the pool, and the same
				// object is kept in threadMap under the thread's name so other code can reach the
				// running instance.
				MqAsynSendProgressImpl progress = new MqAsynSendProgressImpl();
				Thread thread = new Thread(progress);
				thread.setName("sia_rmq_asynsend");
				ThreadPool.execute(thread);
				GlobalConstants.threadMap.put("sia_rmq_asynsend", progress);
			} catch (Exception e) {
				// Startup errors are logged here and not rethrown, so a caller's catch never sees
				// a failure from this block.
				logger.error("【SIA-ERROR】初始化MQ异步发送线程时出错，异常内容如下：", e);
			}
		}
	}

	/**
	 * 优先读取parameter.properties中的配置信息，如果没有就读取parameter_default.properties中的内容
	 * @param propertyName
	 * @return
	 */
	public static String getPropertyValue(String propertyName)
	{
		// The lookup order is parameter.properties first, then parameter_default.properties only
		// when the first file is missing or lacks the key. For example, a key present only in the
		// default file returns the default value, and a key found in neither file returns null.
		String propertyValue = null;
		Properties prop = CommonTool.getProperties("parameter.properties");
		if(prop != null && CommonTool.getPropertiesValue(prop, propertyName) != null)
		{
			propertyValue = CommonTool.getPropertiesValue(prop, propertyName);
		}
		else
		{
			prop = CommonTool.getProperties("parameter_default.properties");
			if(prop != null && CommonTool.getPropertiesValue(prop, propertyName) != null)
			{
				propertyValue = CommonTool.getPropertiesValue(prop, propertyName);
			}
		}
		return propertyValue;
	}
	
	/**
	 * Passes a null host, so mongodb.host must then come from parameter.properties.
	 */
	public static void initProcessMain(String projectName, ServletContext sc) {
		initProcessMain(projectName, sc, null);
	}
	
	/**
	 * file.name is required, and so is mongodb.host unless mongoHost is given, which then wins. If
	 * either is missing, the method logs and returns
	 * before the final "completed" log line. filetransport.uploadFilePath is optional and only
	 * produces a warning.
	 */
	public static void initProcessMain(String projectName, ServletContext sc, String mongoHost) {
		try{
			logger.info("【SIA-INFO】开始加载SIA启动需要的资源配置文件");
			
			// Stored before any validation, so the name stays set even when a later check returns
			// early.
			GlobalConstants.PROJECT_NAME = projectName;
			
			Properties prop = CommonTool.getProperties("parameter.properties");
			
			// Since && binds tighter than ||, this reads as mongoHost != null || (prop != null &&
			// value != null). For example, a mongoHost of "h1" with no properties file still
			// passes and stores "h1".
			if(mongoHost != null || prop != null && CommonTool.getPropertiesValue(prop, "mongodb.host") != null){
				GlobalConstants.MONGODB_HOST = mongoHost != null ? mongoHost : CommonTool.getPropertiesValue(prop, "mongodb.host");
				logger.info("【SIA-INFO】mongodb.host读取完毕  mongoDB:"+GlobalConstants.MONGODB_HOST);
			}else{
				CommonLog.error(logger, new RuntimeException("【SIA-ERROR】mongodb.host读取失败"));
				return;
			}
			
			// Host and upload path are stored before file.name is checked, so a missing file.name
			// leaves them set while nothing after it runs.
			if(prop != null && CommonTool.getPropertiesValue(prop, "filetransport.uploadFilePath") != null){
				GlobalConstants.UPLOADFILEPATH = CommonTool.getPropertiesValue(prop, "filetransport.uploadFilePath");
				logger.info("【SIA-INFO】filetransport.uploadFilePath读取完毕   GlobalConstants.FILESAVEPATH = "+GlobalConstants.UPLOADFILEPATH);
			}else{
				logger.warn("【SIA-ERROR】filetransport.uploadFilePath读取失败");
			}
			
			if(prop != null && CommonTool.getPropertiesValue(prop, "file.name") != null){
				GlobalConstants.FILE_NAME = CommonTool.getPropertiesValue(prop, "file.name");
				logger.info("【SIA-INFO】file.name 读取完毕   GlobalConstants.FILE_NAME = "+GlobalConstants.FILE_NAME);
			}else{
				CommonLog.error(logger, new RuntimeException("【SIA-ERROR】file.name读取失败"));
				return;
			}

			logger.info("【SIA-INFO】第一部分：parameter.properties资源文件加载完成");
			
			
			// A false result means no project record was found; initProcess and the configuration
			// dump are then skipped.
			if(initSwitch(GlobalConstants.PROJECT_NAME)){
				
				logger.info("【SIA-INFO】第二部分：云端项目数据加载完成，包括项目配置信息");
				
				initProcess(GlobalConstants.PROJECT_NAME, sc);
				
				logger.info("【SIA-INFO】第三部分：云端项目code数据加载完成，包括该项目需要的消息发送、接收、webservices发布和请求等");
				
				ConfInfoUtil.outPutConfInfo();
				
			}else{
				CommonLog.error(logger, null, "【SIA-ERROR】项目code： "+GlobalConstants.PROJECT_NAME+"没有找到");
			}
		}catch (Exception e) {
			logger.error("【SIA-ERROR】加载SIA配置资源时出现异常，请查看异常信息，及时与项目组联系",e);
		}
		logger.info("【SIA-INFO】SIA配置初始化加载完成！");
	}
	
	/**
	 * Reads the single project record and copies each switch it contains into GlobalConstants. It
	 * returns false only when no record matches.
	 */
	private static boolean initSwitch(String projectName) throws Exception{
		
		/***
		 * 启动程序初始化配置信息 从线上取下来
		 */
		

		DBCollection collection = GlobalConstants.getDefaultMongoDB().getCollection(GlobalConstants.MONGODB_COLLECTION_NAME);
		DBObject obj = new BasicDBObject();
		obj.put("siaType", "1");
		obj.put("projectName",projectName);
		// findOne returns just one document, so if several records share siaType "1" and this
		// project name, the others are ignored.
		DBObject projectConfig = collection.findOne(obj);
		
		if(projectConfig == null){
			logger.error("【SIA-ERROR】没有查询到PROJECT_NAME为："+projectName+"的对应的配置信息，请联系项目组或在平台上申请PROJECT_NAME");
			return false;
		}
		
		
		// The switches are stored as a JSON string; a field of any other type fails the cast and
		// the exception propagates to initProcessMain.
		String	switchStr = (String)projectConfig.get("switchs");
		JSONObject switchjson = JSONObject.fromObject(switchStr);
		

		// Every key is optional, and an absent key leaves the current GlobalConstants value
		// unchanged. A value that getInt or getBoolean cannot convert throws, which stops the
		// remaining keys and skips initProcess, while keys already copied keep their new values.
		if(switchjson.get("log.switch") != null){
			GlobalConstants.LOG_SWITCH = switchjson.getString("log.switch");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.LOG_SWITCH  =  "+GlobalConstants.LOG_SWITCH);
		}
		
		if(switchjson.get("print.switch") != null){
			GlobalConstants.PRINT_SWITCH = switchjson.getString("print.switch");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.PRINT_SWITCH  =  "+GlobalConstants.PRINT_SWITCH);
		}
		
		if(switchjson.get("exception.switch") != null){
			GlobalConstants.EXCEPTION_SWITCH = switchjson.getString("exception.switch");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.EXCEPTION_SWITCH  =  "+GlobalConstants.EXCEPTION_SWITCH);
		}
		
		// These four values feed the thread pool settings; each is read with getInt, so it must be
		// numeric in the JSON.
		if(switchjson.get("corePoolSize") != null){
			GlobalConstants.CORE_POOL_SIZE = switchjson.getInt("corePoolSize");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.CORE_POOL_SIZE  =  "+GlobalConstants.CORE_POOL_SIZE);
		}
		
		if(switchjson.get("maximumPoolSize") != null){
			GlobalConstants.MAXIMUM_POOL_SIZE = switchjson.getInt("maximumPoolSize");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.MAXIMUM_POOL_SIZE  =  "+GlobalConstants.MAXIMUM_POOL_SIZE);
		}
	
		if(switchjson.get("keepAliveTime") != null){
			GlobalConstants.KEEP_ALIVE_TIME = switchjson.getInt("keepAliveTime");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.KEEP_ALIVE_TIME  =  "+GlobalConstants.KEEP_ALIVE_TIME);
		}
		
		if(switchjson.get("workQueue") != null){
			GlobalConstants.WORK_QUEUE = switchjson.getInt("workQueue");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.WORK_QUEUE  =  "+GlobalConstants.WORK_QUEUE);
		}
		
		if(switchjson.get("light.client") != null){
			GlobalConstants.LIGHT_CLIENT = switchjson.getString("light.client");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.LIGHT_CLIENT  =  "+GlobalConstants.LIGHT_CLIENT);
		}

		// initProcess compares this with 1 to decide whether each receiver or send record sets up
		// its queue through RMQConnectionFactory.
		if(switchjson.get("chain.switch") != null){
			GlobalConstants.CHAIN_SWITCH = switchjson.getInt("chain.switch");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.CHAIN_SWITCH  =  "+GlobalConstants.CHAIN_SWITCH);
		}
		
		if(switchjson.get("worker.thread.pool.size") != null){
			GlobalConstants.WORKER_THREAD_POOL_SIZE = switchjson.getInt("worker.thread.pool.size");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.WORKER_THREAD_POOL_SIZE  =  "+GlobalConstants.WORKER_THREAD_POOL_SIZE);
		}
		
		if(switchjson.get("worker.thread.queue.size") != null){
			GlobalConstants.WORKER_THREAD_QUEUE_SIZE = switchjson.getInt("worker.thread.queue.size");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.WORKER_THREAD_QUEUE_SIZE  =  "+GlobalConstants.WORKER_THREAD_QUEUE_SIZE);
		}
		
		if(switchjson.get("rmq.conn.pool.size") != null){
			GlobalConstants.RMQ_CONN_POOL_SIZE = switchjson.getInt("rmq.conn.pool.size");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.RMQ_CONN_POOL_SIZE  =  "+GlobalConstants.RMQ_CONN_POOL_SIZE);
		}
		
		if(switchjson.get("use.worker.threads") != null){
			GlobalConstants.USE_WORKER_THREADS = switchjson.getInt("use.worker.threads");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.USE_WORKER_THREADS  =  "+GlobalConstants.USE_WORKER_THREADS);
		}
		
		if(switchjson.get("chain.send.node") != null){
			GlobalConstants.CHAIN_SEND_NODE = switchjson.getInt("chain.send.node");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.CHAIN_SEND_NODE  =  "+GlobalConstants.CHAIN_SEND_NODE);
		}
		
		if(switchjson.get("filetransport.ip") != null){
			GlobalConstants.SOCKETSERVERIP = switchjson.getString("filetransport.ip");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.SOCKETSERVERIP  =  "+GlobalConstants.SOCKETSERVERIP);
		}
		
		if(switchjson.get("filetransport.port") != null){
			GlobalConstants.SOCKETSERVERPORT = switchjson.getString("filetransport.port");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.SOCKETSERVERPORT  =  "+GlobalConstants.SOCKETSERVERPORT);
		}
		
		if(switchjson.get("sia.clazz") != null){
			GlobalConstants.SIA_CLAZZ= switchjson.getString("sia.clazz");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.SIA_CLAZZ =  "+GlobalConstants.SIA_CLAZZ);
		}
		
		// Only the string "1" makes initProcess start the asynchronous send thread once the record
		// loop has finished.
		if(switchjson.get("message.offer") != null){
			GlobalConstants.MESSAGE_OFFER= switchjson.getString("message.offer");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.MESSAGE_OFFER =  "+GlobalConstants.MESSAGE_OFFER);
		}
		
		if(switchjson.get("auto.ack") != null){
			GlobalConstants.AUTO_ACK= switchjson.getBoolean("auto.ack");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.AUTO_ACK =  "+GlobalConstants.AUTO_ACK);
		}
		
		if(switchjson.get("auto.commit") != null){
			GlobalConstants.AUTO_COMMIT= switchjson.getBoolean("auto.commit");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.AUTO_COMMIT =  "+GlobalConstants.AUTO_COMMIT);
		}
		
		if(switchjson.get("send.msg.log.sw") != null){
			GlobalConstants.SEND_MSG_LOG_SW= switchjson.getBoolean("send.msg.log.sw");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.SEND_MSG_LOG_SW =  "+GlobalConstants.SEND_MSG_LOG_SW);
		}
		
		if(switchjson.get("recive.msg.log.sw") != null){
			GlobalConstants.RECIVE_MSG_LOG_SW= switchjson.getBoolean("recive.msg.log.sw");
			CommonPrint.print("【SIA-INFO】加载开关属性：GlobalConstants.RECIVE_MSG_LOG_SW =  "+GlobalConstants.RECIVE_MSG_LOG_SW);
		}
		

		// Returns true even when the switch JSON holds none of the known keys.
		return true;
	}
	
	/**
	 * Loads every siaType "2" record for the project and acts on its "type" string: "1" sync
	 * receiver, "2" async receiver, "4" MQ send code, "5" publish a web service, "6" web service
	 * client, "7" Hessian client, "9" send group. Any other type is skipped without a log entry.
	 * Only types "1" and "2" catch errors per record. An exception from any other type ends the
	 * whole loop, closes the cursor and propagates to initProcessMain.
	 */
	private static void initProcess(String projectName, ServletContext sc)throws Exception{
		
		DBCollection collection = GlobalConstants.getMongoClient().getDB(GlobalConstants.MONGODB_DATEBASE_NAME).getCollection(GlobalConstants.MONGODB_COLLECTION_NAME);
		DBObject obj = new BasicDBObject();
		obj.put("siaType", "2");
		obj.put("projectName",projectName);
		
		// mongoPair is declared outside the loop so the per-record catch blocks can still log its
		// businessCode.
		DBCursor cur = collection.find(obj);
		DBObject mongoPair = null;
		try {
		while(cur.hasNext()){
			mongoPair = cur.next();
			// Types are matched as strings, so a record whose type is stored as a number matches
			// no branch and is skipped.
			if("1".equals(mongoPair.get("type"))){
				try {
					Object rmqSynRec = null;
					Type type = null;
					boolean paramAccepted = false;

					// With springFlag "2" the instance comes from SIASpringProcess using the
					// servlet context; otherwise siaClass must have an accessible no-argument
					// constructor.
					if("2".equals(mongoPair.get("springFlag"))){
						rmqSynRec = SIASpringProcess.initContext(rmqSynRec, (String)mongoPair.get("siaClass"), sc);
					}else{
						Class<?> clazz = Class.forName((String)mongoPair.get("siaClass"));
						rmqSynRec = clazz.newInstance();
					}

					// getMethods includes inherited public methods, and the loop stops at the
					// first one whose name matches. If the method is overloaded, only that first
					// match is checked. A null siaMethod throws here and is caught by the
					// per-record catch.
					for(Method method:rmqSynRec.getClass().getMethods()){
						if(((String)mongoPair.get("siaMethod")).equals(method.getName())){
							type = method.getGenericReturnType();
							//判断参数的个数和参数类型
							Class[] paraType = method.getParameterTypes();
							// Class.toString of String.class yields "class java.lang.String", so
							// this accepts exactly one String parameter.
							if(paraType.length == 1 && "class java.lang.String".equals(paraType[0].toString())){
								paramAccepted = true;
							}
							break;
						}
					}
					
					// A synchronous receiver must both return String and take one String.
					// Otherwise only an error is logged and no server thread starts.
					if(type != null && "class java.lang.String".equals(type.toString()) && paramAccepted){
					
						// Each business code gets its own RPC server and handler. The handler
						// calls siaMethod on the instance, and each one runs on its own pool
						// thread named after the code.
						SIARPCServer server = new SIARPCServer((String)mongoPair.get("businessCode"));
						
						SynRecResolveHandler progress = new SynRecResolveHandler();
						progress.setRmqSynRec(rmqSynRec);
						progress.setClient(server);
						progress.setMethodName((String)mongoPair.get("siaMethod"));
						
						Thread thread = new Thread(progress);
						thread.setName("sia_rmq_" + mongoPair.get("businessCode"));
						ThreadPool.execute(thread);
						CommonPrint.print("读取SIA同步消息接收的CODE是"+mongoPair.get("businessCode"));
					}else{
						logger.error("加载SIA配置资源时出现异常：同步接收方法返回类型必须为String、参数有且只有一个类型为String，请检查相应方法");
					}
				}catch (Exception e) {
					logger.error("【SIA】【ERROR】加载同步接收CODE："+mongoPair.get("businessCode")+"时出现异常，异常信息如下：",e);
					logger.error("【SIA】【INFO】以上异常只影响CODE："+mongoPair.get("businessCode"));
				}
				// This line sits outside the try, so it logs the code even when loading it failed
				// above.
				logger.info("【SIA】【INFO】读取SIA同步接收的CODE是"+mongoPair.get("businessCode"));
				
			}else if("2".equals(mongoPair.get("type"))){
				try {
					Object rmqAsynRec = null;
					Type type = null;
					boolean paramAccepted = false;

					// The queue for mqServerUrl is set up before the receiver is created, and a
					// failure here is caught per record like the rest of this branch.
					if(GlobalConstants.CHAIN_SWITCH==1){
						RMQConnectionFactory.getInstances().initQueue((String)mongoPair.get("mqServerUrl"));
					}
		
					if("2".equals(mongoPair.get("springFlag"))){
						rmqAsynRec = SIASpringProcess.initContext(rmqAsynRec, (String)mongoPair.get("siaClass"), sc);
					}else{
						Class<?> clazz = Class.forName((String)mongoPair.get("siaClass"));
						rmqAsynRec = clazz.newInstance();
					}

					for(Method method:rmqAsynRec.getClass().getMethods()){
						if(((String)mongoPair.get("siaMethod")).equals(method.getName())){
							type = method.getGenericReturnType();
							//判断参数的个数
							Class[] paraType = method.getParameterTypes();
							// Unlike the synchronous branch, any single parameter type passes this
							// check.
							if(paraType.length == 1){
								paramAccepted = true;
							}
							break;
						}
					}
					// void.class prints as "void", so only methods with no return value qualify as
					// asynchronous receivers.
					if(type != null && "void".equals(type.toString()) && paramAccepted){
						SIARecClient client = new SIARecClient((String)mongoPair.get("businessCode"));
						
						AsynRecResolveHandler progress = new AsynRecResolveHandler();
						progress.setRmqAsynRec(rmqAsynRec);
						progress.setClient(client);
						progress.setMethodName((String)mongoPair.get("siaMethod"));
						
						Thread thread = new Thread(progress);
						thread.setName("sia_rmq_" + mongoPair.get("businessCode"));
						ThreadPool.execute(thread);
					}else{
						logger.error("加载SIA配置资源时出现异常：RMQ接收方法返回类型必须为void、参数有且只有一个类型为String，请检查相应方法");
					}
		
					// Inside the try, so the code is logged only when no exception occurred.
					logger.info("【SIA】【INFO】读取SIA异步接收的CODE是"+mongoPair.get("businessCode"));
				} catch (Exception e) {
					logger.error("【SIA】【ERROR】加载异步RMQ接收CODE："+mongoPair.get("businessCode")+"时出现异常，异常信息如下：",e);
					logger.error("【SIA】【INFO】以上异常只影响CODE："+mongoPair.get("businessCode"));
				}	
			}else if("4".equals(mongoPair.get("type"))){
				// This branch has no try, so an initQueue failure ends the whole record loop.
				if(GlobalConstants.CHAIN_SWITCH==1){
					RMQConnectionFactory.getInstances().initQueue((String)mongoPair.get("mqServerUrl"));
				}
				// Codes collected here decide later whether the send thread is started.
				GlobalConstants.mqBusinessCodeList.add((String)mongoPair.get("businessCode"));
				logger.info("【SIA】【INFO】SIA异步消息发送的CODE是："+mongoPair.get("businessCode"));
			}else if("5".equals(mongoPair.get("type"))){
				// Publishing happens during the loop, one call per record, unlike types "6" and
				// "7", which are set up once after the loop.
				SIA.publish((String)mongoPair.get("businessCode"));
				logger.info("【SIA】【INFO】读取SIA初始化WEBSERVICE服务端的CODE是"+mongoPair.get("businessCode"));
			}else if("6".equals(mongoPair.get("type"))){
				GlobalConstants.webserviceBusinessCodeList.add((String)mongoPair.get("businessCode"));
			}else if("7".equals(mongoPair.get("type"))){
				GlobalConstants.hessianBusinessCodeList.add((String)mongoPair.get("businessCode"));
				logger.info("【SIA】【INFO】读取SIA初始化Hessian调用端的CODE是"+mongoPair.get("businessCode"));
			}else if("9".equals(mongoPair.get("type"))){// type等于9相当于type=4，type表示一个组
				// Each entry in the group's JSON array becomes a SIABusinessConfig keyed by its
				// businessCode; a later entry with the same code replaces the earlier config. For
				// example, group "G" with entries A and B maps "G" to [A, B] and adds A and B to
				// mqBusinessCodeList. A second type "9" record with groupCode "G" appends its
				// codes to that same list, and duplicates are kept.
				JSONArray array = JSONArray.fromObject(mongoPair.get("businessGroupInfo"));
				SIABusinessConfig config = null;
				for(Object jsonObj : array) {
					JSONObject json = (JSONObject)jsonObj;
					config = new SIABusinessConfig();
					config.setMqQueueName(json.getString("mqQueueName"));
					config.setMqServerUrl(json.getString("mqServerUrl"));
					config.setBusinessCode(json.getString("businessCode"));
					GlobalConstants.siaConfigMap.put(json.getString("businessCode"), config);
					GlobalConstants.mqBusinessCodeList.add(json.getString("businessCode"));
					// Lookup uses the raw field value, while the put below casts it to String, so
					// a non-string groupCode throws there.
					if(GlobalConstants.siaMqSendGroupConfigMap.containsKey(mongoPair.get("groupCode"))){
						GlobalConstants.siaMqSendGroupConfigMap.get(mongoPair.get("groupCode")).add(json.getString("businessCode"));
					}else{
						List<String> list = new ArrayList<String>();
						list.add(json.getString("businessCode"));
						GlobalConstants.siaMqSendGroupConfigMap.put((String)mongoPair.get("groupCode"), list);
					}
				}
				logger.info("【SIA】【INFO】读取SIA配置组发送的GroupName是"+mongoPair.get("groupCode"));
			}
		}
		} finally {
			// Closed however the loop ends, also when a record throws.
			cur.close();
		}
		
		// These setups run after the loop so every collected code is present first, and each
		// initializer is called only once. A failure is printed and does not stop the steps that
		// follow.
		if(GlobalConstants.hessianBusinessCodeList.size() >0 ){
			try {
				HessianTool.initHessianCallClient();
			} catch (Exception e) {
				CommonException.printStackTrace(e);
			}
		}
		
		if(GlobalConstants.webserviceBusinessCodeList.size() >0 ){
			try {
				WebServiceTool.initWebServiceCallClient();
			} catch (Exception e) {
				CommonException.printStackTrace(e);
			}
		}

		// The send thread needs both at least one send code and MESSAGE_OFFER set to "1"; init
		// then checks the list again before starting the thread.
		if(GlobalConstants.mqBusinessCodeList.size() > 0){
			if("1".equals(GlobalConstants.MESSAGE_OFFER)){
				try {
					SIAProcess.init();
					logger.info("【SIA】【INFO】SIA异步消息发送的补发线程启动");
				} catch (Exception e) {
					CommonException.printStackTrace(e);
				}
			}
		}
	}
}
