/*
 * Holds the settings for one web-service call. Endpoint addresses and class and method names are
 * kept as strings, next to resolved objects: a CXF Client, a QName, a reflective Method, an Object
 * and two Long timeouts. Nothing here derives one field from another, so a caller that changes a
 * string such as methodName or qnameNamespace must also replace the matching resolved field
 * itself.
 */
package com.dranevex.sia.pojo;

import java.lang.reflect.Method;

import javax.xml.namespace.QName;

import org.apache.cxf.endpoint.Client;

public class WebServiceConfig {
	
	public String businessCode;
	public String implementClass;
	public String wsUrl;
	public String cxfUrl;
	public String methodName;
	public String qnameNamespace;
	public Client client;
	public QName qname;
	public String interfaceClass;
	public String osbUrl;
	/**
	 * Stored beside obj but never checked against it; nothing ensures obj is an instance of the
	 * method's declaring class.
	 */
	public Method method;
	public Object obj;
	/**
	 * Boxed and null until set; the capitalized field names differ from the lower-case setter
	 * parameters.
	 */
	public Long ConnectionTimeout;
	public Long ReceiveTimeout;

	
	
	public Long getConnectionTimeout() {
		return ConnectionTimeout;
	}

	public void setConnectionTimeout(Long connectionTimeout) {
		// The parameter differs from the field only in case, so this plain assignment still writes
		// the field.
		ConnectionTimeout = connectionTimeout;
	}

	public Long getReceiveTimeout() {
		return ReceiveTimeout;
	}

	public void setReceiveTimeout(Long receiveTimeout) {
		ReceiveTimeout = receiveTimeout;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public String getInterfaceClass() {
		return interfaceClass;
	}

	public void setInterfaceClass(String interfaceClass) {
		this.interfaceClass = interfaceClass;
	}

	public String getOsbUrl() {
		return osbUrl;
	}

	public void setOsbUrl(String osbUrl) {
		this.osbUrl = osbUrl;
	}

	public String getBusinessCode() {
		return businessCode;
	}

	public void setBusinessCode(String businessCode) {
		this.businessCode = businessCode;
	}

	public String getImplementClass() {
		return implementClass;
	}

	public void setImplementClass(String implementClass) {
		this.implementClass = implementClass;
	}

	public String getWsUrl() {
		return wsUrl;
	}

	public void setWsUrl(String wsUrl) {
		this.wsUrl = wsUrl;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public String getQnameNamespace() {
		return qnameNamespace;
	}

	public void setQnameNamespace(String qnameNamespace) {
		this.qnameNamespace = qnameNamespace;
	}

	public QName getQname() {
		return qname;
	}

	public void setQname(QName qname) {
		this.qname = qname;
	}

	public String getCxfUrl() {
		return cxfUrl;
	}

	public void setCxfUrl(String cxfUrl) {
		this.cxfUrl = cxfUrl;
	}
	
}
