/*
 * Reads properties resources from the classpath, parses integers, sleeps the current thread and
 * lists this host's site-local addresses. getProperties keeps each file it loads in
 * GlobalConstants.propMap keyed by resource name, and getLocalIp stores its result in
 * GlobalConstants.localHostIP, so after a successful first read later calls return the stored
 * object. getPropertiesClassLoader reads again on every call and stores nothing.
 */
package com.dranevex.sia.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 通用的工具类
 *
 * @ClassName: CommonTool
 */
public class CommonTool {
    private static Logger logger = Logger.getLogger(CommonTool.class);

    /**
     * @param @param  propertiesName
     * @param @return
     */
    public static Properties getPropertiesClassLoader(String propertiesName) {
        logger.info(new StringBuilder("\u3010SIA-INFO\u3011\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6\u5f00\u59cb\uff0c\u914d\u7f6e\u6587\u4ef6\u540d\u79f0\u662f\uff1a").append(propertiesName).toString());
        // Uses the current thread's context class loader, which in a container may see different
        // resources than the CommonTool class loader used by getProperties.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Properties props = new Properties();
        try (InputStream in = cl.getResourceAsStream(propertiesName)) {
            props.load(in);
        } catch (IOException e) {
            logger.error(new StringBuilder("\u3010SIA-ERROR\u3011\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6\u62a5\u9519\uff0c\u914d\u7f6e\u6587\u4ef6\u540d\u79f0\u662f\uff1a").append(propertiesName).toString());
            e.printStackTrace();
        }
        // A new Properties on each call, left empty if loading threw IOException.
        return props;
    }

    /**
     * @param @param  propertiesName
     * @param @return
     */
    public static Properties getProperties(String propertiesName) {

        // A cache hit skips the classpath; the same Properties instance goes to every caller, so a
        // change made by one is seen by all.
        Properties retProp = GlobalConstants.propMap.get(propertiesName);
        if (retProp == null) {
            logger.info(new StringBuilder("\u3010SIA-INFO\u3011\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6\u5f00\u59cb\uff0c\u914d\u7f6e\u6587\u4ef6\u540d\u79f0\u662f\uff1a").append(propertiesName).toString());
            Properties prop = new Properties();
            InputStream in = CommonTool.class.getClassLoader().getResourceAsStream(propertiesName);
            try {
                // A missing resource returns null and is not cached, so a later call looks for it
                // again.
                if (in == null) {
                    return null;
                }
                prop.load(in);
                in.close();
                GlobalConstants.propMap.put(propertiesName, prop);
                return prop;

            } catch (IOException e) {
                logger.error(new StringBuilder("\u3010SIA-ERROR\u3011\u8bfb\u53d6\u914d\u7f6e\u6587\u4ef6\u62a5\u9519\uff0c\u914d\u7f6e\u6587\u4ef6\u540d\u79f0\u662f\uff1a").append(propertiesName).toString());
                e.printStackTrace();
                // retProp is null in this branch, so a read error also returns null and nothing is
                // cached.
                return retProp;
            }
        } else {
            return retProp;
        }
    }

    /**
     * <p>Title: getPropertiesValue</p>
     * <p>Description: </p>
     *
     * @param prop
     * @param propertiesKey
     * @return
     */
    public static String getPropertiesValue(Properties prop, String propertiesKey) {
        return prop.getProperty(propertiesKey);
    }

    /**
     * parse string to int
     *
     * @param pValue string value
     * @return if pValue is a null string("") ,return zero (0) .else return the string value as a int value.
     */
    public static int parseStringToInt(String pValue) {
        // Null or "" gives 0; "42" gives 42; text such as " 7" or "abc" throws
        // NumberFormatException.
        if (pValue != null && !"".equals(pValue)) {
            return Integer.parseInt(pValue);
        }
        return 0;
    }

    /**
     * @param millis
     * @return void
     * @throws
     * @Title: threadSleep
     * @Description: (线程睡眠的公用方法)
     */
    public static void threadSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption is logged, and the thread's interrupt flag, cleared by the catch, is set
            // again.
            CommonLog.error(logger, e, "\u3010SIA-ERROR\u3011\u7ebf\u7a0b\u7761\u7720\u62a5\u9519");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * get the host IP
     *
     * @return
     */
    public static String getLocalIp() {
        // Null means not yet computed; any stored string, even an empty one, is returned without
        // scanning again.
        if (GlobalConstants.localHostIP == null) {
            try {
                StringBuilder IFCONFIG = new StringBuilder();

                try {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                            .hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                                .hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            // Keeps only site-local (private-range) addresses and drops loopback
                            // and link-local ones, so an interface with none adds nothing.
                            if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()
                                    && inetAddress.isSiteLocalAddress()) {

                                // Each address is followed by a semicolon: two matches A and B
                                // give "A;B;", and no match gives an empty string.
                                IFCONFIG.append(inetAddress.getHostAddress()).append(";");

                            }
                        }
                    }
                } catch (SocketException ex) {
                    // A failure while listing interfaces ends the scan; addresses gathered so far
                    // are still stored below.
                    ex.printStackTrace();
                }

                GlobalConstants.localHostIP = IFCONFIG.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return GlobalConstants.localHostIP;
    }
}
